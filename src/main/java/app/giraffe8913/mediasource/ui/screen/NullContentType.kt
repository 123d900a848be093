/*
 * A content-type function that returns null for every item, whatever its value.
 */
package app.giraffe8913.mediasource.ui.screen

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
