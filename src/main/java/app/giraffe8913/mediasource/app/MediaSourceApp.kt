/*
 * Application entry point: it registers PosterLoader's Coil ImageLoader and sets up AppGraph at
 * startup. It then copies legacy DataStore playback progress into Room in the background, unless
 * that copy is already done.
 */
package app.giraffe8913.mediasource.app

import android.app.Application

import app.giraffe8913.mediasource.data.MediaDatabase
import app.giraffe8913.mediasource.data.ProgressDataStore
import app.giraffe8913.mediasource.data.RoomProgressStore
import app.giraffe8913.mediasource.image.PosterLoader

import coil.ImageLoader
import coil.ImageLoaderFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App 启动：初始化 [AppGraph]，并在后台把 legacy DataStore 播放进度迁入 Room (未迁移过时)。
 */
class MediaSourceApp : Application(), ImageLoaderFactory {

    // Coil 的全局 ImageLoader 由 PosterLoader 提供。
    override fun newImageLoader(): ImageLoader = PosterLoader.get(this)

    override fun onCreate() {
        super.onCreate()
        // init runs synchronously on the main thread, while the migration only launches and
        // returns.
        AppGraph.init(this)
        migrateLegacyProgress()
    }

    private fun migrateLegacyProgress() {
        // The scope is not kept, so nothing cancels it, and Dispatchers.IO keeps the disk work off
        // the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            // runCatching discards any failure, so a failed migration cannot crash startup.
            runCatching {
                val legacy = ProgressDataStore(this@MediaSourceApp)
                if (!legacy.isMigrationDone()) {
                    legacy.migrateTo(RoomProgressStore(MediaDatabase.get(this@MediaSourceApp).progress()))
                }
            }
        }
    }
}
