/*
 * Says which of two places, ASSETS or FILES, a spec file comes from.
 */
package app.giraffe8913.mediasource.repo

enum class SpecOrigin { ASSETS, FILES }
