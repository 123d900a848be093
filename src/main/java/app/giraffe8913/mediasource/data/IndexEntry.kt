package app.giraffe8913.mediasource.data

/**
 * Holds one searchable title along with its pinyin and initials forms.
 */
data class IndexEntry(val title: String, val sourceId: String, val videoId: String, val cover: String?, val pinyin: String, val initials: String)
