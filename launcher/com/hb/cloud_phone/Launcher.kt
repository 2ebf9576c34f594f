/*
 * The program's start on this machine (README "Start"): plays the host's part under Robolectric. It starts the
 * stand-ins from stubs/ on 127.0.0.1 (signalling server, backend, one cloud phone per device, coturn), opens the
 * chosen screen with its extras, runs its looper, prints the texts it shows and saves a screenshot.
 * Settings (-D...): screen = cast | select | upload, authType (select), device (cast, default CP0001), seconds (how
 * long it runs, default 8), shot (the PNG's path, default target/<screen>.png). No device has paid time: the
 * backend refuses to connect an expired device, and the cast start then ends with that refusal.
 */
package com.hb.cloud_phone

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import cloudphone.CloudPhone
import com.hb.cloud_phone.cast_screen.ui.CastScreenActivity
import com.hb.cloud_phone.cast_screen.ui.UploadFileActivity
import com.hb.cloud_phone.recharge.ui.DeviceRenewSelectActivity
import com.hb.cloud_phone.recharge.viewmodel.RechargeViewModel
import com.hb.common.bean.ConnectConfigBean
import com.hb.common.bean.HomeListData
import com.hb.common.net.Api
import com.hb.common.net.ApiException
import java.io.File
import java.net.DatagramSocket
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import signalserver.SignalingServer

/**
 * Runs under Robolectric with native graphics, so drawing the decor view yields real pixels, and
 * on a fixed 411 by 891 dp screen, so every run lays out and captures at the same size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    /**
     * The whole run is this one test: the servers come up, the screen setting picks one Intent,
     * the screen is shown, then everything is shut down in the reverse of its start order.
     */
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val screen = System.getProperty("screen", "cast")
        val seconds = System.getProperty("seconds", "8").toLong()
        // Port 0 makes the system pick a free UDP port; the socket is closed at once so turnserver
        // can bind that port.
        val turnPort = DatagramSocket(0).use { it.localPort }
        // turnserver listens on loopback over UDP only and its output is thrown away; its port
        // goes into the TURN URL handed to the backend below.
        val coturn = ProcessBuilder("turnserver", "-n", "--no-cli", "--no-tls", "--no-dtls", "--no-tcp", "-L", "127.0.0.1",
            "-p", "$turnPort", "--log-file", "stdout").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val signalling = SignalingServer().start()
        val backend = Backend()
        // The base URL is set before any Api call or view model further down in this method.
        System.setProperty(Api.BASE_URL_PROPERTY, backend.start())
        seed(backend)
        backend.signalServerUrl = signalling.url
        backend.turnHosts = listOf("turn:127.0.0.1:$turnPort")
        // Only for cast, each device the backend holds gets a started CloudPhone on the signalling
        // server under its code; the other screens start none.
        val phones = if (screen == "cast") backend.devices.map { CloudPhone(signalling.url, it.code).start() } else emptyList()
        val app = RuntimeEnvironment.getApplication()
        // intent is null only when the cast branch catches an ApiException, and the cleanup after
        // it still runs.
        val intent: Intent? = when (screen) {
            "select" -> {
                // The looper is idled so the work this call posts to the main thread finishes
                // before the screen starts.
                RechargeViewModel().goodsSpuList(2)
                shadowOf(Looper.getMainLooper()).idle()
                Intent(app, DeviceRenewSelectActivity::class.java)
                    .putExtra("authType", System.getProperty("authType", "0").toInt())
            }
            "upload" -> Intent(app, UploadFileActivity::class.java)
            "cast" -> try {
                val code = System.getProperty("device", "CP0001")
                val config = runBlocking { Api.post<ConnectConfigBean>("device/connectConfig", mapOf("code" to code)) }
                // data[0] takes the first listed device; a null reply or an empty list throws
                // here, outside the ApiException catch, and ends the run before cleanup.
                val item = runBlocking { Api.post<HomeListData>("device/page", mapOf("code" to code)) }!!.data[0]
                // Both beans travel as JSON strings under the extras connectConfig and data.
                Intent(app, CastScreenActivity::class.java)
                    .putExtra("connectConfig", Api.gson.toJson(config)).putExtra("data", Api.gson.toJson(item))
            } catch (e: ApiException) {
                println("== cast: the backend refuses the connection: ${e.message}")
                null
            }
            else -> error("unknown screen $screen: cast, select or upload")
        }
        if (intent != null) show(intent, screen, seconds)
        phones.forEach { it.close() }
        backend.shutdown()
        signalling.close()
        coturn.destroy()
    }

    private fun show(intent: Intent, screen: String, seconds: Long) {
        // The activity class is loaded by the Intent's component name, and setup() takes it
        // through create, start and resume before the wait.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        val end = System.currentTimeMillis() + seconds * 1000
        // Idling every 50 ms runs what other threads posted to the main looper while wall time
        // passes; with seconds=8 that is at most about 160 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("== $screen shows:")
        texts(root).forEach { println("  $it") }
        ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("  toast: ${ShadowToast.getTextOfLatestToast()}") }
        // The path's directory is not created here: with the default target/cast.png, target must
        // already exist or the write throws.
        val shot = File(System.getProperty("shot", "target/$screen.png"))
        // The bitmap takes the decor view's laid-out size; quality 100 changes nothing for a PNG,
        // which is lossless.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${shot.absolutePath}")
        activity.finish()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Devices, groups and packages a new account might have; no time is paid for any device. */
    private fun seed(backend: Backend) {
        backend.addPackage("1", "标准版", "11" to "Android 10", "12" to "Android 12")
        backend.addPackage("2", "高配版", "21" to "Android 12")
        backend.addGroup("10", "工作")
        // Only CP0001 is put in group 10; each device names a package id and one of that package's
        // entries.
        backend.addDevice("CP0001", "云手机1", "1", "11").groupId = "10"
        backend.addDevice("CP0002", "云手机2", "1", "12")
        backend.addDevice("CP0003", "云手机3", "2", "21")
    }

    /**
     * Walks the tree depth first in child order. An invisible or gone view drops its whole
     * subtree, and blank texts are skipped, so buttons and edit fields count as TextViews.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
