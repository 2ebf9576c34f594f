/*
 * Switches system navigation between gesture and three-button mode by toggling two navigation-bar
 * overlays through the overlay manager service, reached by reflection on ServiceManager and
 * IOverlayManager.Stub. Any failure is printed and reported as false.
 */
package com.android.cscast.infrastructure.util

import android.annotation.SuppressLint
import android.os.IBinder

object OverlayHelper {
    
    private const val GESTURE_OVERLAY = "com.android.internal.systemui.navbar.gestural"
    private const val THREE_BUTTON_OVERLAY = "com.android.internal.systemui.navbar.threebutton"
    private const val TARGET_CLASS = "android.content.om.IOverlayManager"
    private const val USER_CURRENT = -2
    
    @SuppressLint("PrivateApi")
    fun setNavigationToButton(enableButton: Boolean): Boolean {
        try {
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
            // A null service makes this cast throw, which the catch turns into false.
            val binder = getServiceMethod.invoke(null, "overlay") as IBinder
            
            val stubClass = Class.forName("android.content.om.IOverlayManager\$Stub")
            val asInterfaceMethod = stubClass.getMethod("asInterface", IBinder::class.java)
            // asInterface is static, so it is invoked with a null receiver.
            val overlayManager = asInterfaceMethod.invoke(null, binder)
                    
            val overlayManagerClass = Class.forName(TARGET_CLASS)
            // Matched by the exact (String, boolean, int) signature; a missing method throws
            // NoSuchMethodException and yields false.
            val setEnabledMethod = overlayManagerClass.getMethod(
                "setEnabled",
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )

            // The active overlay is disabled before the other is enabled.
            if (enableButton) {
                setEnabledMethod.invoke(overlayManager, GESTURE_OVERLAY, false, USER_CURRENT)
                setEnabledMethod.invoke(overlayManager, THREE_BUTTON_OVERLAY, true, USER_CURRENT)
            } else {
                setEnabledMethod.invoke(overlayManager, THREE_BUTTON_OVERLAY, false, USER_CURRENT)
                setEnabledMethod.invoke(overlayManager, GESTURE_OVERLAY, true, USER_CURRENT)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}
