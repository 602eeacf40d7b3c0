package com.obdevel.app

/** Un aparato de la red que anunció que sabe mostrarse en el proyector. */
data class Pc(val nombre: String, val ip: String, val puerto: Int = Reenvio.PUERTO)
