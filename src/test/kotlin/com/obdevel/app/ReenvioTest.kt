package com.obdevel.app

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ReenvioTest {

    /**
     * Port 0 lets the system choose, and puertoLocal reads the choice back, so these tests stay
     * off Reenvio.PUERTO.
     */
    private val reenvio = Reenvio(0).apply { iniciar() }

    @After fun detener() = reenvio.detener()

    private fun cliente() = Socket(Reenvio.LOCAL, reenvio.puertoLocal).apply { soTimeout = 5000 }

    @Test
    fun copiaLosDosSentidosConMedioCierre() {
        val pc = ServerSocket(0, 50, InetAddress.getByName("127.0.0.3"))
        reenvio.destino = InetSocketAddress(pc.inetAddress, pc.localPort)
        var recibido = ""
        val lado = thread {
            pc.accept().use {
                // The PC reads until the tablet half-closes, then still answers.
                recibido = it.getInputStream().readBytes().decodeToString()
                it.getOutputStream().write("respuesta".toByteArray())
            }
        }
        cliente().use {
            it.getOutputStream().write("pedido".toByteArray())
            // The half-close must be passed on, or the server's readBytes would never end and no
            // answer would come back.
            it.shutdownOutput()
            assertEquals("respuesta", it.getInputStream().readBytes().decodeToString())
        }
        lado.join(5000)
        pc.close()
        assertEquals("pedido", recibido)
    }

    @Test
    fun sinPcCierraYPuertoOcupado() {
        // A read of -1 shows the relay closed the connection at once because there was no destino.
        cliente().use { assertEquals(-1, it.getInputStream().read()) }
        // iniciar reports false instead of throwing when the port is already bound.
        assertFalse(Reenvio(reenvio.puertoLocal).iniciar())
    }
}
