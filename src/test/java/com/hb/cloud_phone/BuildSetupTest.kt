/*
 * Checks that Robolectric starts the App class with its resources, and that ChannelData wraps a
 * key event as an ActionInput message whose data field is itself a JSON string.
 */
package com.hb.cloud_phone

import com.google.gson.JsonParser
import com.hb.cloud_phone.app.App
import com.ixtato.pullstream.webrtc.data.ChannelData
import com.ixtato.pullstream.webrtc.data.CommandCode
import com.ixtato.pullstream.webrtc.data.KeyEventData
import java.nio.charset.StandardCharsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.DataChannel

@RunWith(RobolectricTestRunner::class)
class BuildSetupTest {
    @Test
    fun appStartsWithItsResourcesAndSendsChannelData() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertEquals("云手机", app.getString(R.string.app_name))

        val got = mutableListOf<String>()
        // The send lambda decodes each sent buffer as UTF-8 and returns true.
        val local = DataChannel("data", 1) { _, bytes -> got += String(bytes, StandardCharsets.UTF_8); true }
        ChannelData.sendAction(KeyEventData(CommandCode.HOME.code, 0, "")).sendToTarget(local)
        val json = JsonParser.parseString(got.single()).asJsonObject
        assertEquals("ActionInput", json["type"].asString)
        // data is parsed a second time because it holds JSON as a string; HOME's key code comes
        // out as 3.
        assertEquals(3, JsonParser.parseString(json["data"].asString).asJsonObject["keyCode"].asInt)
    }
}
