/*
 * Drives MainActivity through Robolectric and checks how its WebView is set up and how its
 * WebViewClient, back handling, network callback and lifecycle methods behave. Each test launches
 * the activity, reaches the single WebView through the shared helpers, calls the recorded client
 * or controller directly, then inspects the shadow WebView's last loaded URL and last evaluated
 * JavaScript. Main-frame errors add an error screen as the container's last child, and its retry
 * button removes it again.
 */
package id.briribex.amainex

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val akar = "https://contoh.example/"

    /**
     * A minimal error carrying only a code and a fixed description, which is enough for the error
     * screen's message.
     */
    private fun galat(kode: Int) = object : WebResourceError() {
        override fun getErrorCode() = kode
        override fun getDescription() = "gagal"
    }

    /**
     * Assumes the error screen is the container's last child, added after the WebView.
     */
    private fun layarGalat(a: MainActivity) = wadah(a).getChildAt(wadah(a).childCount - 1) as LinearLayout

    /**
     * Buttons are TextViews too, so this yields the title, the message and the button label in
     * order.
     */
    private fun tulisan(v: LinearLayout) = (0 until v.childCount).map { (v.getChildAt(it) as TextView).text.toString() }

    @Test fun mulaiMenampilkanWebViewDanMemuatAkar() {
        val a = luncurkan().get()
        val w = webDi(a)
        assertEquals(R.style.Tema, shadowOf(a).callGetThemeResId())
        assertEquals(0xFF151B2B.toInt(), (wadah(a).background as ColorDrawable).color)
        // Only the WebView is in the container until an error occurs.
        assertEquals(1, wadah(a).childCount)
        assertEquals(akar, shadowOf(w).lastLoadedUrl)
        with(w.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            // File and content access stay off and mixed content is refused.
            assertFalse(allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            assertEquals(100, textZoom)
        }
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            a.window.insetsController!!.systemBarsBehavior)
        // Splash ditahan (gambar dibatalkan) sampai halaman pertama selesai.
        val isi = a.findViewById<View>(android.R.id.content)!!
        assertTrue(isi.viewTreeObserver.dispatchOnPreDraw())
        shadowOf(w).webViewClient.onPageFinished(w, akar)
        // Once the first page finishes, the pre-draw listener stops cancelling, so drawing can go
        // ahead.
        assertFalse(isi.viewTreeObserver.dispatchOnPreDraw())
        // Tanpa WEB_MESSAGE_LISTENER, jembatan disuntik setelah halaman selesai.
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("window.AmainexAsli"))
    }

    @Test fun halamanAkarDilayaniDariAset() {
        val a = luncurkan().get()
        val w = webDi(a)
        // Intercepting the root URL must return the bundled HTML page, not null.
        val r = shadowOf(w).webViewClient.shouldInterceptRequest(w, permintaan(akar))!!
        assertEquals("text/html", r.mimeType)
        assertEquals("utf-8", r.encoding)
        assertEquals("no-cache", r.responseHeaders["Cache-Control"])
        assertTrue(String(r.data.readBytes()).contains("<title>Amainex</title>"))
    }

    @Test fun audioDilayaniDenganRange() {
        val a = luncurkan().get()
        val w = webDi(a)
        val klien = shadowOf(w).webViewClient
        // Both header spellings are tried, so the Range lookup must not depend on case.
        for (kunci in listOf("Range", "range")) {
            val r = klien.shouldInterceptRequest(w, permintaan("${akar}bunyi.mp3", false, mapOf(kunci to "bytes=0-9")))!!
            assertEquals(206, r.statusCode)
            assertEquals("bytes 0-9/288", r.responseHeaders["Content-Range"])
            assertEquals(10, r.data.readBytes().size)
        }
    }

    @Test fun apiDanHostLainDiserahkanKeJaringan() {
        val a = luncurkan().get()
        val w = webDi(a)
        val klien = shadowOf(w).webViewClient
        // The api path, another host, plain http and a subdomain must all return null, which
        // leaves each request to the network.
        for (url in listOf("${akar}api/skor", "https://lain.example/", "http://contoh.example/", "https://sub.contoh.example/"))
            assertNull(url, klien.shouldInterceptRequest(w, permintaan(url)))
    }

    @Test fun tautanDiarahkan() {
        val a = luncurkan().get()
        val w = webDi(a)
        val klien = shadowOf(w).webViewClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A same-origin link returns false, so the WebView loads it itself and no intent is sent.
        assertFalse(klien.shouldOverrideUrlLoading(w, permintaan("${akar}main")))
        assertNull(app.nextStartedActivity)
        assertTrue(klien.shouldOverrideUrlLoading(w, permintaan("https://lain.example/x")))
        val niat = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, niat.action)
        assertEquals("https://lain.example/x", niat.dataString)
        // intent, same-host http and mailto links are consumed (true) but open nothing.
        for (url in listOf("intent://x#Intent;scheme=y;end", "http://contoh.example/", "mailto:a@b.example")) {
            assertTrue(url, klien.shouldOverrideUrlLoading(w, permintaan(url)))
            assertNull(url, app.nextStartedActivity)
        }
        // Tanpa aplikasi yang bisa membuka tautan: toast, bukan crash.
        app.checkActivities(true)
        assertTrue(klien.shouldOverrideUrlLoading(w, permintaan("https://lain.example/y")))
        assertEquals("Tidak ada aplikasi untuk membuka tautan ini", ShadowToast.getTextOfLatestToast())
    }

    @Test fun kembaliBertanyaKeHalaman() {
        val a = luncurkan().get()
        val w = webDi(a)
        a.onBackPressedDispatcher.onBackPressed()
        // Back asks the page first through amainexKembali, and the result string decides whether
        // to finish.
        assertEquals("window.amainexKembali ? window.amainexKembali() : false", shadowOf(w).lastEvaluatedJavascript)
        // The answer "true" means the page handled back, so the activity stays.
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        // An answer of "null" counts as not handled, so the activity finishes.
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(a.isFinishing)
    }

    @Test fun kembaliDenganLayarGalatLangsungKeluar() {
        val a = luncurkan().get()
        val w = webDi(a)
        shadowOf(w).webViewClient.onReceivedError(w, permintaan(akar), galat(-2))
        // While the error screen is up, back finishes at once, and no JavaScript callback has to
        // answer.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun galatHalamanUtamaMenampilkanLayarGalat() {
        val a = luncurkan().get()
        val w = webDi(a)
        val klien = shadowOf(w).webViewClient
        // A failing subresource that is not the main frame must leave the page alone.
        klien.onReceivedError(w, permintaan("${akar}gaya.css", utama = false), galat(-6))
        assertEquals(1, wadah(a).childCount)
        klien.onReceivedError(w, permintaan(akar), galat(-2))
        // A second main-frame error must not stack another screen; the message keeps the first
        // code, -2.
        klien.onReceivedError(w, permintaan(akar), galat(-8))
        assertEquals(2, wadah(a).childCount)
        val v = layarGalat(a)
        assertEquals(listOf("Amainex", "Halaman tidak bisa dimuat (-2).", "Coba lagi"), tulisan(v))
        // Loading another URL first shows that retry reloads the root URL, not the last one
        // loaded.
        w.loadUrl("${akar}lain")
        (v.getChildAt(2) as Button).performClick()
        assertEquals(1, wadah(a).childCount)
        assertEquals(akar, shadowOf(w).lastLoadedUrl)
    }

    @Test fun rendererMatiDipulihkanDenganWebViewBaru() {
        val a = luncurkan().get()
        val w = webDi(a)
        val mati = object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView the renderer loss was handled; the dead WebView must be
        // detached and destroyed.
        assertTrue(shadowOf(w).webViewClient.onRenderProcessGone(w, mati))
        assertNull(w.parent)
        assertTrue(shadowOf(w).wasDestroyCalled())
        val v = layarGalat(a)
        // didCrash false selects the out-of-memory message.
        assertEquals("Tampilan berhenti karena perangkat kehabisan memori.", tulisan(v)[1])
        (v.getChildAt(2) as Button).performClick()
        // Retry builds a fresh WebView instead of reusing the destroyed one, and it loads the
        // root.
        val baru = webDi(a)
        assertNotSame(w, baru)
        assertEquals(akar, shadowOf(baru).lastLoadedUrl)
    }

    @Test fun perubahanJaringanSampaiKeHalaman() {
        val c = luncurkan()
        val w = webDi(c.get())
        val cm = c.get().getSystemService(ConnectivityManager::class.java)!!
        // The activity registers exactly one network callback while it is alive.
        val cb = shadowOf(cm).networkCallbacks.single()
        val jaringan = cm.activeNetwork!!
        cb.onAvailable(jaringan)
        assertEquals("window.dispatchEvent(new Event('online'))", shadowOf(w).lastEvaluatedJavascript)
        // Jaringan aktif yang masih punya internet: tetap online.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(jaringan, internet)
        shadowOf(Looper.getMainLooper()).idle()
        // Resets lastEvaluatedJavascript, so the next assertion proves that onLost dispatched a
        // new online event rather than reading the old one.
        w.evaluateJavascript("", null)
        cb.onLost(jaringan)
        assertEquals("window.dispatchEvent(new Event('online'))", shadowOf(w).lastEvaluatedJavascript)
        // With no active network left, losing one reports offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        cb.onLost(jaringan)
        assertEquals("window.dispatchEvent(new Event('offline'))", shadowOf(w).lastEvaluatedJavascript)
        // Destroying the activity must unregister the callback.
        c.pause().stop().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun keadaanDipulihkanSaatDibuatUlang() {
        val c = luncurkan()
        val lama = webDi(c.get())
        // Adds a history entry so that restored state can be told apart from a fresh load of the
        // root.
        shadowOf(lama).pushEntryToHistory("${akar}main")
        c.recreate()
        val baru = webDi(c.get())
        assertNotSame(lama, baru)
        // The new WebView restores the saved state and lands on the same URL.
        assertEquals("${akar}main", baru.url)
    }

    @Test fun siklusHidupDiteruskanKeWebView() {
        val c = luncurkan()
        val a = c.get()
        val w = webDi(a)
        c.pause()
        assertTrue(shadowOf(w).wasOnPauseCalled())
        c.resume()
        assertTrue(shadowOf(w).wasOnResumeCalled())
        // The bars behaviour is reset by hand to check that regaining focus applies swipe-to-show
        // again.
        a.window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        a.onWindowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            a.window.insetsController!!.systemBarsBehavior)
        c.pause().stop().destroy()
        // Destroy both detaches and destroys the WebView.
        assertNull(w.parent)
        assertTrue(shadowOf(w).wasDestroyCalled())
    }
}
