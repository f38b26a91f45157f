/*
 * Robolectric tests that launch MainActivity and check it only through what its WebView, toasts,
 * notifications, permission requests and started activities leave behind. Most tests start from
 * launch(), read the WebView's shadow through web(), and feed deep links built by card(). The
 * JavaScript interfaces are pulled back out of the WebView shadow and called directly, the way
 * page script would call them. Printing goes to ShadowPrintManager, so finished jobs can be
 * counted.
 */
package kr.garvilor.manager

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.print.PrintManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrintManager::class])
class MainActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible. A null intent launches
     * it the way the launcher would.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The shadow records the loaded URL, the last evaluated script, the history and the registered
     * JavaScript interfaces.
     */
    private fun web(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.jubiWebView))

    /**
     * The query is appended as given, so an empty string gives a link with no imagePath at all.
     */
    private fun card(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("jubi://businesscard$query"))

    @Test
    fun startLoadsWebAppWithBridgesAndChannel() {
        val activity = launch().get()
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

    @Test
    fun businessCardLinkSendsImageAtLaunchAndWhileRunning() {
        // The file goes under external storage because the error test shows that files in the data
        // directory or the default temp directory are rejected.
        val image = File.createTempFile("card", ".jpg", Environment.getExternalStorageDirectory()).apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // The expected argument is the encoding of the three bytes written above.
        val script = "window.handleBusinessCardImage('AQID');"

        assertTrue(web(launch(card("?imagePath=${image.path}")).get()).lastEvaluatedJavascript.contains(script))

        val running = launch()
        val info = running.get().packageManager.getActivityInfo(running.get().componentName, 0)
        // A launch mode other than standard lets the later newIntent reach this same instance
        // instead of a new one.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode)
        running.newIntent(card("?imagePath=${image.path}"))
        // Runs queued main-thread work, so the check holds whether the new intent is handled at
        // once or posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web(running.get()).lastEvaluatedJavascript.contains(script))
    }

    @Test
    fun businessCardErrorsShowToastsAndEvaluateNothing() {
        val activity = launch(card("")).get()
        assertEquals("이미지 경로가 없습니다", ShadowToast.getTextOfLatestToast())
        assertNull(web(activity).lastEvaluatedJavascript)

        val inDataDir = File(activity.applicationInfo.dataDir, "card.jpg").apply { writeBytes(byteArrayOf(1)) }
        val outsideShared = File.createTempFile("card", ".jpg").apply { writeBytes(byteArrayOf(1)); deleteOnExit() }
        // Three rejected cases: a file that does not exist, a file in the app's data directory,
        // and a file outside shared storage. Each must give the same toast and no script.
        for (path in listOf("/no/such/card.jpg", inDataDir.path, outsideShared.path)) {
            // The reset keeps a toast from an earlier launch from satisfying this iteration.
            ShadowToast.reset()
            val failed = launch(card("?imagePath=$path")).get()
            assertEquals("이미지 파일을 찾을 수 없습니다", ShadowToast.getTextOfLatestToast())
            assertNull(web(failed).lastEvaluatedJavascript)
        }

        // A host other than businesscard is ignored even when it carries an imagePath.
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.parse("jubi://other?imagePath=/tmp"))).get()
        assertNull(web(other).lastEvaluatedJavascript)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = launch().get()
        val web = web(activity)
        // Two entries let the WebView go back, so the first back press must call goBack and not
        // finish the activity.
        web.pushEntryToHistory("https://webapp.example/")
        web.pushEntryToHistory("https://webapp.example/cards")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateRestoresWebViewStateInsteadOfReloading() {
        val controller = launch()
        web(controller.get()).pushEntryToHistory("https://webapp.example/cards")
        // After recreate, the last URL is the history entry and not the start page, so the saved
        // WebView state was restored instead of reloading.
        assertEquals("https://webapp.example/cards", web(controller.recreate().get()).lastLoadedUrl)
    }

    @Test
    fun localNotificationNeedsPermissionThatStartAsksFor() {
        // The application shadow is taken up front so the permission can be granted later, after
        // launch.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)

        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        activity.showLocalNotification("제목", "내용")
        // Until the permission is granted, nothing is posted.
        assertEquals(0, notifications.size())

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.showLocalNotification("제목", "내용")
        val notification = notifications.allNotifications.single()
        assertEquals("jubi_notify_channel", notification.channelId)
        assertEquals("제목", notification.extras.getString("android.title"))
        assertEquals("내용", notification.extras.getString("android.text"))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
    }

    @Test
    fun cardScannerBridgeStartsLinksOrShowsToasts() {
        val activity = launch().get()
        // Calling the bridge object directly stands in for calls from page script.
        val bridge = web(activity).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
        assertTrue(bridge.openCardScanner())
        assertEquals("cardscanner://open", shadowOf(activity).nextStartedActivity.dataString)

        // The arguments are name, company, phone, email, position and address, in the order they
        // appear in the URL. Spaces become '+', and '&' and '@' are escaped. The blank company and
        // position are both sent as the same placeholder value, not left empty.
        assertTrue(bridge.sendOcrToCardScanner("홍 길동", "", "010-1234", "a&b@c.kr", "", "서울"))
        assertEquals(
            "cardscanner://add?name=%ED%99%8D+%EA%B8%B8%EB%8F%99&company=%EC%97%86%EC%9D%8C&phone=010-1234" +
                "&email=a%26b%40c.kr&position=%EC%97%86%EC%9D%8C&address=%EC%84%9C%EC%9A%B8",
            shadowOf(activity).nextStartedActivity.dataString
        )

        // With activity checking on, starting an intent that no activity handles throws, which
        // drives both bridge methods into their failure toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        bridge.openCardScanner()
        assertEquals("명함 스캐너 앱을 실행할 수 없습니다", ShadowToast.getTextOfLatestToast())
        bridge.sendOcrToCardScanner("", "", "", "", "", "")
        assertEquals("명함 전송 실패", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printBridgeHandsWebViewPageToPrintService() {
        val activity = launch().get()
        val print = web(activity).getJavascriptInterface("JubiPrint") as MainActivity.JubiPrint
        print.printPage("견적서")
        // job.first is the print job name; the test expects the title given to printPage.
        val job = Shadow.extract<ShadowPrintManager>(activity.getSystemService(PrintManager::class.java)).jobs.single()
        assertEquals("견적서", job.first)
    }
}
