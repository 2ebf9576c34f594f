/*
 * Failure codes 10001 to 10008, and fromCode to map a raw number back to its enum.
 */
package com.ixtato.pullstream.listener

enum class FailCode(val code: Int) {
    SIGNAL_ERROR(10001),
    CONNECTION_FAILED(10002),
    DISCONNECTED(10003),
    CLOUD_NOT_READY(10004),
    KICK_OUT(10005),
    TOKEN_INVALID(10006),
    SIGNAL_DISCONNECTED(10007),
    INIT_ERROR(10008);

    companion object {
        /**
         * Searches the entries in order; an unknown number gives null, not an exception.
         */
        fun fromCode(code: Int): FailCode? = values().firstOrNull { it.code == code }
    }
}
