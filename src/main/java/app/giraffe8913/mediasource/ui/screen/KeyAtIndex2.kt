/*
 * Looks up the item at an index and returns its key.
 */
package app.giraffe8913.mediasource.ui.screen

private class KeyAtIndex2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
