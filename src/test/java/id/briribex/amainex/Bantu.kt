/*
 * Shared helpers that launch MainActivity under Robolectric, find its view container and WebView,
 * and fake the WebResourceRequest objects a WebView hands its client.
 */
package id.briribex.amainex

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** MainActivity dibangun seperti peluncur membukanya: create, start, resume, visible. */
fun luncurkan(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * The first child of the content view is the container that holds the WebView and any error
 * screen.
 */
fun wadah(a: MainActivity): ViewGroup =
    a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

/**
 * single() fails unless the container holds exactly one WebView, so each caller also checks that
 * no stale instance is left.
 */
fun webDi(a: MainActivity): WebView = wadah(a).let { w -> (0 until w.childCount).map(w::getChildAt) }
    .filterIsInstance<WebView>().single()

/** Permintaan seperti yang diserahkan WebView ke klien. */
fun permintaan(url: String, utama: Boolean = true, header: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = utama
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = header
    }
