package com.hb.cloud_phone.utils

import android.content.Context
import com.hb.cloud_phone.R

object DeviceStatusHelper {
    /**
     * Text shown while connecting to a device in the given running status: 1 is restarting, any other
     * status connects.
     */
    fun text(context: Context, status: Int): String =
        context.getString(if (status == 1) R.string.restarting_in_progress else R.string.connecting_in_progress)
}
