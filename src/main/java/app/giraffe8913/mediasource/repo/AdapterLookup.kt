/*
 * Declares how callers list all source records and fetch a source id's adapter, which may be null.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.model.SourceRecord

/** Lookup of the source records and the adapter for a source id. */
interface AdapterLookup {
    fun records(): List<SourceRecord>
    fun adapterOf(sourceId: String): SourceAdapter?
}
