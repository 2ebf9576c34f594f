/*
 * Gives names to numeric command codes. fromCode scans the entries linearly and returns null when
 * no entry has the given code, for example 0.
 */
package com.ixtato.pullstream.webrtc.data

enum class CommandCode(val code: Int) {
    BACK(4),
    HOME(3),
    TASK(187),
    VOICE_ADD(24),
    VOICE_DOWN(25),
    VOLUME_MUTE(164);

    companion object {
        fun fromCode(code: Int): CommandCode? {
            values().forEach {
                if (it.code == code) {
                    return it
                }
            }
            return null
        }
    }
}
