/*
 * Declares a Preferences DataStore file named adapter_state that any Context can reach through
 * this extension property.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.adapterStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "adapter_state")
