/*
 * Identifies a spec file by its name together with its origin.
 */
package app.giraffe8913.mediasource.repo

data class SpecFile(val name: String, val origin: SpecOrigin)
