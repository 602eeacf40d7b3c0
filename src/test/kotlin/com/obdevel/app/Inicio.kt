/*
 * Prints what MainActivity shows instead of asserting. The EscritorioFalso servers are started
 * before the activity exists and announced only after setup, since announcing needs the activity's
 * discovery listener. The finally block destroys the activity and stops every server even if a
 * step throws.
 */
package com.obdevel.app

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, no test: Robolectric plays Android and launches MainActivity, the stand-in PCs are
 * announced over mDNS, and what the screen shows is printed, then the page the WebView opened,
 * fetched through the relay. The PCs: -Dpcs=name@ip:port,... (default Sala@127.0.0.2:8899).
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {

    @Test
    fun arrancar() {
        val pcs = System.getProperty("pcs", "Sala@127.0.0.2:8899").split(",").map {
            val (nombre, direccion) = it.trim().split("@")
            EscritorioFalso(nombre, direccion.substringBefore(":"), direccion.substringAfter(":").toInt())
        }
        pcs.forEach { it.iniciar() }
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = control.get()
        try {
            mostrar(app)
            pcs.forEach { anunciar(app, it) }
            // The result is ignored, so if some PC never shows up the run still prints what there
            // is.
            hasta { app.findViewById<LinearLayout>(R.id.encontrados).childCount == pcs.size }
            // The condition never holds, so this only moves the clock 100 ms in each of 250
            // rounds, letting timed steps such as auto-connect fire.
            hasta(100) { false }
            mostrar(app)
            val url = shadowOf(app.findViewById<View>(R.id.web) as android.webkit.WebView).lastLoadedUrl
            println("WebView: ${url ?: "-"}")
            if (url != null) println(URL(url).readText())
        } finally {
            control.destroy()
            pcs.forEach { it.detener() }
        }
    }

    private fun mostrar(app: MainActivity) {
        val panel = app.findViewById<View>(R.id.panel).visibility == View.VISIBLE
        println("Pantalla: ${if (panel) "panel" else "página"}")
        // Title and buttons exist only on the panel.
        if (!panel) return
        println("  título: ${app.findViewById<TextView>(R.id.titulo).text}")
        val botones = app.findViewById<LinearLayout>(R.id.encontrados)
        for (i in 0 until botones.childCount) println("  botón: ${(botones.getChildAt(i) as Button).text}")
    }
}
