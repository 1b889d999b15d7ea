/*
 * Holds one chat message; status is one of the companion codes, counting up from PENDING 0 to READ
 * 3, while FAILED and UPLOADING are negative.
 */
package ru.alrivia.m

data class Msg(
    val chat: String, val id: String, val sid: String?, val author: String, val mine: Boolean,
    val body: String, val file: String?, val replyId: String?, val rich: String?, val fwd: String?,
    val ts: Long, val status: Int, val edited: Boolean, val deleted: Boolean,
) {
    companion object {
        const val PENDING = 0; const val SENT = 1; const val DELIVERED = 2; const val READ = 3
        const val FAILED = -1
        const val UPLOADING = -2
    }
}
