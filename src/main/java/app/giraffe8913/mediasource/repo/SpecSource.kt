/*
 * Lists the spec files, then reads each one's contents as a string.
 */
package app.giraffe8913.mediasource.repo

/** Spec 来源抽象：仅列文件与读字符串。 */
interface SpecSource {
    fun list(): List<SpecFile>
    fun read(file: SpecFile): String?
}
