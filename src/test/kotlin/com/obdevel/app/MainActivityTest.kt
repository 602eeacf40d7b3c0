package com.obdevel.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val sala = EscritorioFalso("Sala", "127.0.0.2")
    /**
     * Null until abrir runs. app, web and every view helper dereference it, so they work only
     * after abrir.
     */
    private var control: ActivityController<MainActivity>? = null
    private val app get() = control!!.get()
    private val web get() = shadowOf(app.findViewById<WebView>(R.id.web))
    /**
     * The "rp" preferences hold the saved ip and nombre. Tests seed them before abrir to choose
     * how start-up goes.
     */
    private val preferencias get() = RuntimeEnvironment.getApplication().getSharedPreferences("rp", Context.MODE_PRIVATE)

    @Before fun antes() = sala.iniciar()

    @After fun despues() {
        // A test that already destroyed the activity through its lifecycle is not destroyed a
        // second time.
        control?.takeUnless { it.get().isDestroyed }?.destroy()
        sala.detener()
    }

    private fun abrir() {
        control = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun <T : View> vista(id: Int): T = app.findViewById(id)
    private fun visible(id: Int) = vista<View>(id).visibility == View.VISIBLE
    private fun titulo() = vista<TextView>(R.id.titulo).text.toString()
    private fun texto(id: Int, vararg datos: Any) = app.getString(id, *datos)
    private fun botones() = vista<LinearLayout>(R.id.encontrados).let { l -> (0 until l.childCount).map { l.getChildAt(it) as Button } }
    /**
     * Searching counts as having a discovery listener registered for "_http._tcp.".
     */
    private fun buscando() = !shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        .getDiscoveryListeners("_http._tcp.").isNullOrEmpty()
    /**
     * Moves the paused main looper's clock by ms and runs every task due within that span.
     */
    private fun avanzar(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One round of the watch: its ping runs on a thread and posts back. */
    private fun vigilancia() {
        // Ten seconds of looper time lets the watch timer fire. The real sleep gives its ping
        // thread time to finish, and the zero-length idle then runs what it posted back.
        avanzar(10000)
        Thread.sleep(500)
        avanzar(0)
    }

    /** A single PC found connects by itself after the wait. */
    private fun conectarASala() {
        abrir()
        anunciar(app, sala)
        // Each round moves the clock 100 ms, so the auto-connect wait can run out. With a step of
        // 0 the panel would never hide.
        assertTrue(hasta(100) { !visible(R.id.panel) })
    }

    /**
     * principal marks the request as the main frame or not, which decides whether a failure is
     * ignored.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Delivers a connection error straight to the activity's WebViewClient for the given request.
     */
    private fun caida(pedido: WebResourceRequest) = web.webViewClient.onReceivedError(vista(R.id.web), pedido, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "caída"
    })

    @Test
    fun arrancaBuscandoAPantallaCompleta() {
        abrir()
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val barras = app.window.insetsController!!
        // The behaviour is reset first, so the assertion proves that regaining focus sets
        // swipe-to-show again.
        barras.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        app.onWindowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, barras.systemBarsBehavior)
        val raiz = vista<View>(R.id.raiz)
        // Padding is taken per side: left 40 from the cutout, bottom 300 from the keyboard, and
        // the bars' top 60 is expected to add nothing, which gives 40, 0, 0, 300.
        ViewCompat.dispatchApplyWindowInsets(raiz, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(40, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 0))
            .build())
        assertEquals(listOf(40, 0, 0, 300), listOf(raiz.paddingLeft, raiz.paddingTop, raiz.paddingRight, raiz.paddingBottom))
        assertEquals(texto(R.string.buscando), titulo())
        assertTrue(visible(R.id.girando) && visible(R.id.ayuda) && visible(R.id.manual) && !visible(R.id.salir))
        assertTrue(buscando())
        // The Socket constructor throws unless the relay is already listening on its fixed port
        // after setup.
        Socket(Reenvio.LOCAL, Reenvio.PUERTO).close()
    }

    @Test
    fun puertoOcupado() {
        // Holding the relay's port before the activity starts forces the busy-port screen, where
        // only salir is left visible.
        ServerSocket(Reenvio.PUERTO, 50, InetAddress.getByName(Reenvio.LOCAL)).use {
            abrir()
            assertEquals(texto(R.string.puerto_ocupado), titulo())
            assertEquals(listOf(R.id.salir), listOf(R.id.girando, R.id.ayuda, R.id.manual, R.id.volver, R.id.cambiar, R.id.salir).filter { visible(it) })
        }
    }

    @Test
    fun unPcConectaTrasLaEspera() {
        abrir()
        anunciar(app, sala)
        assertTrue(hasta { botones().size == 1 })
        // The auto-connect timer runs out between 2400 and 2500 ms of looper time after the PC is
        // found.
        avanzar(2400)
        assertTrue(visible(R.id.panel))
        avanzar(100)
        assertFalse(visible(R.id.panel))
    }

    @Test
    fun variosPcsDejanElegir() {
        val aula = EscritorioFalso("Aula", "127.0.0.3").apply { iniciar() }
        try {
            abrir()
            anunciar(app, sala)
            anunciar(app, aula)
            assertTrue(hasta { botones().size == 2 })
            // With two PCs the wait ends in a choice: nothing is loaded until a button is clicked,
            // and the click saves that PC's name.
            avanzar(3000)
            assertEquals(texto(R.string.elige_pc), titulo())
            assertEquals(setOf("Sala  ·  127.0.0.2", "Aula  ·  127.0.0.3"), botones().map { it.text.toString() }.toSet())
            assertNull(web.lastLoadedUrl)
            botones().single { it.text.startsWith("Aula") }.performClick()
            assertEquals("Aula", preferencias.getString("nombre", null))
            assertFalse(visible(R.id.panel))
        } finally {
            aula.detener()
        }
    }

    @Test
    fun elPcGuardadoConectaEnseguida() {
        preferencias.edit().putString("ip", "127.0.0.9").putString("nombre", "Sala").commit()
        abrir()
        anunciar(app, sala)
        assertTrue(hasta { !visible(R.id.panel) })
    }

    @Test
    fun laIpGuardadaSePruebaAlArrancar() {
        // A saved ip that answers connects on its own, and no discovery is left running.
        preferencias.edit().putString("ip", "127.0.0.2").commit()
        abrir()
        assertTrue(hasta { !visible(R.id.panel) })
        assertFalse(buscando())
    }

    @Test
    fun direccionManual() {
        abrir()
        val direccion = vista<EditText>(R.id.direccion)
        direccion.setText("127.0.0.4")
        direccion.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertTrue(hasta { visible(R.id.error) })
        assertEquals(texto(R.string.no_contesta, "127.0.0.4"), vista<TextView>(R.id.error).text.toString())
        direccion.setText(" http:// ")
        vista<Button>(R.id.conectar).performClick()
        assertTrue(visible(R.id.error))
        // A full URL is cut down to its host before the ping, so this reaches the desktop on
        // 127.0.0.2.
        direccion.setText("http://127.0.0.2:8899/movil/")
        vista<Button>(R.id.conectar).performClick()
        assertTrue(hasta { !visible(R.id.panel) })
    }

    @Test
    fun conectarAbreLaPaginaPorElReenvio() {
        conectarASala()
        assertEquals("http://127.0.0.1:8899/movil/inicio.html", web.lastLoadedUrl)
        assertTrue(URL(web.lastLoadedUrl).readText().contains("Control de Sala"))
        assertEquals(listOf("127.0.0.2", "Sala"), listOf(preferencias.getString("ip", null), preferencias.getString("nombre", null)))
        assertFalse(buscando())
    }

    @Test
    fun vigilarBuscaTrasDosFallosYSigueAlPcConOtraIp() {
        conectarASala()
        sala.detener()
        // The first failed watch round does not search yet; only the second one starts discovery.
        vigilancia()
        assertFalse(buscando())
        vigilancia()
        assertTrue(buscando())
        val nueva = EscritorioFalso("Sala", "127.0.0.3").apply { iniciar() }
        try {
            // The same name comes back on a new address. The app stores the new ip, and the same
            // relay URL serves the page again with no reload.
            anunciar(app, nueva)
            assertTrue(hasta { preferencias.getString("ip", null) == "127.0.0.3" })
            assertTrue(URL(web.lastLoadedUrl).readText().contains("Control de Sala"))
            assertEquals(0, web.reloadInvocations)
            assertFalse(visible(R.id.panel))
        } finally {
            nueva.detener()
        }
    }

    @Test
    fun conexionPerdidaReintentaYRecarga() {
        conectarASala()
        sala.detener()
        // A failed sub-resource is ignored. Only the main page's failure brings up the
        // sin_conexion panel and restarts discovery.
        caida(pedido("http://127.0.0.1:8899/a.png", false))
        assertFalse(visible(R.id.panel))
        caida(pedido("http://127.0.0.1:8899/movil/inicio.html"))
        assertEquals(texto(R.string.sin_conexion), titulo())
        assertTrue(visible(R.id.panel) && buscando())
        // The real sleep lets a retry run. After the desktop is started again a later retry
        // succeeds, and the WebView is reloaded exactly once.
        Thread.sleep(300)
        avanzar(0)
        sala.iniciar()
        assertTrue(hasta(500) { !visible(R.id.panel) })
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun atrasYOpciones() {
        abrir()
        // With no page loaded, back finishes the activity. Resetting the flag lets the test go on
        // with the same instance.
        app.onBackPressed()
        assertTrue(app.isFinishing)
        shadowOf(app).resetIsFinishing()
        anunciar(app, sala)
        assertTrue(hasta(100) { !visible(R.id.panel) })
        // Back walks the WebView history first. Only when it can't go back does it open the
        // options panel.
        web.setCanGoBack(true)
        app.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        app.onBackPressed()
        assertEquals(texto(R.string.conectado_a, "Sala"), titulo())
        assertTrue(visible(R.id.volver) && visible(R.id.cambiar) && visible(R.id.salir) && !visible(R.id.manual))
        vista<Button>(R.id.volver).performClick()
        assertFalse(visible(R.id.panel))
        // Back on the page opens the panel and back on the panel closes it, so two presses leave
        // the page shown and the third opens the panel again for cambiar.
        app.onBackPressed()
        app.onBackPressed()
        assertFalse(visible(R.id.panel))
        app.onBackPressed()
        vista<Button>(R.id.cambiar).performClick()
        assertEquals(texto(R.string.buscando), titulo())
        anunciar(app, sala)
        assertTrue(hasta { botones().size == 1 })
        // After cambiar, even a single PC is not auto-connected: 3000 ms pass and the panel stays
        // until its button is clicked.
        avanzar(3000)
        assertTrue(visible(R.id.panel))
        botones().single().performClick()
        assertFalse(visible(R.id.panel))
        app.onBackPressed()
        vista<Button>(R.id.salir).performClick()
        assertTrue(app.isFinishing)
    }

    @Test
    fun enlaces() {
        abrir()
        val cliente = web.webViewClient
        val vistaWeb = vista<WebView>(R.id.web)
        // Relay URLs stay in the WebView (false). The PC's direct .local address is caught without
        // starting anything, and outside links become an ACTION_VIEW intent.
        assertFalse(cliente.shouldOverrideUrlLoading(vistaWeb, pedido("http://127.0.0.1:8899/movil/otra.html")))
        assertTrue(cliente.shouldOverrideUrlLoading(vistaWeb, pedido("http://sala.local:8899/movil/inicio.html")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(cliente.shouldOverrideUrlLoading(vistaWeb, pedido("https://ejemplo.org/manual.pdf")))
        val visor = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://ejemplo.org/manual.pdf", visor.action to visor.dataString)
        // With checkActivities on, starting an intent that nothing handles fails, so the same link
        // now shows the sin_visor toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(cliente.shouldOverrideUrlLoading(vistaWeb, pedido("https://ejemplo.org/manual.pdf")))
        assertEquals(texto(R.string.sin_visor), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importarArchivos() {
        abrir()
        val llegadas = mutableListOf<List<Uri>?>()
        val selector = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val opciones = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = selector
        }
        val uno = Uri.parse("content://docs/uno.json")
        val dos = Uri.parse("content://docs/dos.json")
        val varios = Intent().apply { clipData = ClipData.newRawUri("", uno).apply { addItem(ClipData.Item(dos)) } }
        // The three rounds are several files through clipData, one file through data, and a
        // cancel, which must hand null to the callback.
        for ((resultado, datos) in listOf(Activity.RESULT_OK to varios, Activity.RESULT_OK to Intent().setData(uno), Activity.RESULT_CANCELED to Intent().setData(dos))) {
            assertTrue(web.webChromeClient.onShowFileChooser(vista(R.id.web), ValueCallback { llegadas += it?.toList() }, opciones))
            assertEquals(selector, shadowOf(app).nextStartedActivityForResult.intent)
            shadowOf(app).receiveResult(selector, resultado, datos)
        }
        assertEquals(listOf(listOf(uno, dos), listOf(uno), null), llegadas)
    }

    private fun guardar(datos: String, nombre: String) {
        // The bridge is registered as RPapp. Its method is called by reflection, as page script
        // would call it, with base64 data, a name and a MIME type.
        val puente = web.getJavascriptInterface("RPapp")
        puente.javaClass.getMethod("guardarArchivo", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(puente, datos, nombre, "application/json")
    }

    @Test
    fun guardarUnaCopiaLaComparte() {
        abrir()
        // Runs of slashes and colons in the name each become one space, so config//sala:1.json is
        // saved as "config sala 1.json" under cache/compartir and shared through the app's own
        // authority in a chooser.
        guardar("eyJhIjoxfQ==", "config//sala:1.json")
        val compartir = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, compartir.action)
        val enviar = compartir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/json", enviar.action to enviar.type)
        assertEquals("com.obdevel.app.archivos", uri.authority)
        assertEquals("{\"a\":1}", File(app.cacheDir, "compartir/config sala 1.json").readText())
    }

    @Test
    fun guardarSinNombreOConDatosMalos() {
        abrir()
        // A name made only of separators and spaces falls back to copia.json.
        guardar("eyJhIjoxfQ==", " :/ ")
        assertTrue(File(app.cacheDir, "compartir/copia.json").exists())
        // Data that can't be decoded shows the sin_visor toast, which is posted, so the looper
        // runs before the check.
        guardar("%%%", "malo.json")
        avanzar(0)
        assertEquals(texto(R.string.sin_visor), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ajusteDeLasPaginasAlEmpezar() {
        abrir()
        // Starting a page must run Reenvio.AJUSTE_PAGINAS.
        web.webViewClient.onPageStarted(vista(R.id.web), "http://127.0.0.1:8899/movil/inicio.html", null)
        assertEquals(Reenvio.AJUSTE_PAGINAS, web.lastEvaluatedJavascript)
    }

    @Test
    fun pausaReanudaYCierra() {
        conectarASala()
        val vistaWeb = web
        // While paused the watch starts no search even after two failed rounds, but after resume
        // the same two rounds do start one.
        control!!.pause()
        sala.detener()
        repeat(2) { vigilancia() }
        assertFalse(buscando())
        control!!.resume()
        repeat(2) { vigilancia() }
        assertTrue(buscando())
        // Full teardown must stop discovery and destroy the WebView.
        control!!.pause().stop().destroy()
        assertFalse(buscando())
        assertTrue(vistaWeb.wasDestroyCalled())
        // The relay's port is free again once the accept thread lets go of it.
        assertTrue(hasta { runCatching { ServerSocket(Reenvio.PUERTO, 50, InetAddress.getByName(Reenvio.LOCAL)).close() }.isSuccess })
    }
}
