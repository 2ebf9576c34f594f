package com.hb.common.event

/** An app event on EventBus: a key, and for some keys a value (a device, a list of devices). */
class BaseEventBus(val key: String, val value: Any? = null)
