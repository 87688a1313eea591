/*
 * Robolectric tests drive DownLoadModule through a host activity whose permission prompts stay
 * open until the test answers them. ExampleHost wires a ReactApplicationContext to that activity,
 * calls the download dialog reflectively, and polls the main looper for the resulting install
 * intent or toast. DownLoadModuleTest pairs a fresh host with a loopback HTTP server and checks
 * the install, refusal, HTTP error, connection failure and IMEI replies.
 */
package com.dratabex

import android.app.Activity
import android.os.Looper
import android.telephony.TelephonyManager

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Example host: React Native's part, under Robolectric; the tests below reuse it. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Holds each permission request open. Once answer is set, it grants the permissions when allow
     * is true and then reports their current check results to the listener. Calling answer before
     * any request throws, because it is lateinit.
     */
    class HostActivity : Activity(), PermissionAwareActivity {
        lateinit var answer: (allow: Boolean) -> Unit

        override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
            answer = { allow ->
                if (allow) shadowOf(application).grantPermissions(*permissions)
                listener.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { checkSelfPermission(permissions[it]) })
            }
        }
    }

    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val module = ReactApplicationContext(activity.application).let {
        it.onHostResume(activity)
        // onHostResume makes the activity current for the module, and the package's first native
        // module is taken as DownLoadModule.
        DownLoadPackage().createNativeModules(it)[0] as DownLoadModule
    }

    /**
     * showDownloadDialog is not public, so it is made accessible and given a map holding only
     * androidupgradeurl.
     */
    fun download(url: String) = DownLoadModule::class.java.getDeclaredMethod("showDownloadDialog", ReadableMap::class.java)
        .apply { isAccessible = true }.invoke(module, JavaOnlyMap.of("androidupgradeurl", url))

    /**
     * Downloads finish on OkHttp threads and post back to the main looper. This runs pending
     * main-looper tasks up to 500 times with 10 ms sleeps and returns the first install intent or
     * toast. The toast log is reset so a later call cannot see the same toast again.
     */
    fun outcome(): String {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return "install ${it.data} ${it.type}" }
            ShadowToast.getTextOfLatestToast()?.let { ShadowToast.reset(); return "toast $it" }
            Thread.sleep(10)
        }
        return "nothing"
    }

    fun setImei(imei: String?) = shadowOf(activity.getSystemService(TelephonyManager::class.java)).setDeviceId(imei)

    @Test
    fun example() {
        setImei(System.getProperty("imei"))
        module.getIMEI(Callback { println("getIMEI: ${it[0]}") })
        activity.answer(true)
        download(System.getProperty("url"))
        activity.answer(true)
        println("showDownloadDialog: ${outcome()}")
    }
}

/**
 * Each test gets its own host and a server on a free loopback port (port 0), whose /app.apk
 * returns exactly the three declared bytes.
 */
@RunWith(RobolectricTestRunner::class)
class DownLoadModuleTest {
    val host = ExampleHost()
    val apk = File(host.activity.filesDir, "brandChainDiary.apk")
    val refused = "toast 请求权限失败！请到设置-应用管理/权限管理下设置权限"
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app.apk") { it.sendResponseHeaders(200, 3); it.responseBody.use { out -> out.write(byteArrayOf(1, 2, 3)) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    @Test
    fun installsWhenAllowed() {
        host.download("$url/app.apk")
        host.activity.answer(true)
        assertEquals("install content://com.dratabex.provider/files/brandChainDiary.apk application/vnd.android.package-archive", host.outcome())
        assertEquals(listOf<Byte>(1, 2, 3), apk.readBytes().toList())
    }

    @Test
    fun refusalShowsToast() {
        host.download("$url/app.apk")
        host.activity.answer(false)
        assertEquals(refused, host.outcome())
        assertFalse(apk.exists())
    }

    @Test
    fun failedDownloadShowsToast() {
        host.download("$url/missing.apk")
        host.activity.answer(true)
        assertEquals("toast Not Found", host.outcome())
        // There is no answer call here because the earlier grant stays on the shadow application.
        // Port 1 refuses the connection, so the IOException text is shown.
        host.download("http://127.0.0.1:1/app.apk")
        assertEquals("toast java.net.ConnectException: Failed to connect to /127.0.0.1:1", host.outcome())
    }

    @Test
    fun imeiWhenRefusedAndAllowed() {
        host.setImei("356938035643809")
        val got = ArrayList<String?>()
        // The same captured request is answered twice, so the callback fires twice: after the
        // refusal with an empty imei, and after the grant with the set value.
        host.module.getIMEI(Callback { got.add((it[0] as ReadableMap).getString("imei")) })
        host.activity.answer(false)
        assertEquals(refused, host.outcome())
        host.activity.answer(true)
        assertEquals(listOf("", "356938035643809"), got)
    }
}
