/*
 * Records one problem found while loading a spec file: the file's name and origin, the sourceId it
 * claims, one of the companion's code strings, and a message. supersededBy defaults to null.
 */
package app.giraffe8913.mediasource.repo

/** 源加载问题：重复 sourceId、文件不可读、JSON 解析失败或 spec 校验失败。 */
data class SourceIssue(
    val fileName: String,
    val origin: SpecOrigin,
    /** 出问题文件声称的 sourceId（可能为 null）。 */
    val sourceId: String?,
    val code: String,
    val message: String,
    /** [DUPLICATE_ID_SUPERSEDED] 时的覆盖方文件名。 */
    val supersededBy: String? = null,
) {
    companion object {
        const val DUPLICATE_ID_SUPERSEDED = "DUPLICATE_ID_SUPERSEDED"
        const val JSON_INVALID = "JSON_INVALID"
        const val SPEC_INVALID = "SPEC_INVALID"
        const val FILE_UNREADABLE = "FILE_UNREADABLE"
    }
}
