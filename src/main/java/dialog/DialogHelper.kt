package dialog

import android.app.Activity
import com.hb.cloud_phone.R
import com.ixtato.pullstream.webrtc.WebrtcClient
import com.kongzue.dialogx.dialogs.InputDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.dialogs.PopTip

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

    /** A title and message with one confirm button, which runs onConfirm; back does not close it. */
    fun showAlert(activity: Activity, title: String, message: String, onConfirm: () -> Unit) {
        MessageDialog.build()
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setOkButton(activity.getString(R.string.sure)) { _, _ ->
                onConfirm()
                false
            }
            .show(activity)
    }

    /** The clipboard dialog: the text typed in goes to the cloud phone's clipboard through client. */
    fun showIntro(activity: Activity, client: WebrtcClient?) {
        InputDialog.build()
            .setTitle(activity.getString(R.string.str_clipboard))
            .setMessage(activity.getString(R.string.cast_clipboard_hint))
            .setCancelButton(activity.getString(R.string.cancel))
            .setOkButton(activity.getString(R.string.cast_send)) { _, _, text ->
                if (!text.isNullOrEmpty()) client?.clipDataToCloud(text)
                false
            }
            .show(activity)
    }

    /** Tells the user that a shake goes to the cloud phone. */
    fun shake(activity: Activity) {
        PopTip.show(activity.getString(R.string.cast_shake_sent))
    }
}
