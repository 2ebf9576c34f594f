/*
 * Maps clarity levels 1 to 4 to display labels. fromLevel scans the entries linearly and returns
 * null for any unmatched level, such as 0 or 5.
 */
package com.ixtato.pullstream.webrtc.data

enum class ClarityLevel(val level: Int, val label: String) {
    SMOOTH(1, "流畅"),
    AUTO(2, "标清"),
    HIGH(3, "高清"),
    SUPER(4, "超清");

    companion object {
        fun fromLevel(level: Int): ClarityLevel? {
            values().forEach {
                if (it.level == level) {
                    return it
                }
            }
            return null
        }
    }
}
