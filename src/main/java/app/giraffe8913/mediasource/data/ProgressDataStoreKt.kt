/*
 * Declares the app-wide "playback_progress" DataStore that ProgressDataStore reads and writes.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.progressDataStore by preferencesDataStore(name = "playback_progress")
