/*
 * Values of an ActionCommandEvent's value; the model holds the name, ENABLE or DISABLE, as sent.
 */
package com.ixtato.pullstream.webrtc.data

enum class ActionCommandEventValue {
    ENABLE,
    DISABLE,
}
