/*
 * Keeps focus indices in bounds: step adds a delta, then clamp pins the sum.
 */
package app.giraffe8913.mediasource.ui.tv

/**
 * Pure focus/selection math for the 10-foot UI.
 */
object TvNav {

    /**
     * Move `current` by `delta` steps over a list of `count` items,
     * clamped to the valid range. `count <= 0` → 0 (empty lists stay at
     * the origin).
     */
    fun step(current: Int, delta: Int, count: Int): Int =
        clamp(current + delta, count)

    /**
     * An empty list or a negative index gives 0; index 7 with count 5 gives 4.
     */
    fun clamp(index: Int, count: Int): Int =
        if (count <= 0 || index < 0) 0
        else if (index > count - 1) count - 1 else index
}
