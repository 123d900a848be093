/*
 * Turns a per-item key function into a lookup by index over items.
 */
package app.giraffe8913.mediasource.ui.screen

internal class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
