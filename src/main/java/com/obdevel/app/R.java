package com.obdevel.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int ayuda = 2131034151;
        public static int cambiar = 2131034153;
        public static int conectar = 2131034155;
        public static int direccion = 2131034157;
        public static int encontrados = 2131034159;
        public static int error = 2131034160;
        public static int girando = 2131034162;
        public static int manual = 2131034170;
        public static int panel = 2131034175;
        public static int raiz = 2131034176;
        public static int salir = 2131034179;
        public static int titulo = 2131034197;
        public static int volver = 2131034199;
        public static int web = 2131034200;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int ayuda_buscar = 2131296258;
        public static int buscando = 2131296259;
        public static int cambiar = 2131296267;
        public static int compartir_copia = 2131296268;
        public static int conectado_a = 2131296269;
        public static int conectar = 2131296270;
        public static int ejemplo_direccion = 2131296271;
        public static int elige_pc = 2131296272;
        public static int escribir_direccion = 2131296273;
        public static int no_contesta = 2131296274;
        public static int puerto_ocupado = 2131296275;
        public static int salir = 2131296276;
        public static int sin_conexion = 2131296277;
        public static int sin_visor = 2131296278;
        public static int volver = 2131296280;
    }

    public static final class style {
        private style() {}
        public static int Tema = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int archivos = 2131492864;
    }
}
