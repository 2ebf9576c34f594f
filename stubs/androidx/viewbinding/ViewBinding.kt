/*
 * Stand-in for androidx.viewbinding.ViewBinding (the viewbinding AAR is not served here): the one member the
 * hand-written bindings in com.hb.cloud_phone.databinding implement.
 */
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
