package dialog

import android.app.Activity
import com.hb.cloud_phone.R
import com.kongzue.dialogx.dialogs.MessageDialog

/** The app's common dialogs (DialogX). */
class DialogHelper private constructor() {

    companion object {
        private val instance = DialogHelper()

        @JvmStatic
        fun get(): DialogHelper = instance
    }

    /** A title and message with cancel and confirm; onConfirm runs on confirm. */
    fun showConfirm(activity: Activity, title: String, message: String, onConfirm: () -> Unit) {
        MessageDialog.build()
            .setTitle(title)
            .setMessage(message)
            .setCancelButton(activity.getString(R.string.cancel))
            .setOkButton(activity.getString(R.string.sure)) { _, _ ->
                onConfirm()
                false
            }
            .show(activity)
    }
}
