// Stand-in for the projector's desktop program on the PC, an outside server that can't be had here.
// It answers GET /ping as that program does and serves a small control page at /movil/inicio.html,
// on the address and port it is given; detener and iniciar again play a drop.
package com.obdevel.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class EscritorioFalso(val nombre: String, val ip: String, val puerto: Int = Reenvio.PUERTO) {

    private var servidor: HttpServer? = null

    fun iniciar() {
        servidor = HttpServer.create(InetSocketAddress(ip, puerto), 0).apply {
            createContext("/ping") { responder(it, "application/json", """{"app":"obdevel","nombre":"$nombre"}""") }
            createContext("/movil/inicio.html") {
                responder(it, "text/html", "<html><body><h1>Control de $nombre</h1></body></html>")
            }
            start()
        }
    }

    fun detener() {
        servidor?.stop(0)
        servidor = null
    }

    private fun responder(pedido: HttpExchange, tipo: String, texto: String) {
        val datos = texto.toByteArray()
        pedido.responseHeaders.set("Content-Type", "$tipo; charset=utf-8")
        pedido.sendResponseHeaders(200, datos.size.toLong())
        pedido.responseBody.use { it.write(datos) }
    }
}
