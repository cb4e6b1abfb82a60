/*
 * Holds an update check's title, message and optional download link, which defaults to null.
 */
package cz.fenlezo.mobile

private data class UpdateCheckResult(
    val title: String,
    val message: String,
    val downloadUrl: String? = null
)
