package com.hb.cloud_phone.utils

/**
 * Holds the user of the app. Nothing signs in here, so the user is a plain default one.
 */
class UserManager private constructor() {
    class User {
        /** Whether this user may open devices that were authorized to them (authType "1"). */
        var isCanEditAuthorizedDevice: Boolean = false
    }

    var user = User()

    companion object {
        val instance by lazy { UserManager() }
    }
}
