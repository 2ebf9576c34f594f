/*
 * Used builder-style: with(activity) makes a helper, permission(...) sets the names, and
 * request(...) checks them. Only when some are missing does it register a one-off result launcher
 * and ask for just those.
 */
package permission

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions: the listener hears granted when all are held, at once or after the
 * system's request.
 */
class PermissionHelper private constructor(private val activity: ComponentActivity) {
    private var permissions = arrayOf<String>()

    /**
     * Each call replaces the earlier names rather than adding to them.
     */
    fun permission(vararg names: String) = apply { permissions = arrayOf(*names) }

    fun request(listener: OnPermissionListener) {
        // Only permissions not yet granted are asked for; with CAMERA held and RECORD_AUDIO not,
        // only RECORD_AUDIO is requested.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing missing, which includes an empty name list, grants at once and registers no
        // launcher.
        if (missing.isEmpty()) {
            listener.onPermissionGranted()
            return
        }
        // Declared before it is assigned so that the callback can unregister its own launcher.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // The keyed register has no lifecycle owner, so the callback unregisters it; nanoTime
        // gives each request its own key.
        launcher = activity.activityResultRegistry.register(
            "permission_" + System.nanoTime(), ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // A permission absent from the result map counts as denied.
            val denied = missing.filter { result[it] != true }
            if (denied.isEmpty()) listener.onPermissionGranted() else listener.onPermissionDenied(denied)
        }
        launcher.launch(missing.toTypedArray())
    }

    companion object {
        fun with(activity: ComponentActivity) = PermissionHelper(activity)
    }
}
