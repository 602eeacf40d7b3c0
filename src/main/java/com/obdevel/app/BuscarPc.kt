package com.obdevel.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Encuentra las PC que anuncia la app sin que la persona escriba nada.
 *
 * mDNS dice quiénes hay en la red, con su nombre y su puerto. Después se
 * resuelve cada una y se le pregunta si es la app. Recién ahí se la muestra a
 * la persona.
 *
 * Se resuelve de a una, así que el resto espera su turno en una cola.
 */
class BuscarPc(contexto: Context, private val alEncontrar: (Pc) -> Unit) {

    private val nsd = contexto.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Not reference counted, so the single release in detener undoes any number of acquires,
     * including one left held after a failed start.
     */
    private val candado = (contexto.applicationContext.getSystemService(Context.WIFI_SERVICE)
        as WifiManager).createMulticastLock("rp-buscar").apply { setReferenceCounted(false) }
    private val principal = Handler(Looper.getMainLooper())
    private val pendientes = ArrayDeque<NsdServiceInfo>()
    private var resolviendo = false
    private var escucha: NsdManager.DiscoveryListener? = null

    fun iniciar() {
        // A second call while discovery is running does nothing.
        if (escucha != null) return
        candado.acquire()
        val oyente = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(servicio: NsdServiceInfo) {
                // Entre todo lo que hay en la red, no son asunto nuestro los que
                // anuncian otras cosas.
                if (!servicio.serviceName.startsWith(PREFIJO)) return
                synchronized(pendientes) { pendientes.addLast(servicio) }
                siguiente()
            }
            override fun onDiscoveryStarted(tipo: String) {}
            override fun onDiscoveryStopped(tipo: String) {}
            override fun onServiceLost(servicio: NsdServiceInfo) {}
            // Clearing escucha lets iniciar start again. The multicast lock stays held until
            // detener.
            override fun onStartDiscoveryFailed(tipo: String, codigo: Int) { escucha = null }
            override fun onStopDiscoveryFailed(tipo: String, codigo: Int) {}
        }
        escucha = oyente
        try {
            nsd.discoverServices(TIPO, NsdManager.PROTOCOL_DNS_SD, oyente)
        } catch (e: Exception) {
            escucha = null
        }
    }

    fun detener() {
        escucha?.let {
            try { nsd.stopServiceDiscovery(it) } catch (e: Exception) {}
        }
        escucha = null
        synchronized(pendientes) { pendientes.clear() }
        if (candado.isHeld) candado.release()
    }

    private fun siguiente() {
        val servicio: NsdServiceInfo
        synchronized(pendientes) {
            // The busy flag and the queue share one lock, so two callbacks arriving together never
            // start two resolves at once.
            if (resolviendo) return
            servicio = pendientes.removeFirstOrNull() ?: return
            resolviendo = true
        }
        nsd.resolveService(servicio, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, codigo: Int) = terminado()
            override fun onServiceResolved(info: NsdServiceInfo) {
                // Only IPv4 counts. An IPv6 or missing host gives null and the service is skipped.
                val ip = (info.host as? Inet4Address)?.hostAddress
                val puerto = info.port
                // The next resolve is released before asking this PC, so a slow /ping doesn't hold
                // up the queue.
                terminado()
                if (ip == null) return
                thread(isDaemon = true) {
                    val pc = preguntarPc(ip, puerto) ?: return@thread
                    // Runs on the main thread. A result that arrives after detener is dropped.
                    principal.post { if (escucha != null) alEncontrar(pc) }
                }
            }
        })
    }

    private fun terminado() {
        synchronized(pendientes) { resolviendo = false }
        siguiente()
    }

    private companion object {
        const val TIPO = "_http._tcp."
        const val PREFIJO = "Proyecto RP"
    }
}

/// Le pregunta a un aparato si es el escritorio del proyector, antes de
/// mostrárselo a la persona.
fun preguntarPc(ip: String, puerto: Int = Reenvio.PUERTO): Pc? {
    val conexion = try {
        (URL("http://$ip:$puerto/ping").openConnection() as HttpURLConnection).apply {
            connectTimeout = 2500
            readTimeout = 2500
        }
    } catch (e: Exception) { return null }
    return try {
        // Any status other than 200 means it isn't the app. The finally still disconnects.
        if (conexion.responseCode != 200) return null
        leerPing(conexion.inputStream.bufferedReader().use { it.readText() }, ip, puerto)
    } catch (e: Exception) { null } finally {
        conexion.disconnect()
    }
}

/// Lee la respuesta de /ping. Acá cae cualquier cosa que no sea el escritorio
/// del proyector.
fun leerPing(texto: String, ip: String, puerto: Int): Pc? = try {
    val datos = JSONObject(texto)
    if (datos.optString("app") != "obdevel") null
    else Pc(datos.optString("nombre").ifEmpty { ip }, ip, puerto)
} catch (e: Exception) { null }

/// Lo que la persona pega suele traer adornos de más: el http://, una barra al
/// final, el puerto. Acá se dejan solo el nombre o la IP.
fun limpiarDireccion(texto: String): String = texto.trim()
    .removePrefix("http://")
    .removePrefix("https://")
    .substringBefore('/')
    .substringBefore(':')
