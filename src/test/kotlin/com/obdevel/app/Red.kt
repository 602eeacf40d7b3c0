package com.obdevel.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The network's part of mDNS: the PC is found as "Proyecto RP <nombre>" and resolved to its address. */
fun anunciar(contexto: Context, pc: EscritorioFalso) {
    val nombre = "Proyecto RP ${pc.nombre}"
    val nsd = shadowOf(contexto.getSystemService(Context.NSD_SERVICE) as NsdManager)
    val servicio = servicio(nombre)
    nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(servicio)
    nsd.getResolveListeners(servicio)?.lastOrNull()?.onServiceResolved(NsdServiceInfo().apply {
        serviceName = nombre
        host = InetAddress.getByName(pc.ip)
        port = pc.puerto
    })
}

/** An mDNS service of the type the app looks for, as found before it is resolved. */
fun servicio(nombre: String) = NsdServiceInfo().apply { serviceName = nombre; serviceType = "_http._tcp." }

/** Runs the main looper, moving its clock by paso each round, until condicion holds (false after about 5 s). */
fun hasta(paso: Long = 0, condicion: () -> Boolean): Boolean {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(paso))
        if (condicion()) return true
        Thread.sleep(20)
    }
    return false
}
