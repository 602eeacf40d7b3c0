package com.obdevel.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.net.InetSocketAddress

import kotlin.concurrent.thread

/**
 * Pantalla de control en la tablet: a pantalla entera, busca el PC y abre su página a través del reenvío local.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var panel: View
    private lateinit var titulo: TextView
    private lateinit var girando: ProgressBar
    private lateinit var ayuda: TextView
    private lateinit var encontrados: LinearLayout
    private lateinit var manual: View
    private lateinit var error: TextView
    private lateinit var direccion: EditText
    private lateinit var volver: Button
    private lateinit var cambiar: Button
    private lateinit var salir: Button

    private lateinit var buscador: BuscarPc
    private val reenvio = Reenvio()
    private val principal = Handler(Looper.getMainLooper())
    private val preferencias by lazy { getSharedPreferences("rp", MODE_PRIVATE) }

    private var actual: Pc? = null          // a qué PC estamos conectados
    private var paginaAbierta = false       // si ya hemos cargado la página alguna vez
    private var buscando = false            // si estamos buscando, para no saltar con otra cosa
    private var hayQueRecargar = false      // si volvemos de una caída, no quedarse en la página muerta
    private var eligeSolo = true            // cuando aparecen los PCs: conectar directo o dejar elegir
    private var archivosPedidos: ValueCallback<Array<Uri>>? = null
    private val hallados = linkedMapOf<String, Pc>()   // los PCs del panel, por su IP

    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        setContentView(R.layout.activity_main)

        // la pantalla no se apaga
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pantallaCompleta()

        web = findViewById(R.id.web)
        panel = findViewById(R.id.panel)
        titulo = findViewById(R.id.titulo)
        girando = findViewById(R.id.girando)
        ayuda = findViewById(R.id.ayuda)
        encontrados = findViewById(R.id.encontrados)
        manual = findViewById(R.id.manual)
        error = findViewById(R.id.error)
        direccion = findViewById(R.id.direccion)
        volver = findViewById(R.id.volver)
        cambiar = findViewById(R.id.cambiar)
        salir = findViewById(R.id.salir)

        buscador = BuscarPc(this) { alEncontrar(it) }

        prepararWeb()

        findViewById<Button>(R.id.conectar).setOnClickListener { probarManual() }
        direccion.setOnEditorActionListener { _, accion, _ ->
            if (accion == EditorInfo.IME_ACTION_GO) { probarManual(); true } else false
        }
        volver.setOnClickListener { mostrarControl() }
        cambiar.setOnClickListener { empezarBusqueda(soloSiHayUno = false) }
        salir.setOnClickListener { finishAndRemoveTask() }

        // el reenvío local; si no arranca, el puerto está ocupado y solo queda salir
        if (!reenvio.iniciar()) {
            titulo.setText(R.string.puerto_ocupado)
            girando.visibility = View.GONE
            ayuda.visibility = View.GONE
            manual.visibility = View.GONE
            salir.visibility = View.VISIBLE
            return
        }

        probarGuardadoYBuscar()
    }

    override fun onResume() {
        super.onResume()
        pantallaCompleta()
        web.onResume()
        // Removed first so repeated resumes never run two watch loops.
        principal.removeCallbacks(vigilar)
        principal.postDelayed(vigilar, VIGILANCIA_MS)
    }

    override fun onPause() {
        principal.removeCallbacks(vigilar)
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops every pending post, including delayed retries and results still queued by
        // background threads.
        principal.removeCallbacksAndMessages(null)
        buscador.detener()
        reenvio.detener()
        web.destroy()
        super.onDestroy()
    }

    // al volver de otra app, las barras del sistema vuelven a salir solas
    override fun onWindowFocusChanged(tieneFoco: Boolean) {
        super.onWindowFocusChanged(tieneFoco)
        // Re-hides the bars whenever focus returns.
        if (tieneFoco) pantallaCompleta()
    }

    @Suppress("DEPRECATION")
    @Deprecated("Activity sin AndroidX: no hay otro camino, y no hace falta añadir dependencias por esto")
    override fun onBackPressed() {
        // con el panel a la vista y la página ya abierta, atrás vuelve a la pantalla de control
        if (panel.visibility == View.VISIBLE && paginaAbierta && actual != null) {
            mostrarControl()
        } else if (panel.visibility == View.VISIBLE) {
            // estamos en el panel y no hay página a donde volver: el botón atrás sí sale de verdad
            finishAndRemoveTask()
        } else if (web.canGoBack()) {
            web.goBack()
        } else {
            mostrarOpciones()
        }
    }

    // los recortes de la pantalla y el teclado no deben comerse el panel y el boton
    private fun pantallaCompleta() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val control = WindowCompat.getInsetsController(window, window.decorView)
        control.hide(WindowInsetsCompat.Type.systemBars())
        control.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Pads for the keyboard and the cutout only, since system bars are hidden. The insets are
        // returned unconsumed. Calling this again replaces the listener.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.raiz)) { vista, margenes ->
            val espacio = margenes.getInsets(
                WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout()
            )
            vista.setPadding(espacio.left, espacio.top, espacio.right, espacio.bottom)
            margenes
        }
    }

    private fun prepararWeb() {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Appends to the existing agent instead of replacing it.
        web.settings.userAgentString = web.settings.userAgentString + " RPapp/1.0"
        web.overScrollMode = View.OVER_SCROLL_NEVER
        // Exposed as window.RPapp to every page loaded in this WebView.
        web.addJavascriptInterface(Puente(), "RPapp")

        val precarga = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (precarga) {
            WebViewCompat.addDocumentStartJavaScript(
                web, Reenvio.AJUSTE_PAGINAS, setOf(Reenvio.BASE)
            )
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(vista: WebView, url: String?, icono: Bitmap?) {
                // sin soporte de precarga, el ajuste entra al empezar la página
                if (!precarga) vista.evaluateJavascript(Reenvio.AJUSTE_PAGINAS, null)
            }

            override fun shouldOverrideUrlLoading(vista: WebView, pedido: WebResourceRequest): Boolean {
                val adonde = pedido.url
                if (adonde.host == Reenvio.LOCAL) return false
                if (adonde.port == Reenvio.PUERTO) return true
                // lo de fuera se abre en el visor del tablet, no aquí
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, adonde))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, R.string.sin_visor, Toast.LENGTH_SHORT).show()
                }
                return true
            }

            override fun onReceivedError(vista: WebView, pedido: WebResourceRequest, fallo: WebResourceError) {
                // si cae la página principal, no nos quedamos parados: buscamos el PC otra vez
                if (pedido.isForMainFrame) conexionPerdida()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                vista: WebView,
                respuesta: ValueCallback<Array<Uri>>,
                opciones: FileChooserParams
            ): Boolean {
                // importar config: el selector de archivos del tablet
                archivosPedidos?.onReceiveValue(null)
                archivosPedidos = respuesta
                return try {
                    startActivityForResult(opciones.createIntent(), PEDIR_ARCHIVOS)
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returning false means the WebView handles the request itself, so the stored
                    // callback must not be kept or called later.
                    archivosPedidos = null
                    false
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Activity sin AndroidX: no hay otro camino, y no hace falta añadir dependencias por esto")
    override fun onActivityResult(pedido: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(pedido, resultado, datos)
        if (pedido != PEDIR_ARCHIVOS) return
        // Any result other than RESULT_OK yields null, which the WebView treats as a cancelled
        // pick.
        val uris = if (resultado == Activity.RESULT_OK) urisDe(datos) else null
        archivosPedidos?.onReceiveValue(uris)
        // Cleared after delivery so a later chooser never answers a callback that was already
        // used.
        archivosPedidos = null
    }

    private fun urisDe(datos: Intent?): Array<Uri>? {
        // With multiple selection the URIs come in clipData. That takes precedence over the single
        // data URI.
        datos?.clipData?.let { lista ->
            return Array(lista.itemCount) { lista.getItemAt(it).uri }
        }
        return datos?.data?.let { arrayOf(it) }
    }

    /**
     * Prueba el PC guardado y a la vez deja la búsqueda en marcha por si ahora tiene otra IP.
     */
    private fun probarGuardadoYBuscar() {
        val ultima = preferencias.getString(CLAVE_IP, null)
        empezarBusqueda(soloSiHayUno = true)
        if (ultima == null) return
        thread(isDaemon = true) {
            val pc = preguntarPc(ultima) ?: return@thread
            principal.post {
                // Dropped if the search already ended, for example through a manual or listed
                // connection.
                if (buscando) conectar(pc)
            }
        }
    }

    private fun empezarBusqueda(soloSiHayUno: Boolean) {
        eligeSolo = soloSiHayUno
        buscando = true
        hallados.clear()
        encontrados.removeAllViews()
        error.visibility = View.GONE
        // After a drop the title reports the lost connection instead of a plain search.
        titulo.setText(if (hayQueRecargar) R.string.sin_conexion else R.string.buscando)
        girando.visibility = View.VISIBLE
        ayuda.visibility = View.VISIBLE
        manual.visibility = View.VISIBLE
        volver.visibility = View.GONE
        cambiar.visibility = View.GONE
        salir.visibility = View.GONE
        panel.visibility = View.VISIBLE
        // Stopped before starting so a repeated search restarts rather than stacking.
        buscador.detener()
        buscador.iniciar()
    }

    fun alEncontrar(pc: Pc) {
        // con la página a la vista, solo nos interesa si cambia la IP del PC conectado
        if (panel.visibility != View.VISIBLE) {
            // With the page showing, a find with the connected PC's name only re-points the
            // forwarder. The page is not reloaded.
            if (pc.nombre == actual?.nombre) usar(pc) // volvió con otra IP: al reenvío
            return
        }
        // en el panel: uno nuevo que aparece
        if (hallados.put(pc.ip, pc) != null) return // ya estaba, y la fila también
        // el PC de siempre: en cuanto lo vemos, conectamos
        if (eligeSolo && pc.nombre == preferencias.getString(CLAVE_NOMBRE, null)) {
            conectar(pc)
            return
        }
        if (eligeSolo) {
            // uno solo: esperamos un poco a más y, si no salen, directo
            principal.postDelayed({
                if (buscando && hallados.size == 1) {
                    hallados.values.firstOrNull()?.let { conectar(it) }
                }
            }, ESPERA_OTROS_MS)
        }
        // y si no quedamos con esto de momento (otro PC, o dos), dejamos elegir
        titulo.setText(R.string.elige_pc)
        encontrados.addView(Button(this).apply {
            text = "${pc.nombre}  ·  ${pc.ip}"
            setOnClickListener { conectar(pc) }
        })
    }

    private fun probarManual() {
        val ip = limpiarDireccion(direccion.text.toString())
        // Input that cleans to nothing is ignored.
        if (ip.isEmpty()) return
        error.visibility = View.GONE
        thread(isDaemon = true) {
            val pc = preguntarPc(ip)
            principal.post {
                if (pc != null) conectar(pc)
                else {
                    error.text = getString(R.string.no_contesta, ip)
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun usar(pc: Pc) {
        actual = pc
        reenvio.destino = InetSocketAddress(pc.ip, pc.puerto)
        preferencias.edit().putString(CLAVE_IP, pc.ip).putString(CLAVE_NOMBRE, pc.nombre).apply()
    }

    private fun conectar(pc: Pc) {
        // si es la misma IP de antes, la página abierta sigue valiendo
        val mismoPc = actual?.ip == pc.ip
        usar(pc)
        buscando = false
        buscador.detener()
        fallosSeguidos = 0
        // The first connection loads the page. Later ones reload it only after a drop or when the
        // IP changed; otherwise the forwarder alone is re-pointed.
        if (!paginaAbierta) {
            web.loadUrl("${Reenvio.BASE}/movil/inicio.html")
        } else if (hayQueRecargar || !mismoPc) {
            // tras una caída o con otro PC, la página se recarga
            web.reload()
        }
        paginaAbierta = true
        hayQueRecargar = false
        mostrarControl()
    }

    private fun mostrarControl() {
        web.visibility = View.VISIBLE
        panel.visibility = View.GONE
    }

    private fun mostrarOpciones() {
        // Shows an empty name when nothing is connected.
        titulo.text = getString(R.string.conectado_a, actual?.nombre ?: "")
        girando.visibility = View.GONE
        ayuda.visibility = View.GONE
        encontrados.removeAllViews()
        manual.visibility = View.GONE
        volver.visibility = View.VISIBLE
        cambiar.visibility = View.VISIBLE
        salir.visibility = View.VISIBLE
        panel.visibility = View.VISIBLE
    }

    /** La página de control supone que el servidor sigue vivo; si no, se entra al panel a buscar. */
    fun conexionPerdida() {
        // Every failed main-frame load lands here. The guard keeps one search from restarting
        // another.
        if (buscando) return // ya estamos en ello
        hayQueRecargar = true
        empezarBusqueda(soloSiHayUno = true) // una caída se recupera sola, no pedimos elegir otra vez
        probarDeNuevo()
    }

    private fun probarDeNuevo() {
        // With no PC ever connected there is nothing to retry directly, and only the search runs.
        val pc = actual ?: return
        thread(isDaemon = true) {
            val vivo = preguntarPc(pc.ip, pc.puerto)
            principal.post {
                // Stops the retry loop once anything else has connected. Otherwise it retries
                // every 3000 ms.
                if (!buscando) return@post
                if (vivo != null) conectar(vivo)
                else principal.postDelayed({ probarDeNuevo() }, REINTENTO_MS)
            }
        }
    }

    private var fallosSeguidos = 0

    /**
     * Comprueba cada poco que el PC conectado sigue ahí; tras dos fallos seguidos vuelve a buscarlo.
     */
    private val vigilar = object : Runnable {
        override fun run() {
            val pc = actual
            // Skips the check while searching or while the panel is showing, but always
            // reschedules itself every 10000 ms.
            if (pc != null && !buscando && panel.visibility != View.VISIBLE) {
                thread(isDaemon = true) {
                    val vivo = preguntarPc(pc.ip, pc.puerto) != null
                    principal.post {
                        // Updated on the main thread only; conectar resets it to 0.
                        fallosSeguidos = if (vivo) 0 else fallosSeguidos + 1
                        when {
                            vivo -> buscador.detener() // volvió: nada que buscar
                            // The search runs with the page still visible. Its finds then only
                            // re-point the forwarder when the name matches the connected PC.
                            fallosSeguidos >= 2 -> buscador.iniciar() // dos fallos seguidos, no uno perdido: a buscarlo
                        }
                    }
                }
            }
            principal.postDelayed(this, VIGILANCIA_MS)
        }
    }

    /** Puente JS→Java: la página de control llama aquí para guardar y compartir archivos. */
    private inner class Puente {
        /**
         * Called on a WebView background thread, so UI work such as the toast is posted to the
         * main thread.
         */
        @JavascriptInterface
        fun guardarArchivo(base64: String, nombre: String, tipo: String) {
            try {
                val carpeta = File(cacheDir, "compartir").apply { mkdirs() }
                // Each run of path separators or reserved characters becomes one space:
                // "a/b:c.json" becomes "a b c.json". An empty result falls back to "copia.json".
                val limpio = nombre.replace(Regex("[\\\\/:*?\"<>|]+"), " ").trim()
                val fichero = File(carpeta, limpio.ifEmpty { "copia.json" })
                // Invalid Base64 throws and ends in the catch below, showing the toast.
                fichero.writeBytes(Base64.decode(base64, Base64.DEFAULT))

                // The authority must match the FileProvider declared for packageName plus
                // ".archivos".
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.archivos", fichero)
                val enviar = Intent(Intent.ACTION_SEND)
                    .setType(tipo)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(enviar, getString(R.string.compartir_copia)))
            } catch (e: Exception) {
                principal.post {
                    Toast.makeText(this@MainActivity, R.string.sin_visor, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private companion object {
        const val CLAVE_IP = "ip"
        const val CLAVE_NOMBRE = "nombre"
        const val ESPERA_OTROS_MS = 2500L
        const val PEDIR_ARCHIVOS = 1
        const val REINTENTO_MS = 3000L
        const val VIGILANCIA_MS = 10000L
    }
}
