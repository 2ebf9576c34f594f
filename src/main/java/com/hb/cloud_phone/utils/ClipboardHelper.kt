package com.hb.cloud_phone.utils

import android.content.ClipboardManager
import android.content.Context

object ClipboardHelper {
    /**
     * Hands the text of the local clipboard's first item to [onText]; an empty clipboard gives nothing.
     */
    fun readText(context: Context, onText: (String) -> Unit) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (!text.isNullOrEmpty()) onText(text)
    }
}
