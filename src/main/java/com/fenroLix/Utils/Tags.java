/*
 * Gathers the app's shared constants in one place: a settings file name, absolute web addresses,
 * relative endpoint paths, string status codes, integer message codes and string keys. Three web
 * addresses are built once, during class initialization, by passing a default host to server() and
 * appending a path. A host given through the system property therefore only takes effect if it is
 * set before Tags is first loaded. The other absolute addresses and all relative paths are fixed
 * literals and ignore that property.
 */
package com.fenroLix.Utils;

public class Tags {

    /**
     * Holds a bare file name with no directory, so where it resolves depends on the code that
     * opens it.
     */
    public static final String SETTINGS_D = "settings.dat";

    /**
     * Not routed through server(), so the system property leaves this base address unchanged.
     */
    public static final String URL_SERV = "https://api.service.example";

    public static final String URL_VIEWSERVICE = server("https://web.service.example") + "/web/solicitud_realizada/";

    public static final String URL_TERMS = server("https://web.service.example") + "/web/terms_and_conditions";

    public static final String URL_PASSWORD_RECOVERY = server("https://web.service.example") + "/web/password_recovery";

    /**
     * The server address to use in place of the one given: the system property fenrolix.server
     * (e.g. http://127.0.0.1:8080, a server on this machine) when it is set, else the given one.
     */
    public static String server(String address) {
        // Reads the property on every call, but the fields above call it only once, when the class
        // is initialized. Setting the property later affects calls made afterwards, not those
        // fields.
        return System.getProperty("fenrolix.server", address);
    }

    /**
     * Relative paths, each starting with a slash and carrying no host of their own, so they have
     * to be joined to a base address before use.
     */
    public static final String URL_NearestTaxis = "/taxis/nearest";

    public static final String URL_Servicios = "/servicios/nuevo";

    public static final String URL_Confirmar = "/servicios/confirmar_usuario";

    public static final String URL_Cancelar = "/servicios/cancelar_usuario";

    public static final String URL_Reasig = "/servicios/reasignar_taxi";

    public static final String URL_Estado = "/servicios/estado_cliente";

    public static final String URL_CancelarServicio = "/clientes/cancelar_usuario";

    public static final String URL_Posicion = "/servicios/calcular_distancia_y_tiempo_usuario";

    public static final String URL_Login = "/servicios/login";

    public static final String URL_CreaFav = "/direccionesfavoritas/crear";

    public static final String URL_ListFav = "/direccionesfavoritas/listado";

    public static final String URL_EliFav = "/direccionesfavoritas/eliminar";

    /**
     * A complete address, fixed regardless of the system property.
     */
    public static final String URL_UPDATE = "https://api.service.example/updates/cliente_android/app.txt";

    public static final String URL_VDir = "/direcciones/buscar";

    public static final String URL_Call_to_Taxi = "/servicios/call_to_taxi";

    public static final String URL_ServiceInProcess = "/clientes/service_in_process";

    public static final String URL_PaymentMethods = "/payments/methods_available";

    public static final String URL_FBLoginOrCreate = "/clientes/login_or_create_with_facebook";

    public static final String URL_ConfiguracionCliente = "/clientes/configuration";

    public static final String URL_GetFare = "/fares/get_fare";

    public static final String URL_ProgresoServicio = "/clientes/service_in_process";

    public static final String URL_EstadoCliente = "/servicios/customer_status";

    public static final String URL_ConfirmarCliente = "/clientes/confirm";

    public static final String URL_BuscarServicios = "/clientes/scheduled_services";

    public static final String URL_UpdateProfile = "/clientes/update_profile";

    public static final String URL_SignUp = "/clientes/signup";

    public static final String URL_SearchAddress = "/direcciones/search";

    public static final String URL_BuscarGPS = "/direcciones/buscar_gps";

    public static final String URL_ListAgrupaciones = "/agrupations/search";

    public static final String URL_AgrupationInfo = "/agrupations/info";

    public static final String URL_FinalizedServices = "/servicios/lasts";

    public static final String SEARCH_POLICY_DIRECT_SELECTION = "direct_taxi_selection";

    /**
     * Status codes are Strings and compared as text, so leading zeros matter: "006" and "6" are
     * different values, as are "010" and "10".
     */
    public static final String VIAJECURSO = "7";

    public static final String LOGIN_CORRECTO = "010";

    public static final String LOGIN_INCORRECTO = "105";

    public static final String CONFIRMADO = "6";

    public static final String ESPERANDOPASAJERO = "10";

    public static final String ESPERANDOCONFIRMACION = "12";

    public static final String PASAJEROAUSENTE = "11";

    public static final String ATENDIDO = "3";

    public static final String FINALIZADO = "8";


    public static final int TAXI_CONFIRMADO = 2;

    public static final int NO_TAXIS = 1;

    public static final String ENPROCESO = "2";

    public static final String CANCELADO = "4";

    /**
     * SINTAXIS and SIN_TAXIS hold 9 in two different types. "9".equals(9) is false, so pick the
     * constant whose type matches the value being compared.
     */
    public static final String SINTAXIS = "9";
    public static final int SIN_TAXIS = 9;

    public static final String ERROR = "5";

    public static final String PENDIENTE = "1";

    public static final String SERVICIO_EXISTENTE_EN_PROCESO = "107";

    public static final String PETICION_ESTADO_COMPLETADA = "006";

    public static final String PETICION_VALIDACION_DIRECCIONES_COMPLETADA = "007";

    public static final String PETICION_DIRECCIONES_FAVORITAS_COMPLETADAS = "008";

    public static final String SERVICIO_CONFIRMADO = "009";

    public static final String SOLICITUD_ADMITIDA = "004";

    public static final String SOLICITUD_NO_ADMITIDA = "104";

    public static final String DATOS_DE_ENTRADA_INCORRECTOS = "102";

    public static final String FAVORITO_EXISTENTE = "106";

    public static final String ERROR_NO_ESPECIFICADO = "111";

    /**
     * Integer codes here are not all distinct: 8, 9 and 12 each belong to two constants (for
     * example FIN_SERVICIO and GPS_PROVIDER_OUT_OF_SERVICE are both 8). Two such constants cannot
     * be case labels in one switch, and a received number alone cannot tell them apart.
     */
    public static final int CONEXION_CORRECTA = 0;

    public static final int CONEXION_ERROR = -1;

    public static final int SERVER_ERROR = -2;

    public static final int TAXI_PUERTA = 3;

    public static final int T_CANCELADO = 4;

    public static final int POSICION = 5;

    public static final int GPS_DATOS = 6;

    public static final int GPS_PROVIDER_DISABLED = 7;

    public static final int GPS_PROVIDER_OUT_OF_SERVICE = 8;

    public static final int GPS_SENAL_INSUFICIENTE = 9;

    public static final int GPS_TIEMPO_EXPIRADO = 10;

    public static final int ABSENT_PASSENGER = 11;

    public static final int ABOARD = 12;

    public static final int FIN_SERVICIO = 8;

    //activityforresult
    public static final int RESULT_FINISH = 12;

    /**
     * Each key's value is its own name in lower case, which keeps the keys distinct from one
     * another.
     */
    public static final String KEY_ADDRESS = "key_address";

    public static final String KEY_PIN = "key_pin";

    public static final String KEY_PHONE = "key_phone";

    public static final String KEY_TAKE_PICTURE_METHOD = "key_take_picture_method";

    public static final String KEY_TAKE_PREVIEW = "key_take_preview";

    public static final String KEY_TAKE_PICTURE = "key_take_picture";

}
