package com.obdevel.app

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Un cable del teléfono al escritorio.
 *
 * Escucha en 127.0.0.1 y cada conexión que llega la pasa, en los dos sentidos,
 * a la PC que esté en [destino].
 */
class Reenvio(private val puerto: Int = PUERTO) {

    /// La PC a la que se reenvía; null mientras no hay ninguna.
    @Volatile var destino: InetSocketAddress? = null

    private var servidor: ServerSocket? = null

    /** El puerto de verdad, o el pedido si todavía no está prendido. */
    val puertoLocal get() = servidor?.localPort ?: puerto

    @Synchronized fun iniciar(): Boolean {
        if (servidor != null) return true
        val escucha = try {
            // Bound to loopback only, with a backlog of 50, so other devices on the network can't
            // connect. If the port is taken it returns false and nothing is started.
            ServerSocket(puerto, 50, InetAddress.getByName(LOCAL))
        } catch (e: Exception) {
            return false
        }
        servidor = escucha
        thread(name = "reenvio", isDaemon = true) {
            // detener closes the socket, accept throws, and the loop ends.
            while (!escucha.isClosed) {
                val cliente = try { escucha.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { atender(cliente) }
            }
        }
        return true
    }

    @Synchronized fun detener() {
        try { servidor?.close() } catch (e: Exception) {}
        servidor = null
    }

    /// Pasa una conversación entera, en los dos sentidos, hasta que alguno se
    /// cansa de hablar.
    private fun atender(cliente: Socket) {
        val remoto = Socket()
        try {
            // destino is read once, so a change partway through doesn't affect this connection.
            // With no PC set, the client is closed right away.
            val destino = destino ?: throw IllegalStateException("sin PC")
            remoto.connect(destino, ESPERA_CONEXION_MS)
            // Nagle is turned off so small writes go out right away instead of waiting to be
            // grouped.
            cliente.tcpNoDelay = true
            remoto.tcpNoDelay = true
            val vuelta = thread(isDaemon = true) { copiar(remoto, cliente) }
            // This thread copies client to PC while the other copies PC to client. join waits
            // until both directions are done.
            copiar(cliente, remoto)
            vuelta.join()
        } catch (e: Exception) {
        } finally {
            cerrar(remoto)
            cerrar(cliente)
        }
    }

    private fun copiar(de: Socket, a: Socket) {
        try {
            val entrada = de.getInputStream()
            val salida = a.getOutputStream()
            val pedazo = ByteArray(16384)
            while (true) {
                val leido = entrada.read(pedazo)
                if (leido < 0) break
                salida.write(pedazo, 0, leido)
                salida.flush()
            }
            a.shutdownOutput() // avisa que se acabó, sin matar lo que viene por el otro lado
        } catch (e: Exception) {
            // Closing both sockets makes the other direction's read fail too, so neither copy is
            // left waiting.
            cerrar(de)
            cerrar(a)
        }
    }

    private fun cerrar(socket: Socket) {
        try { socket.close() } catch (e: Exception) {}
    }

    companion object {
        const val LOCAL = "127.0.0.1"
        const val PUERTO = 8899
        /**
         * BASE always uses PUERTO, not puertoLocal, so it points elsewhere when built with another
         * port.
         */
        const val BASE = "http://$LOCAL:$PUERTO"
        private const val ESPERA_CONEXION_MS = 4000

        /**
         * Se corre en cada página, una sola vez. Le hace creer que está abierta
         * como app (navigator.standalone y matchMedia con 'standalone'), y las
         * descargas de blob con nombre las pasa a RPapp.guardarArchivo.
         */
        val AJUSTE_PAGINAS = """
            (function () {
                if (window.__rpApp) return;
                window.__rpApp = true;
                try { Object.defineProperty(navigator, 'standalone', { value: true, configurable: true }); } catch (e) {}
                var original = window.matchMedia.bind(window);
                window.matchMedia = function (consulta) {
                    if (String(consulta).indexOf('standalone') < 0) return original(consulta);
                    return { matches: true, media: consulta, onchange: null,
                        addEventListener: function () {}, removeEventListener: function () {},
                        addListener: function () {}, removeListener: function () {},
                        dispatchEvent: function () { return false; } };
                };
                var clic = HTMLAnchorElement.prototype.click;
                HTMLAnchorElement.prototype.click = function () {
                    if (!this.download || this.href.indexOf('blob:') !== 0 || !window.RPapp) return clic.call(this);
                    var nombre = this.download;
                    fetch(this.href).then(function (r) { return r.blob(); }).then(function (datos) {
                        var lector = new FileReader();
                        lector.onload = function () {
                            RPapp.guardarArchivo(String(lector.result).split(',')[1] || '', nombre, datos.type || 'application/octet-stream');
                        };
                        lector.readAsDataURL(datos);
                    });
                };
            })();
        """.trimIndent()
    }
}
