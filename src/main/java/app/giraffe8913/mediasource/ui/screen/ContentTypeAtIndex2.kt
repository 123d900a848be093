/*
 * Looks up the item at an index and returns its content type, which may be null.
 */
package app.giraffe8913.mediasource.ui.screen

private class ContentTypeAtIndex2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
