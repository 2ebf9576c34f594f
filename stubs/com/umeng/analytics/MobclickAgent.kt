/*
 * Stand-in for Umeng's analytics (com.umeng.analytics.MobclickAgent): records each event in memory and
 * sends nothing anywhere.
 */
package com.umeng.analytics

import android.content.Context
import java.util.Collections

object MobclickAgent {
    /** Event ids in the order they were recorded. */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        events.add(eventId)
    }
}
