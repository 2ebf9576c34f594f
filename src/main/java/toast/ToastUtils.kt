/*
 * Null or empty text shows nothing, and a call made on any other thread is posted to the main
 * looper and repeated there.
 */
package toast

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.blankj.utilcode.util.Utils

/** Short toasts from anywhere; shown on the main thread. */
object ToastUtils {
    /**
     * Bound to the main looper, so posted work runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show()
        } else {
            // Reposts the same call, which then takes the main-thread branch.
            handler.post { show(text) }
        }
    }
}
