/*
 * Lists the audio modes; the song list passes FILE_ACA when starting playback.
 */
package tw.com.zalrofen.babycry

enum class AUDIOMODE {
    FILE_ACA ,
    RECORDING ,
}
