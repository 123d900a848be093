/*
 * Maps an index to its item's content type, which may be null.
 */
package app.giraffe8913.mediasource.ui.screen

internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
