/*
 * Hosts a web app in a WebView and links it to native features. A deep link with a business card
 * image path has the image read from shared storage, Base64-encoded and passed to a page function.
 * JavaScript can call native bridges that open or feed a card scanner app through URL schemes, or
 * print the current page. Local notifications go through a channel created at startup. onCreate
 * sets up the WebView and its bridges before loading or restoring the page, and onNewIntent sends
 * later intents to the same handler.
 */
package kr.garvilor.manager

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintManager
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any other use; the bridges and the intent handler all depend on
     * it.
     */
    private lateinit var webView: WebView

    companion object {
        private const val TAG = "JubiApp"
        /**
         * Request code passed when asking for the notification permission at startup.
         */
        private const val REQ_POST_NOTIFICATIONS = 1001
        /**
         * Shared by channel creation and the notification builder, so both must use the same value
         * for notifications to appear on Android 8 and later.
         */
        private const val CHANNEL_ID = "jubi_notify_channel"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.jubiWebView)

        // The channel is created before any notification can be posted.
        createNotificationChannel()

        // The runtime notification permission exists only from API 33; earlier versions have it at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // Renders page text at 90% of its default size.
            textZoom = 90
        }

        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.webViewClient = WebViewClient()

        // 🔥 인터페이스 등록
        webView.addJavascriptInterface(JubiPrint(), "JubiPrint")
        // These names become global JavaScript objects, so the page calls, for example,
        // window.AndroidBridge.openCardScanner().
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        // Restoring brings back the saved history and current page instead of reloading the start
        // URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl("https://webapp.example/")
        }

        // The image script is queued with post; if the page has not defined
        // handleBusinessCardImage by the time it runs, the script only logs an error.
        handleIncomingIntent(intent)

        // Back first walks the WebView history and finishes the activity only when there is none
        // left.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this newest one.
        setIntent(intent)
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.d(TAG, "onNewIntent 호출됨")
        Log.d(TAG, "Action=${intent?.action}")
        Log.d(TAG, "Data=${intent?.dataString}")
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━")
        handleIncomingIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the bundle that onCreate restores from.
        webView.saveState(outState)
    }

    private fun handleIncomingIntent(intent: Intent?) {

        val data: Uri? = intent?.data
        if (data != null && data.scheme == "jubi" && data.host == "businesscard") {

            Log.d(TAG, "✅ 명함 딥링크 감지")

            val imagePath = data.getQueryParameter("imagePath")
            if (imagePath.isNullOrEmpty()) {
                Log.e(TAG, "❌ imagePath 없음")
                Toast.makeText(this, "이미지 경로가 없습니다", Toast.LENGTH_LONG).show()
                return
            }

            try {
                // canonicalFile resolves ".." and symbolic links, so the prefix checks below
                // compare the real location rather than the path as written.
                val imageFile = File(imagePath).canonicalFile
                // 공유 저장소 밖의 파일은 읽지 않음
                val sharedDir = Environment.getExternalStorageDirectory().canonicalPath + File.separator
                // All three checks give the same toast: the file must exist, lie outside the app's
                // data directories, and sit under shared storage.
                if (!imageFile.exists() || isInAppDataDir(imageFile) || !imageFile.path.startsWith(sharedDir)) {
                    Toast.makeText(this, "이미지 파일을 찾을 수 없습니다", Toast.LENGTH_LONG).show()
                    return
                }

                // 🔥 이미지 → Base64 변환
                val base64Image = Base64.encodeToString(FileInputStream(imageFile).use { it.readBytes() }, Base64.NO_WRAP)
                Log.d(TAG, "✅ Base64 변환 성공 (length=${base64Image.length})")

                // JS 호출
                val jsCode = """
                    (function() {
                        console.log('🔥 Android → WebView 전달');
                        if (typeof window.handleBusinessCardImage === 'function') {
                            window.handleBusinessCardImage('$base64Image');
                        } else {
                            console.error('❌ handleBusinessCardImage 함수 없음');
                        }
                    })();
                """.trimIndent()

                // Queues the evaluation on the view's UI thread.
                webView.post {
                    webView.evaluateJavascript(jsCode, null)
                }

            } catch (e: Exception) {
                // Reached on read failures such as I/O or permission errors; the user sees a
                // generic toast.
                Log.e(TAG, "❌ 이미지 처리 실패", e)
                Toast.makeText(this, "이미지 처리 오류", Toast.LENGTH_LONG).show()
            }

        } else {
            Log.d(TAG, "딥링크 아님 → scheme=${data?.scheme}, host=${data?.host}")
        }
    }

    /**
     * Compares canonical paths with the app's dataDir and, from API 24, its
     * deviceProtectedDataDir. It matches the directory itself or anything below it: base
     * /data/user/0/pkg matches /data/user/0/pkg/files/a but not /data/user/0/pkg2.
     */
    private fun isInAppDataDir(file: File): Boolean {
        val dirs = mutableListOf<String?>(applicationInfo.dataDir)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dirs.add(applicationInfo.deviceProtectedDataDir)
        }
        val path = file.canonicalPath
        return dirs.filterNotNull().any {
            val base = File(it).canonicalPath
            path == base || path.startsWith(base + File.separator)
        }
    }

    // 🔔 알림 채널 (Android 8+)
    private fun createNotificationChannel() {
        // Channels exist only from API 26; creating one again with the same ID keeps the user's
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "주비 알림",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    /** 🔔 로컬 알림 표시 */
    fun showLocalNotification(title: String, message: String) {
        // On API 33 and later, returns without posting if the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)

        // The ID comes from the current time in milliseconds, truncated to Int, so separate calls
        // usually post separate notifications instead of replacing one.
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), builder.build())
    }

    /**
     * Android 네이티브 브릿지
     */
    inner class AndroidBridge {

        /**
         * JavaScript interface methods run on a WebView background thread, so the work is posted
         * to the UI thread. The returned true only means the request was queued, not that the
         * scanner opened.
         */
        @JavascriptInterface
        fun openCardScanner(): Boolean {
            runOnUiThread {
                try {
                    // If no installed app handles this scheme, startActivity throws and the catch
                    // shows a toast.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("cardscanner://open"))
                    this@MainActivity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "명함 스캐너 앱을 실행할 수 없습니다", Toast.LENGTH_LONG).show()
                }
            }
            return true
        }

        @JavascriptInterface
        fun sendOcrToCardScanner(
            name: String,
            company: String,
            phone: String,
            email: String,
            position: String,
            address: String
        ): Boolean {
            // Empty fields are replaced with a placeholder before encoding, so every query
            // parameter has a value. URLEncoder turns spaces into "+"; for example, "Kim Lee"
            // becomes Kim+Lee.
            runOnUiThread {
                try {
                    // 빈 값 처리
                    val safeName =
                        URLEncoder.encode(if (name.isEmpty()) "없음" else name, "UTF-8")
                    val safeCompany =
                        URLEncoder.encode(if (company.isEmpty()) "없음" else company, "UTF-8")
                    val safePhone =
                        URLEncoder.encode(if (phone.isEmpty()) "없음" else phone, "UTF-8")
                    val safeEmail =
                        URLEncoder.encode(if (email.isEmpty()) "없음" else email, "UTF-8")
                    val safePosition =
                        URLEncoder.encode(if (position.isEmpty()) "없음" else position, "UTF-8")
                    val safeAddress =
                        URLEncoder.encode(if (address.isEmpty()) "없음" else address, "UTF-8")

                    // Builds the link from the already-encoded values in a fixed parameter order.
                    val deeplink = "cardscanner://add?" +
                            "name=$safeName&" +
                            "company=$safeCompany&" +
                            "phone=$safePhone&" +
                            "email=$safeEmail&" +
                            "position=$safePosition&" +
                            "address=$safeAddress"

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                    this@MainActivity.startActivity(intent)
                } catch (e: Exception) {
                    // Covers a missing handler app or a failed parse; true has already been
                    // returned to the page either way.
                    Toast.makeText(this@MainActivity, "명함 전송 실패", Toast.LENGTH_LONG).show()
                }
            }
            return true
        }

    }

    /**
     * Android 인쇄 브릿지
     */
    inner class JubiPrint {

        /**
         * WebView methods must run on the main thread. The adapter prints the currently loaded
         * page, and jobName names both the adapter's document and the print job shown in the
         * system print dialog.
         */
        @JavascriptInterface
        fun printPage(jobName: String) {
            runOnUiThread {
                val printManager =
                    getSystemService(PRINT_SERVICE) as PrintManager

                val printAdapter =
                    webView.createPrintDocumentAdapter(jobName)

                printManager.print(jobName, printAdapter, null)
            }
        }
    }
}
