/*
 * Two message modes: one normal and one for errors.
 */
package tw.com.zalrofen.babycry

enum class MESSAGE_MODE
{
    NORMAL, ERROR
}
