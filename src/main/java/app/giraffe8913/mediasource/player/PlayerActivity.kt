/*
 * Plays one media URL, passed in through intent extras, in a Media3 ExoPlayer and carries out the
 * overlay's PlayerController calls against that player. onCreate reads the extras, builds a data
 * source factory from the adapter id and header bundle, and places a PlayerView under either a
 * Compose overlay (phone) or a View-based error panel (TV). It then prepares playback from the
 * start position. The player listener, a 300 ms polling ticker and the controller methods all
 * write into the shared ui object that the overlay reads. The chosen speed is kept in shared
 * preferences, and the position is submitted as a progress item on pause and stop until onDestroy
 * releases the player.
 */
package app.giraffe8913.mediasource.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.data.ProgressItem
import app.giraffe8913.mediasource.ui.theme.MediaSourceTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the ExoPlayer + [PlayerView] and hosts the overlay driven through [PlayerController].
 *
 * Phone: immersive fullscreen, orientation follows the video's aspect. TV: the standard
 * controller bar plus a focusable error panel. Progress is persisted on pause / stop.
 */
class PlayerActivity : ComponentActivity(), PlayerController {

    /**
     * The listener callbacks and the ticker both write this object on the main thread, and the
     * Compose overlay reads it.
     */
    val ui = PlayerUiState()

    /**
     * Null before onCreate builds it and after onDestroy releases it, so every use goes through a
     * null check and becomes a no-op once the activity is torn down.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Copied from the intent in onCreate; persistProgress stores videoKey, lineIndex and
     * episodeIndex with each position, and an empty videoKey turns saving off.
     */
    private var videoKey = ""
    private var adapterId = ""
    /**
     * A negative value drops the line label from the subtitle.
     */
    private var lineIndex = 0
    private var episodeIndex = 1
    private var mediaUrl = ""
    private var startPositionMs = 0L

    /**
     * Lazy so resources and packageManager are read only after the activity is attached; either a
     * television uiMode or the leanback feature is enough to count as TV.
     */
    private val isTv: Boolean by lazy {
        (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private var prefs: SharedPreferences? = null
    private lateinit var audioManager: AudioManager
    /**
     * Window brightness in 0..1; -1 means no override yet, so the first brightness gesture seeds
     * it from the system setting.
     */
    private var brightnessOverride = -1f
    /**
     * Makes beginLongPress and endLongPress a pair, so a repeated begin can't record 2x as the
     * speed to restore.
     */
    private var longPressActive = false
    private var speedBeforeLongPress = 1f
    /**
     * Null until a video size first yields an orientation preference.
     */
    private var lastOrientation: Int? = null

    private var tickerJob: Job? = null
    private var tickerScope: CoroutineScope? = null

    // TV fallback error panel (a real button, focusable by D-pad).
    private var tvErrorPanel: LinearLayout? = null
    /**
     * Held so showError can fill the panel directly; they stay null on phones because only the TV
     * branch builds the panel.
     */
    private var tvErrorTitle: TextView? = null
    private var tvErrorDetail: TextView? = null
    private var tvRetryButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoKey = intent.getStringExtra(EXTRA_VIDEO_KEY).orEmpty()
        adapterId = intent.getStringExtra(EXTRA_ADAPTER_ID).orEmpty()
        lineIndex = intent.getIntExtra(EXTRA_LINE_INDEX, 0)
        episodeIndex = intent.getIntExtra(EXTRA_EPISODE_INDEX, 1)
        mediaUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        startPositionMs = intent.getLongExtra(EXTRA_START_MS, 0L)

        prefs = getSharedPreferences("player", Context.MODE_PRIVATE)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // With an empty URL, or no data source factory for the adapter, the activity finishes
        // before any view or player exists.
        if (mediaUrl.isEmpty()) { finish(); return }
        val headerBundle = intent.getBundleExtra(EXTRA_HEADERS)
        // Each bundle key becomes a header name; a value that isn't a string reads as null and is
        // sent as an empty string.
        val headers = headerBundle?.let { b -> b.keySet().associateWith { b.getString(it).orEmpty() } }.orEmpty()
        val dataSourceFactory = AppGraph.dataSourceFactory(adapterId, headers)
        if (dataSourceFactory == null) { finish(); return }

        ui.title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        ui.subtitle = buildSubtitle()
        // The speed saved by cycleSpeed, or 1 when nothing is stored.
        ui.speed = prefs?.getFloat(KEY_SPEED, 1f) ?: 1f

        if (!isTv) enterImmersive() // TV keeps its system bars

        // The real video surface (behind the Compose overlay).
        val view = PlayerView(this).apply {
            keepScreenOn = true
            isFocusable = true
            isFocusableInTouchMode = true
            useController = isTv // phone drives its own controls; TV gets the standard bar
            controllerShowTimeoutMs = 4000
            controllerHideOnTouch = false
            // toggleZoom switches this between FIT and ZOOM.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        playerView = view

        val root = FrameLayout(this)
        // The video view is added first so the overlay or panel added next draws on top of it.
        root.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        if (isTv) {
            root.addView(buildTvErrorPanel())
        } else {
            val compose = ComposeView(this).apply {
                setContent { MediaSourceTheme { PlayerScreen(ui = ui, controller = this@PlayerActivity) } }
            }
            root.addView(compose, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        setContentView(root)

        // Every media request goes through the factory built from the adapter id and headers.
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(androidx.media3.exoplayer.source.DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player = exo
        view.player = exo
        // Set before prepare so the saved speed applies from the first frame.
        exo.setPlaybackSpeed(ui.speed)
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val info = PlaybackErrorMapper.describe(error)
                Log.e(
                    "MediaSourcePlayer",
                    "playback failed code=${error.errorCodeName} url=${Redaction.url(mediaUrl)} detail=${info.detail}",
                )
                showError(info)
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY clears any shown error, which is how a successful retry removes
                // the panel or overlay error.
                if (playbackState == Player.STATE_READY) {
                    hideError()
                    ui.buffering = false
                }
                if (playbackState == Player.STATE_ENDED) {
                    // At the end, controls are shown so the user has something to act on.
                    ui.isPlaying = false
                    ui.controlsVisible = true
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ui.isPlaying = isPlaying
            }
            override fun onRenderedFirstFrame() {
                // starting stays true until the first frame is drawn.
                ui.starting = false
                ui.buffering = false
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                applyOrientationForVideo(videoSize)
            }
        })

        // The start position goes in with the media item, so playback begins there instead of
        // seeking after prepare.
        exo.setMediaItem(MediaItem.fromUri(mediaUrl), startPositionMs)
        exo.prepare()
        // Focus on the view lets TV D-pad keys reach the standard controller bar.
        view.requestFocus()
        exo.playWhenReady = true
        startTicker()
    }

    private fun buildSubtitle(): String {
        val parts = ArrayList<String>()
        // The line label is 1-based: lineIndex 0 and episodeIndex 3 give "线路1 · 第3集".
        if (lineIndex >= 0) parts.add("线路${lineIndex + 1}")
        parts.add("第${episodeIndex}集")
        return parts.joinToString(" · ")
    }

    // ---- PlayerController -------------------------------------------------

    override fun togglePlay() {
        val exo = player ?: return
        // An ended video starts again from the beginning.
        if (exo.isPlaying) exo.pause() else { if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0); exo.play() }
        // Read back from the player right away; if it isn't ready yet this stays false, and
        // onIsPlayingChanged updates it later.
        ui.isPlaying = exo.isPlaying
        ui.controlsVisible = true
    }

    override fun seekTo(positionMs: Long) {
        // Negative targets clamp to 0; unlike seekBy there is no upper bound.
        player?.seekTo(positionMs.coerceAtLeast(0))
        ui.positionMs = positionMs.coerceAtLeast(0)
    }

    override fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        // Clamped to 0..duration: at 60000 with +10000 and a 65000 duration the target is 65000;
        // at 5000 with -10000 it is 0. An unknown duration (live, not prepared) has no upper bound.
        val upper = if (exo.duration == C.TIME_UNSET) Long.MAX_VALUE else exo.duration
        val target = (exo.currentPosition + deltaMs).coerceIn(0, upper)
        exo.seekTo(target)
        ui.positionMs = target
        Log.i("MediaSourcePlayer", "gesture seek ${deltaMs}ms -> $target")
    }

    override fun cycleSpeed() {
        val ladder = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        // Takes the first step above the current speed and wraps to the bottom: 1.25 gives 1.5, 2
        // gives 0.75, and an off-ladder 1.1 gives 1.25; the 0.001 margin stops a value just above
        // a step from picking that step again.
        val next = ladder.firstOrNull { it > ui.speed + 0.001f } ?: ladder.first()
        ui.speed = next
        player?.setPlaybackSpeed(next)
        // Saved so the next onCreate starts at this speed.
        prefs?.edit()?.putFloat(KEY_SPEED, next)?.apply()
        ui.flash = if (next == 1f) "正常速度" else "${trimSpeed(next)}x"
    }

    override fun toggleZoom() {
        val view = playerView ?: return
        ui.zoom = !ui.zoom
        view.resizeMode = if (ui.zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        ui.flash = if (ui.zoom) "铺满" else "适应"
    }

    override fun nudgeBrightness(delta: Float) {
        if (brightnessOverride < 0f) {
            // The system setting is 0..255 (128 if unreadable); 128 seeds 128/255 ≈ 0.502, with a
            // floor of 0.05.
            val current = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
            brightnessOverride = (current / 255f).coerceIn(0.05f, 1f)
        }
        // The gesture delta is scaled by 1.6, so 0.5 plus 0.1 gives 0.66; the 0.02 floor keeps the
        // screen from going fully dark, and the override applies to this window only.
        brightnessOverride = (brightnessOverride + delta * 1.6f).coerceIn(0.02f, 1f)
        val params = window.attributes
        params.screenBrightness = brightnessOverride
        window.attributes = params
        Log.i("MediaSourcePlayer", "gesture brightness -> ${"%.3f".format(brightnessOverride)}")
        ui.gauge = Gauge("亮度", brightnessOverride)
    }

    override fun nudgeVolume(delta: Float) {
        val manager = audioManager
        // Coerced to at least 1 so the gauge division below can't divide by zero.
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // With max 15, current 7 and delta 0.1, 0.1 × 1.6 × 15 = 2.4 rounds to 2, giving 9.
        val next = (current + (delta * 1.6f * max).roundToInt()).coerceIn(0, max)
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
        Log.i("MediaSourcePlayer", "gesture volume $current -> $next (max=$max)")
        ui.gauge = Gauge("音量", next / max.toFloat())
    }

    override fun commitGauge() {
        ui.gauge = null
    }

    override fun beginLongPress() {
        val exo = player ?: return
        if (longPressActive) return
        longPressActive = true
        // ui.speed itself stays unchanged during the long press, so it still holds the speed that
        // endLongPress restores.
        speedBeforeLongPress = ui.speed
        exo.setPlaybackSpeed(2f)
        ui.flash = "2x 快进中"
    }

    override fun endLongPress() {
        if (!longPressActive) return
        longPressActive = false
        player?.setPlaybackSpeed(speedBeforeLongPress)
        ui.flash = null
    }

    override fun hideControls() {
        ui.controlsVisible = false
    }

    override fun retry() {
        hideError()
        // Preparing again after an error reloads the current item, and playWhenReady resumes
        // playback once it is ready.
        player?.prepare()
        player?.playWhenReady = true
    }

    override fun openEpisodes() {
        finish()
    }

    override fun back() {
        finish()
    }

    // ---- orientation ------------------------------------------------------

    private fun applyOrientationForVideo(videoSize: VideoSize) {
        if (isTv) return
        // A 90 or 270 degree rotation swaps the sides: 1920×1080 with 90 degrees is treated as
        // 1080×1920.
        val rotated = videoSize.unappliedRotationDegrees % 180 == 90
        val w = if (rotated) videoSize.height else videoSize.width
        val h = if (rotated) videoSize.width else videoSize.height
        val target = OrientationPolicy.forVideoSize(w, h) ?: return // no preference: keep current
        // Only a change of target is requested, so repeated size callbacks don't re-request the
        // same orientation.
        if (lastOrientation != null && target == lastOrientation) return
        lastOrientation = target
        requestedOrientation = target
    }

    // ---- immersive + keep-alive ------------------------------------------

    private fun enterImmersive() {
        // Content draws behind the system bars, which are then hidden; a swipe brings them back
        // only for a while.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
    }

    // ---- state ticker -----------------------------------------------------

    private fun startTicker() {
        // Runs on the main thread, so it reads the player on that thread; onDestroy cancels the
        // job.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        tickerScope = scope
        tickerJob = scope.launch {
            while (isActive) {
                player?.let { exo ->
                    if (ui.seekPreviewMs == null) ui.positionMs = exo.currentPosition.coerceAtLeast(0)
                    // An unknown duration is negative and reads as 0 here.
                    ui.durationMs = exo.duration.coerceAtLeast(0)
                    ui.bufferedMs = exo.bufferedPosition.coerceAtLeast(0)
                    // The ticker only sets buffering; READY, the first rendered frame and
                    // showError clear it.
                    if (exo.playbackState == Player.STATE_BUFFERING) ui.buffering = true
                }
                delay(300)
            }
        }
    }

    // ---- error handling ---------------------------------------------------

    private fun buildTvErrorPanel(): LinearLayout {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(0xE60C0E10.toInt())
            setPadding(48, 48, 48, 48)
            visibility = View.GONE
            // The panel itself takes no focus; showError moves focus to the retry button instead.
            isFocusable = false
        }
        val title = TextView(this).apply { setTextColor(android.graphics.Color.WHITE); textSize = 18f }
        val detail = TextView(this).apply {
            setTextColor(0xFFB9C2CC.toInt()); textSize = 13f; setPadding(0, 16, 0, 24)
        }
        val retry = Button(this).apply {
            text = "重试"
            setOnClickListener { retry() }
        }
        panel.addView(title)
        panel.addView(detail)
        panel.addView(retry)
        tvErrorPanel = panel
        tvErrorTitle = title
        tvErrorDetail = detail
        tvRetryButton = retry
        return panel
    }

    private fun showError(info: PlaybackFailure) {
        ui.buffering = false
        if (isTv) {
            tvErrorTitle?.text = info.title
            tvErrorDetail?.text = info.detail
            // The retry button appears only for failures marked retryable.
            tvRetryButton?.visibility = if (info.retryable) View.VISIBLE else View.GONE
            tvErrorPanel?.visibility = View.VISIBLE
            tvRetryButton?.requestFocus()
        } else {
            // On phones the error goes into ui for the overlay, and the controls are hidden.
            ui.error = info
            ui.controlsVisible = false
        }
    }

    private fun hideError() {
        tvErrorPanel?.visibility = View.GONE
        // Written only when set, so hideError on every READY doesn't rewrite the state needlessly.
        if (ui.error != null) ui.error = null
    }

    // ---- lifecycle --------------------------------------------------------

    override fun onPause() {
        super.onPause()
        // The current position is submitted on every pause.
        persistProgress()
    }

    override fun onStop() {
        super.onStop()
        // Submitted again on stop with the position at that moment.
        persistProgress()
    }

    override fun onDestroy() {
        tickerJob?.cancel()
        tickerJob = null
        tickerScope = null
        // Released and cleared so later persistProgress or controller calls return early.
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun persistProgress() {
        val exo = player ?: return
        // Nothing is saved without a videoKey or before playback has moved past 0; an unknown
        // duration is stored as 0.
        if (videoKey.isEmpty()) return
        val position = exo.currentPosition.coerceAtLeast(0)
        val duration = exo.duration.let { if (it > 0) it else 0L }
        if (position <= 0) return
        AppProgress.writer(this).submit(
            ProgressItem(
                videoKey = videoKey,
                lineIndex = lineIndex,
                episodeIndex = episodeIndex,
                positionMs = position,
                durationMs = duration,
                updatedAtMillis = System.currentTimeMillis(),
            ),
        )
    }

    companion object {
        private const val EXTRA_VIDEO_KEY = "videoKey"
        private const val EXTRA_ADAPTER_ID = "adapterId"
        private const val EXTRA_LINE_INDEX = "lineIndex"
        private const val EXTRA_EPISODE_INDEX = "episodeIndex"
        private const val EXTRA_URL = "url"
        private const val EXTRA_HEADERS = "headers"
        private const val EXTRA_START_MS = "startMs"
        private const val EXTRA_TITLE = "title"
        private const val KEY_SPEED = "playback_speed"

        /** Build the intent that opens [PlayerActivity] for a resolved [target]. */
        fun intent(
            context: Context,
            target: PlaybackTarget,
            videoKey: String,
            adapterId: String,
            lineIndex: Int,
            episodeIndex: Int,
            title: String = "",
        ): Intent {
            // Headers are copied into a string bundle, which onCreate turns back into a map.
            val headers = Bundle().apply { for ((k, v) in target.headers) putString(k, v) }
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, target.url)
                putExtra(EXTRA_HEADERS, headers)
                putExtra(EXTRA_START_MS, target.startPositionMs)
                putExtra(EXTRA_VIDEO_KEY, videoKey)
                putExtra(EXTRA_ADAPTER_ID, adapterId)
                putExtra(EXTRA_LINE_INDEX, lineIndex)
                putExtra(EXTRA_EPISODE_INDEX, episodeIndex)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }

}
