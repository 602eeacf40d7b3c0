/*
 * Tests the PC finder against Robolectric's shadow NsdManager. Services built with servicio are
 * fed to the discovery listener registered for "_http._tcp.", and every PC BuscarPc reports is
 * collected in hallados through its callback. The tests expect resolution only for names starting
 * "Proyecto RP", one service at a time. The ping parsing and address cleanup helpers are called
 * directly, and a real local HTTP server answers where a network reply is needed.
 */
package com.obdevel.app

import android.content.Context
import android.net.nsd.NsdManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuscarPcTest {

    private val contexto: Context = RuntimeEnvironment.getApplication()
    private val nsd = shadowOf(contexto.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val hallados = mutableListOf<Pc>()
    /**
     * The callback appends each report, so a PC reported twice would make the exact list
     * comparison in the first test fail.
     */
    private val buscador = BuscarPc(contexto) { hallados += it }

    @Test
    fun encuentraElPcQueContesta() {
        val sala = EscritorioFalso("Sala", "127.0.0.2").apply { iniciar() }
        try {
            buscador.iniciar()
            anunciar(contexto, sala)
            // Discovery and the ping reply arrive asynchronously, so hasta pumps the main looper
            // until a PC appears before the list is compared.
            assertTrue(hasta { hallados.isNotEmpty() })
            assertEquals(listOf(Pc("Sala", "127.0.0.2", 8899)), hallados)
        } finally {
            buscador.detener()
            sala.detener()
        }
    }

    @Test
    fun otrosServiciosNoYDeAUno() {
        buscador.iniciar()
        // single() requires that iniciar registered exactly one discovery listener.
        val oyente = nsd.getDiscoveryListeners("_http._tcp.")!!.single()
        val impresora = servicio("Impresora")
        val a = servicio("Proyecto RP A")
        val b = servicio("Proyecto RP B")
        listOf(impresora, a, b).forEach { oyente.onServiceFound(it) }
        // The printer gets no resolve at all, and B waits because A's resolve is still pending.
        assertTrue(nsd.getResolveListeners(impresora).isNullOrEmpty())
        assertTrue(nsd.getResolveListeners(b).isNullOrEmpty())
        // When A's resolve fails, the queue must move on to B.
        nsd.getResolveListeners(a)!!.single().onResolveFailed(a, NsdManager.FAILURE_INTERNAL_ERROR)
        assertEquals(1, nsd.getResolveListeners(b)!!.size)
        buscador.detener()
        assertTrue(nsd.getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
    }

    @Test
    fun pingQueNoEsLaApp() {
        // A reply naming another app, or one that is not JSON, gives null. An empty nombre falls
        // back to the IP as the name.
        assertNull(leerPing("""{"app":"otra","nombre":"Sala"}""", "127.0.0.5", 8899))
        assertNull(leerPing("<html>", "127.0.0.5", 8899))
        assertEquals(Pc("127.0.0.5", "127.0.0.5", 8899), leerPing("""{"app":"obdevel","nombre":""}""", "127.0.0.5", 8899))
        // Port 0 picks a free port. The reply has a valid body but status 202, so the null below
        // shows the status alone is enough to reject it.
        val otro = HttpServer.create(InetSocketAddress("127.0.0.5", 0), 0).apply {
            createContext("/ping") {
                val datos = """{"app":"obdevel","nombre":"Sala"}""".toByteArray()
                it.sendResponseHeaders(202, datos.size.toLong())
                it.responseBody.use { cuerpo -> cuerpo.write(datos) }
            }
            start()
        }
        try {
            assertNull(preguntarPc("127.0.0.5", otro.address.port))
        } finally {
            otro.stop(0)
        }
        assertNull(preguntarPc("127.0.0.6"))
    }

    @Test
    fun limpiaLaDireccion() {
        // Spaces, scheme, port and path are all stripped, leaving only the host.
        assertEquals("sala.local", limpiarDireccion("  https://sala.local:8899/movil/inicio.html "))
        assertEquals("127.0.0.2", limpiarDireccion("http://127.0.0.2/"))
    }
}
