/*
 * A content-type function that returns null for every item passed in.
 */
package app.giraffe8913.mediasource.ui.screen

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
