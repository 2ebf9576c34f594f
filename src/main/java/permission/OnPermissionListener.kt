/*
 * Permission result callbacks; denial has an empty default, so implementers may ignore it.
 */
package permission

interface OnPermissionListener {
    fun onPermissionGranted()

    fun onPermissionDenied(denied: List<String>) {}
}
