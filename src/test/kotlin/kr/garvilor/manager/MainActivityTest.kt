package kr.garvilor.manager

import android.app.NotificationManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsWebAppWithBridgesAndChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.jubiWebView)
        val shadow = shadowOf(webView)
        assertEquals("https://webapp.example/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())
        assertEquals(90, webView.settings.textZoom)
        assertNotNull(shadow.getJavascriptInterface("JubiPrint"))
        assertNotNull(shadow.getJavascriptInterface("AndroidBridge"))
        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("jubi_notify_channel")
        assertEquals("주비 알림", channel.name)
    }
}
