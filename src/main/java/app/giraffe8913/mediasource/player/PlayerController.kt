/*
 * Lists the player actions the UI can call; each implementation decides how seeking, speed, the
 * gauge nudges and commitGauge behave.
 */
package app.giraffe8913.mediasource.player

/**
 * Actions the player UI can trigger.
 */
interface PlayerController {
    fun togglePlay()
    fun retry()
    fun back()
    fun openEpisodes()
    fun toggleZoom()
    fun seekBy(deltaMs: Long)
    fun seekTo(positionMs: Long)
    fun beginLongPress()
    fun endLongPress()
    fun cycleSpeed()
    fun nudgeBrightness(delta: Float)
    fun nudgeVolume(delta: Float)
    fun commitGauge()
    fun hideControls()
}
