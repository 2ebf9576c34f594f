/*
 * Minimal holder that Gson fills with only a message's type field.
 */
package com.android.cscast.infrastructure.signal.branch

class TypeMessage {
    val type : String? = null
}
