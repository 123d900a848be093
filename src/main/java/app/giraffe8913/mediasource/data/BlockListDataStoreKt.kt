/*
 * Declares the host_blocklist Preferences DataStore that BlockListDataStore reads and edits
 * through this Context extension.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.blockListDataStore: DataStore<Preferences> by preferencesDataStore(name = "host_blocklist")
