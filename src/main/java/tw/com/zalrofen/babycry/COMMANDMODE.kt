/*
 * Enumerates two modes, COMMAND and PACKAGE_INDEX, with no data or behavior attached.
 */
package tw.com.zalrofen.babycry

enum class COMMANDMODE
{
    COMMAND,
    PACKAGE_INDEX
}
