/*
 * Tests the bridge between the page and the app. MainActivity installs a document-start script
 * defining window.AmainexAsli and a message listener named amainexAsli, both limited to one
 * origin, and the listener acts on JSON messages to copy text, vibrate or open links. Two shadows
 * report which WebView features exist and record what the activity registers, and kirim feeds
 * messages straight into the recorded listener. Their state lives in companion fields, so the
 * @Before method resets it before each test.
 */
package id.briribex.amainex

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Hanya untuk uji: menjawab untuk penyedia WebView yang tidak ada di Robolectric. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        var didukung = emptySet<String>()
        /**
         * Answers from didukung, so each test chooses which WebView features the activity sees.
         */
        @JvmStatic @Implementation fun isFeatureSupported(fitur: String) = fitur in didukung
    }
}

/** Hanya untuk uji: mencatat skrip awal dan pendengar pesan yang dipasang aplikasi. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var skrip: Pair<String, Set<String>>? = null
        var pendengar: Triple<String, Set<String>, WebViewCompat.WebMessageListener>? = null

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(w: WebView, isi: String, asal: Set<String>): ScriptHandler? {
            skrip = isi to asal
            return null
        }

        @JvmStatic @Implementation
        fun addWebMessageListener(w: WebView, nama: String, asal: Set<String>, l: WebViewCompat.WebMessageListener) {
            pendengar = Triple(nama, asal, l)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
class JembatanTest {

    private val asal = "https://contoh.example"
    private val papan get() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
    private val getaran get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

    @Before fun semuaDidukung() {
        ShadowWebViewFeature.didukung = setOf(WebViewFeature.WEB_MESSAGE_LISTENER, WebViewFeature.DOCUMENT_START_SCRIPT)
        ShadowWebViewCompat.skrip = null
        ShadowWebViewCompat.pendengar = null
    }

    /**
     * Needs a launched activity, since it dereferences the recorded listener; each message is
     * marked as coming from the main frame and any reply is discarded.
     */
    private fun kirim(w: WebView, data: String?, dari: String = asal) = ShadowWebViewCompat.pendengar!!.third
        .onPostMessage(w, WebMessageCompat(data), Uri.parse(dari), true, object : JavaScriptReplyProxy() {
            override fun postMessage(pesan: String) {}
            override fun postMessage(pesan: ByteArray) {}
        })

    @Test fun halamanMemakaiJembatanAsli() {
        val a = luncurkan().get()
        val w = webDi(a)
        assertTrue(ShadowWebViewCompat.skrip!!.first.contains("window.AmainexAsli = {"))
        assertEquals(setOf(asal), ShadowWebViewCompat.skrip!!.second)
        assertEquals("amainexAsli", ShadowWebViewCompat.pendengar!!.first)
        assertEquals(setOf(asal), ShadowWebViewCompat.pendengar!!.second)
        shadowOf(w).webViewClient.onPageFinished(w, "$asal/")
        // With the document-start script available, finishing the page must not inject the bridge
        // again through evaluateJavascript.
        assertNull(shadowOf(w).lastEvaluatedJavascript)

        // The sender origin may carry a trailing slash; copied text is cut to 200 characters, so
        // 250 a's become 200.
        kirim(w, """{"t":"salin","isi":"${"a".repeat(250)}"}""", "$asal/")
        assertEquals("a".repeat(200), papan.primaryClip!!.getItemAt(0).text.toString())
        // Vibration length is clamped: 1000 ms becomes 400, a missing ms defaults to 30, and 1 ms
        // is raised to 5.
        kirim(w, """{"t":"getar","ms":1000}""")
        assertEquals(400, getaran.milliseconds)
        kirim(w, """{"t":"getar"}""")
        assertEquals(30, getaran.milliseconds)
        kirim(w, """{"t":"getar","ms":1}""")
        assertEquals(5, getaran.milliseconds)
        // An https link is opened outside the app with an ACTION_VIEW intent.
        kirim(w, """{"t":"buka","url":"https://lain.example/"}""")
        val niat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, niat.action)
        assertEquals("https://lain.example/", niat.dataString)
    }

    @Test fun pesanYangTidakSahDiabaikan() {
        val a = luncurkan().get()
        val w = webDi(a)
        // Only this first message may reach the clipboard; another host, a subdomain, broken JSON,
        // a null body and an unknown type t are all ignored.
        kirim(w, """{"t":"salin","isi":"asli"}""")
        kirim(w, """{"t":"salin","isi":"palsu"}""", "https://lain.example")
        kirim(w, """{"t":"salin","isi":"palsu"}""", "https://sub.contoh.example")
        kirim(w, """{"t":"salin","isi":"palsu"""")
        kirim(w, null)
        kirim(w, """{"t":"hapus","isi":"palsu"}""")
        assertEquals("asli", papan.primaryClip!!.getItemAt(0).text.toString())
        // Plain http links and intent URLs are refused without starting any activity.
        kirim(w, """{"t":"buka","url":"http://lain.example/"}""")
        kirim(w, """{"t":"buka","url":"intent://x#Intent;end"}""")
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(getaran.isVibrating)
    }

    @Test fun tanpaSkripAwalJembatanDisuntikSetelahHalamanSelesai() {
        // Without DOCUMENT_START_SCRIPT the listener is still registered, but the bridge script
        // has to come from evaluateJavascript once the page finishes.
        ShadowWebViewFeature.didukung = setOf(WebViewFeature.WEB_MESSAGE_LISTENER)
        val a = luncurkan().get()
        val w = webDi(a)
        assertNull(ShadowWebViewCompat.skrip)
        assertTrue(ShadowWebViewCompat.pendengar != null)
        shadowOf(w).webViewClient.onPageFinished(w, "$asal/")
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("window.AmainexAsli = {"))
    }
}
