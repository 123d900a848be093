/*
 * Builds one Coil ImageLoader on first use and returns it on every later call. It wires in
 * PosterFetcher's OkHttp client, the poster keyer, and a fetcher factory for PosterRequest data.
 */
package app.giraffe8913.mediasource.image

import android.content.Context
import android.content.pm.ApplicationInfo
import coil.ImageLoader
import coil.memory.MemoryCache
import coil.util.DebugLogger
import app.giraffe8913.mediasource.app.AppGraph
import kotlinx.coroutines.Dispatchers

/**
 * Process-wide Coil [ImageLoader] singleton: poster keyer and fetcher
 * registered, decoded bitmaps bounded to 15% of memory, fetches limited
 * to 4 in parallel, log output only in debuggable builds.
 */
object PosterLoader {

    /**
     * Volatile, so a loader published inside the lock is seen by threads that read it without
     * locking.
     */
    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        // Runs on every call, before the loader is built or returned.
        PosterFetcher.init(context)
        return instance ?: synchronized(this) {
            // Checking again under the lock means racing first callers build only one loader; the
            // settings from the first caller's context then apply for the whole process.
            instance ?: run {
                // The loader is built from the application context, so the cached loader does not
                // keep the caller's own context alive.
                val appContext = context.applicationContext
                ImageLoader.Builder(appContext)
                    .crossfade(150)
                    .okHttpClient(PosterFetcher.client)
                    // Decoded bitmaps: 15% of available memory.
                    .memoryCache {
                        MemoryCache.Builder(appContext).maxSizePercent(0.15).build()
                    }
                    // Bound concurrent fetches.
                    .dispatcher(Dispatchers.IO.limitedParallelism(4))
                    .components {
                        add(PosterKeyer(), PosterRequest::class.java)
                        // Network resolved per request.
                        add(
                            PosterFetcher.Factory(AppGraph::posterNetwork),
                            PosterRequest::class.java,
                        )
                    }
                    .apply {
                        // Infix and binds tighter than !=, so this tests whether the debuggable
                        // bit is set.
                        val debuggable = context.applicationInfo.flags and
                            ApplicationInfo.FLAG_DEBUGGABLE != 0
                        if (debuggable) logger(DebugLogger())
                    }
                    .build()
                    .also { instance = it }
            }
        }
    }
}
