// The replacement for the app's backend (a stand-in written from the app's own calls, not the real
// service): a small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 only. It
// answers every path the app calls (see protocol.md in the shared catalogue) from the state it keeps
// in memory (StubState), serves the web pages the app opens and the images whose URLs it hands out,
// and stands in for the driver and the dispatch: move() (or GET /driver/move) takes a service
// through its states. The app reaches it through the system property fenrolix.server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import stubs.server.StubState.Address;
import stubs.server.StubState.Client;
import stubs.server.StubState.Favorite;
import stubs.server.StubState.Service;
import stubs.server.StubState.Taxi;

public class StubServer {

    /** The picture served for every image URL it gives out (a 16x16 PNG), unless a client uploaded one. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mP4elSCJMQwqmFUw/DVAACZ5tIQX5AOHgAAAABJRU5ErkJggg==");

    private static final String AGRUPATION = "69d37f52";

    // {key, English, Spanish}
    private static final String[][] EXTRAS = {
        {"pet", "Pet friendly", "Admite mascotas"},
        {"wifi", "Wifi", "Wifi"},
        {"baby_seat", "Baby seat", "Silla de beb\u00e9"},
        {"wheelchair", "Wheelchair access", "Acceso para silla de ruedas"}};
    private static final String[][] LANGS = {
        {"idioma_cualquiera", "Any", "Cualquiera"},
        {"idioma_ingles", "English", "Ingl\u00e9s"},
        {"idioma_frances", "French", "Franc\u00e9s"},
        {"idioma_aleman", "German", "Alem\u00e1n"},
        {"idioma_italiano", "Italian", "Italiano"},
        {"idioma_ruso", "Russian", "Ruso"},
        {"idioma_portugues", "Portuguese", "Portugu\u00e9s"}};
    private static final String[][] REASONS = {
        {"too_long", "Waiting too long", "Espera demasiado larga"},
        {"changed_plans", "Change of plans", "Cambio de planes"},
        {"wrong_address", "Wrong address", "Direcci\u00f3n equivocada"},
        {"other_transport", "Found another way to go", "Otro medio de transporte"}};
    private static final String[][] ZONES = {
        {"1", "Centro", "Centro"},
        {"2", "Airport", "Aeropuerto"}};
    private static final String[][] METHODS = {
        {"1", "Card", "Tarjeta", "card"},
        {"2", "PayPal", "PayPal", "paypal"}};
    private static final String[][] COUNTRIES = {
        {"1", "Spain"}, {"2", "Mexico"}, {"3", "Argentina"}, {"4", "United Kingdom"}, {"5", "France"}};
    private static final String[][] TIMEZONES = {
        {"Madrid", "(GMT+01:00) Madrid"}, {"Paris", "(GMT+01:00) Paris"}, {"London", "(GMT+00:00) London"},
        {"UTC", "(GMT+00:00) UTC"}, {"Buenos Aires", "(GMT-03:00) Buenos Aires"},
        {"Mexico City", "(GMT-06:00) Mexico City"}};
    // state code -> {English, Spanish}
    private static final Map<Integer, String[]> STATES = new HashMap<Integer, String[]>();

    static {
        STATES.put(1, new String[] {"Pending", "Pendiente"});
        STATES.put(2, new String[] {"Searching for a taxi", "Buscando taxi"});
        STATES.put(3, new String[] {"Attended", "Atendido"});
        STATES.put(4, new String[] {"Cancelled", "Cancelado"});
        STATES.put(5, new String[] {"Error", "Error"});
        STATES.put(6, new String[] {"Confirmed", "Confirmado"});
        STATES.put(7, new String[] {"On board", "Viaje en curso"});
        STATES.put(8, new String[] {"Finished", "Finalizado"});
        STATES.put(9, new String[] {"No taxis available", "Sin taxis disponibles"});
        STATES.put(10, new String[] {"Taxi at the door", "Taxi en la puerta"});
        STATES.put(11, new String[] {"Passenger absent", "Pasajero ausente"});
        STATES.put(12, new String[] {"Awaiting confirmation", "Esperando confirmaci\u00f3n"});
        STATES.put(13, new String[] {"Scheduled", "Programado"});
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final StubState state = new StubState();

    private StubServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    // ==== API for tests and for starting it by hand ====

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        final StubServer server = new StubServer(http, pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.handle(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        log("listening on " + server.url() + " (run the app with -Dfenrolix.server=" + server.url() + ")");
        log("driver stand-in: " + server.url() + "/driver/move?servicio_id=ID&estado=STATE[&reason=TEXT]");
    }

    /** "http://127.0.0.1:PORT", the value for the system property fenrolix.server. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds an activated private client who can log in with this phone and password. */
    public void addClient(String telefono, String password, String nombre) {
        addClient(telefono, password, nombre, false);
    }

    /** Adds an activated client who can log in with this phone and password; empresa: a company client. */
    public void addClient(String telefono, String password, String nombre, boolean empresa) {
        synchronized (state) {
            Client c = state.newClient(telefono, password, nombre);
            c.empresa = empresa;
            c.activated = true;
        }
    }

    /** The activation code sent (by the SMS stand-in, the log) at sign-up to this phone, or null. */
    public String activationCode(String telefono) {
        synchronized (state) {
            Client c = state.client(telefono);
            return c == null ? null : c.activationCode;
        }
    }

    /** Books an immediate service for the client at a pickup point, as /servicios/nuevo does; its id. */
    public int book(String telefono, String direccion, double latitud, double longitud) {
        synchronized (state) {
            Service s = new Service();
            s.id = state.nextServiceId++;
            s.client = state.client(telefono);
            if (s.client == null) throw new IllegalArgumentException("no client " + telefono);
            s.nombre = direccion;
            s.lat = latitud;
            s.lng = longitud;
            s.start = new Date();
            s.estado = 2;
            state.services.put(s.id, s);
            return s.id;
        }
    }

    /** The id of the client's newest service, or -1. */
    public int lastService(String telefono) {
        synchronized (state) {
            int id = -1;
            for (Service s : state.services.values()) {
                if (s.client.telefono.equals(telefono)) id = s.id;
            }
            return id;
        }
    }

    /** The service's state (codigo_estado; 13 = scheduled), or -1 for no such service. */
    public int estado(int servicioId) {
        synchronized (state) {
            Service s = state.services.get(servicioId);
            return s == null ? -1 : s.estado;
        }
    }

    /** How many times the client asked (call_to_taxi) to be put through to the service's taxi. */
    public int callsToTaxi(int servicioId) {
        synchronized (state) {
            Service s = state.services.get(servicioId);
            return s == null ? 0 : s.calls;
        }
    }

    /** The driver languages the service asks for (the idioma_... keys the booking sent as 1). */
    public List<String> idiomas(int servicioId) {
        synchronized (state) {
            Service s = state.services.get(servicioId);
            return s == null ? new ArrayList<String>() : new ArrayList<String>(s.idiomas);
        }
    }

    /**
     * The driver and dispatch stand-in: moves the service to a state (2 searching, 6 assigned, 10 at
     * the door, 11 passenger absent, 7 on board, 8 finished, 9 no taxi, 4 cancelled by the driver...).
     * Moving to 3/6/10/11/7 assigns the nearest free taxi (the one the client picked, if free); the
     * state after it frees it. IllegalStateException when no taxi is free.
     */
    public void move(int servicioId, int estado) {
        move(servicioId, estado, null);
    }

    /** As move(servicioId, estado); reason: the driver's reason when he cancels (estado 4). */
    public void move(int servicioId, int estado, String reason) {
        synchronized (state) {
            Service s = state.services.get(servicioId);
            if (s == null) throw new IllegalArgumentException("no service " + servicioId);
            state.move(s, estado, reason);
        }
    }

    // ==== HTTP ====

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                get(ex, path);
            } else if (path.equals("/clientes/update_profile")) {
                updateProfile(ex);
            } else {
                String body = decode(readAll(ex.getRequestBody()));
                wellFormed(body);
                String reply;
                synchronized (state) {
                    reply = post(path, body);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "Not found\n");
                } else {
                    send(ex, 200, "text/xml; charset=UTF-8", reply);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (path.equals("/direcciones/search")) {
                // the app crashes on any error status here: an empty list instead
                send(ex, 200, "text/xml; charset=UTF-8", new Xml().el("codigo", "007").end());
            } else {
                send(ex, 500, "text/plain; charset=UTF-8", "Server error\n");
            }
        } finally {
            ex.close();
        }
    }

    private String post(String path, String xml) {
        switch (path) {
            case "/servicios/login": return login(xml);
            case "/clientes/login_or_create_with_facebook": return facebook(xml);
            case "/clientes/signup": return signup(xml);
            case "/clientes/confirm": return confirm(xml);
            case "/clientes/configuration": return configuration(xml);
            case "/clientes/service_in_process": return serviceInProcess(xml);
            case "/direcciones/buscar_gps": return buscarGps(xml);
            case "/direcciones/search": return search(xml);
            case "/direccionesfavoritas/listado": return favorites(xml);
            case "/taxis/nearest": return nearestTaxis(xml);
            case "/agrupations/info": return agrupation(xml);
            case "/fares/get_fare": return fare(xml);
            case "/servicios/nuevo": return newService(xml);
            case "/servicios/estado_cliente": return serviceState(xml);
            case "/servicios/confirmar_usuario": return confirmTaxi(xml);
            case "/servicios/cancelar_usuario": return cancel(xml);
            case "/servicios/call_to_taxi": return callToTaxi(xml);
            case "/servicios/lasts": return lasts(xml);
            case "/clientes/scheduled_services": return scheduled(xml);
            case "/payments/methods_available": return paymentMethods(xml);
            default: return null;
        }
    }

    private void get(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        if (path.equals("/clientes/signup")) {
            Xml r = new Xml().el("codigo", "004");
            countries(r);
            send(ex, 200, "text/xml; charset=UTF-8", r.end());
        } else if (path.startsWith("/img/avatar/")) {
            Client c;
            synchronized (state) {
                c = state.clientById(parseInt(path.substring("/img/avatar/".length()), -1));
            }
            if (c != null && c.photo != null) {
                send(ex, 200, c.photoType, c.photo);
            } else {
                send(ex, 200, "image/png", PNG);
            }
        } else if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", PNG);
        } else if (path.startsWith("/web/solicitud_realizada/")) {
            String page;
            synchronized (state) {
                page = servicePage(path.substring("/web/solicitud_realizada/".length()));
            }
            send(ex, page == null ? 404 : 200, "text/html; charset=UTF-8",
                    page == null ? html("Service", "<p>There is no such service.</p>") : page);
        } else if (path.equals("/web/terms_and_conditions")) {
            send(ex, 200, "text/html; charset=UTF-8", html("Terms and conditions",
                    "<p>Rides are booked with the taxi company of the agrupation, which carries them out.</p>"
                    + "<p>The fare shown before booking is an estimate; the taximeter sets the amount.</p>"
                    + "<p>Your phone number is passed to the driver of each ride for that ride only.</p>"));
        } else if (path.equals("/web/password_recovery")) {
            send(ex, 200, "text/html; charset=UTF-8", passwordRecovery(q.get("telefono")));
        } else if (path.startsWith("/payments/pay/")) {
            send(ex, 200, "text/html; charset=UTF-8", payPage(path.substring("/payments/pay/".length()), q));
        } else if (path.equals("/driver/move")) {
            try {
                move(parseInt(q.get("servicio_id"), -1), parseInt(q.get("estado"), -1), q.get("reason"));
                send(ex, 200, "text/plain; charset=UTF-8", "service " + q.get("servicio_id") + " -> " + q.get("estado") + "\n");
            } catch (IllegalArgumentException | IllegalStateException e) {
                send(ex, 409, "text/plain; charset=UTF-8", e.getMessage() + "\n");
            }
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", "Not found\n");
        }
    }

    // ==== clients ====

    private String login(String xml) {
        Client c = state.login(tag(xml, "usuario"), tag(xml, "contrasena"));
        if (c == null) return fail("105", "Wrong phone number or password");
        return new Xml().el("codigo", "004").el("descripcion", "OK").el("nombre", c.nombre)
                .el("es_empresa", c.empresa).el("avatar", avatarUrl(c)).end();
    }

    private String signup(String xml) {
        String telefono = tag(xml, "telefono"), password = tag(xml, "contrasena"), nombre = tag(xml, "nombre");
        String email = tag(xml, "email");
        if (telefono.isEmpty() || password.isEmpty() || nombre.isEmpty() || email.isEmpty()) {
            return fail("111", "Please fill in every field");
        }
        if (!password.equals(tag(xml, "contrasena_confirmation"))) return fail("111", "The passwords do not match");
        Client c = state.client(telefono);
        if (c != null && c.activated) return fail("111", "This phone number is already registered");
        if (c == null) c = state.newClient(telefono, password, nombre);
        c.password = password;
        c.nombre = nombre;
        c.email = email;
        c.empresa = "true".equalsIgnoreCase(tag(xml, "es_empresa"));
        c.paisId = opt(tag(xml, "pais_id"));
        c.timeZone = opt(tag(xml, "time_zone"));
        c.activationCode = state.randomCode("0123456789", 6);
        log("SMS to " + telefono + ": your activation code is " + c.activationCode);
        return new Xml().el("codigo", "004").el("descripcion", "An activation code has been sent to your phone")
                .el("es_empresa", c.empresa).end();
    }

    private String confirm(String xml) {
        Client c = state.client(tag(xml, "telefono"));
        if (c == null || c.activationCode == null || !c.activationCode.equals(tag(xml, "codigo_activacion"))) {
            return fail("102", "Wrong activation code");
        }
        c.activated = true;
        return new Xml().el("codigo", "004").el("descripcion", "Account activated").end();
    }

    private String facebook(String xml) {
        String uid = opt(tag(xml, "fb_uid"));
        if (uid.isEmpty()) return fail("111", "No Facebook account given");
        for (Client c : state.clients) {
            if (uid.equals(c.fbUid)) return facebookOk(c);
        }
        if (!xml.contains("<telephone>")) {
            Xml r = new Xml().el("codigo", "105").el("descripcion", "Your phone number and country are needed");
            countries(r);
            return r.end();
        }
        String telefono = tag(xml, "telephone"), country = opt(tag(xml, "country"));
        if (telefono.isEmpty() || country.isEmpty()) return fail("111", "Please give your phone number and country");
        Client c = state.client(telefono);
        if (c != null && c.activated) return fail("111", "This phone number is already registered");
        if (c == null) c = state.newClient(telefono, "", "");
        c.password = state.randomCode("abcdefghijkmnpqrstuvwxyz23456789", 8);
        c.nombre = tag(xml, "name");
        c.email = tag(xml, "email");
        c.paisId = country;
        c.timeZone = opt(tag(xml, "time_zone"));
        c.fbUid = uid;
        c.activated = true;
        return facebookOk(c);
    }

    private String facebookOk(Client c) {
        return new Xml().el("codigo", "004").el("telephone", c.telefono).el("generated_password", c.password)
                .el("nombre", c.nombre).el("es_empresa", c.empresa).end();
    }

    private void countries(Xml r) {
        r.open("countries");
        for (String[] c : COUNTRIES) r.open("country").el("id", c[0]).el("name", c[1]).close("country");
        r.close("countries").open("timezones");
        for (String[] t : TIMEZONES) r.open("timezone").el("id", t[0]).el("name", t[1]).close("timezone");
        r.close("timezones");
    }

    /** Multipart name and photo from Preferences; the photo is then served at the avatar URL. */
    private void updateProfile(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        String reply;
        synchronized (state) {
            Client c = state.login(text(parts.get("telefono")), text(parts.get("contrasena")));
            if (c == null) {
                send(ex, 401, "text/xml; charset=UTF-8", fail("105", "Wrong phone number or password"));
                return;
            }
            String nombre = text(parts.get("record[nombre]"));
            if (!nombre.isEmpty()) c.nombre = nombre;
            Part photo = parts.get("record[avatar]");
            if (photo != null && photo.data.length > 0) {
                c.photo = photo.data;
                c.photoType = photo.type != null ? photo.type : "image/jpeg";
                c.photoVersion++;
            }
            reply = new Xml().el("codigo", "004").el("nombre", c.nombre).el("avatar", avatarUrl(c)).end();
        }
        send(ex, 200, "text/xml; charset=UTF-8", reply);
    }

    private String avatarUrl(Client c) {
        return url() + "/img/avatar/" + c.id + "?v=" + c.photoVersion;
    }

    private String configuration(String xml) {
        if (auth(xml) == null) return fail("105", "Wrong phone number or password");
        int l = lang(xml);
        Xml r = new Xml().el("codigo", "004").open("extras");
        for (String[] e : EXTRAS) r.open("extra").el("spec_key", e[0]).el("spec_description", e[l]).close("extra");
        r.close("extras").open("languages");
        for (String[] e : LANGS) r.open("lang").el("lang_key", e[0]).el("lang_description", e[l]).close("lang");
        r.close("languages").open("cancellation_reasons");
        for (String[] e : REASONS) {
            r.open("cancellation_reason").el("cancellation_key", e[0]).el("cancellation_description", e[l])
                    .close("cancellation_reason");
        }
        return r.close("cancellation_reasons").end();
    }

    // ==== places ====

    private String buscarGps(String xml) {
        if (auth(xml) == null) return fail("105", "Wrong phone number or password");
        String pos = block(xml, "posicion");
        double lat, lng;
        try {
            lat = Double.parseDouble(tag(pos, "latitud"));
            lng = Double.parseDouble(tag(pos, "longitud"));
        } catch (NumberFormatException e) {
            return fail("102", "No position given");
        }
        List<Address> list = state.nearestAddresses(lat, lng, 5);
        Xml r = new Xml().el("codigo", "007");
        if (!list.isEmpty()) r.el("search_policy", "direct_taxi_selection");
        return addresses(r, list).end();
    }

    private String search(String xml) {
        return addresses(new Xml().el("codigo", "007"), state.search(tag(xml, "direccion"))).end();
    }

    private Xml addresses(Xml r, List<Address> list) {
        if (list.isEmpty()) return r;
        r.open("direcciones");
        for (Address a : list) {
            r.open("direccion").el("nombre", a.street.calle + " " + a.numero + ", " + a.street.localidad)
                    .el("alias", a.street.calle + " " + a.numero).el("calle", a.street.calle).el("numero", a.numero)
                    .el("localidad", a.street.localidad).el("pais", a.street.pais).el("latitud", coord(a.lat))
                    .el("longitud", coord(a.lng)).el("location_id", a.street.locationId).close("direccion");
        }
        return r.close("direcciones");
    }

    private String favorites(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        Xml r = new Xml().el("codigo", "008");
        if (c.favorites.isEmpty()) return r.end();
        r.open("favoritos");
        for (Favorite f : c.favorites) {
            r.open("favorito").el("alias", f.alias).el("nombre", f.nombre).el("numero", f.numero).el("piso", f.piso)
                    .el("latitud", f.latitud).el("longitud", f.longitud).el("datos_extra", f.datosExtra).close("favorito");
        }
        return r.close("favoritos").end();
    }

    private String nearestTaxis(String xml) {
        if (auth(xml) == null) return fail("105", "Wrong phone number or password");
        double lat, lng;
        try {
            lat = Double.parseDouble(tag(xml, "latitude"));
            lng = Double.parseDouble(tag(xml, "longitude"));
        } catch (NumberFormatException e) {
            return fail("102", "No position given");
        }
        List<Taxi> list = state.nearestTaxis(lat, lng, 5);
        Xml r = new Xml().el("codigo", "004");
        if (list.isEmpty()) return r.end();
        r.open("taxis");
        for (Taxi t : list) {
            double d = StubState.distance(lat, lng, t.lat, t.lng);
            r.open("taxi").el("name", t.nombre).el("license", t.licencia).el("rating", t.rating)
                    .el("permalink", t.permalink).el("latitude", coord(t.lat)).el("longitude", coord(t.lng))
                    .el("distance", metres(d)).el("time", minutes(d)).el("extra_options_description", t.extras)
                    .el("avatar", taxiAvatar(t)).close("taxi");
        }
        return r.close("taxis").end();
    }

    private String agrupation(String xml) {
        if (state.login(tag(xml, "usuario"), tag(xml, "contrasena")) == null) {
            return fail("105", "Wrong phone number or password");
        }
        if (!AGRUPATION.equals(tag(xml, "agrupation"))) return fail("104", "Unknown agrupation");
        Xml r = new Xml().el("codigo", "007").open("agrupacion").el("id", "232").el("nombre", "Radio Taxi")
                .el("logo", url() + "/img/logo.png").el("show_extra_passengers", "1")
                .el("show_special_languages", "1").open("extra_options");
        for (String[] e : EXTRAS) r.open("extra_option").el("name", e[0]).el("show", "1").close("extra_option");
        r.close("extra_options").open("zona_exclusiones");
        for (String[] z : ZONES) r.open("zona_exclusion").el("zone_name", z[1]).el("zone_id", z[0]).close("zona_exclusion");
        return r.close("zona_exclusiones").close("agrupacion").end();
    }

    private String fare(String xml) {
        if (auth(xml) == null) return fail("105", "Wrong phone number or password");
        String o = block(xml, "origin"), d = block(xml, "destination");
        double metres;
        try {
            metres = StubState.roadDistance(Double.parseDouble(tag(o, "latitude")), Double.parseDouble(tag(o, "longitude")),
                    Double.parseDouble(tag(d, "latitude")), Double.parseDouble(tag(d, "longitude")));
        } catch (NumberFormatException e) {
            return fail("104", "No fare without origin and destination");
        }
        double fare = StubState.fare(metres);
        return new Xml().el("codigo", "004").el("distance", metres(metres)).el("time", minutes(metres))
                .open("fare").el("type", "estimated").el("estimate", money(fare)).el("lowEstimate", money(fare * 0.9))
                .el("highEstimate", money(fare * 1.1)).el("currency", "EUR").close("fare").end();
    }

    // ==== services ====

    private String newService(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        String dir = block(xml, "direccion");
        Service s = new Service();
        try {
            s.lat = Double.parseDouble(tag(dir, "latitud"));
            s.lng = Double.parseDouble(tag(dir, "longitud"));
        } catch (NumberFormatException e) {
            return fail("102", "The pickup address has no position");
        }
        String fecha = opt(tag(xml, "fecha_servicio_diferido"));
        if (fecha.isEmpty()) {
            if (state.inProcess(c) != null) return fail("107", "You already have a service in process");
            s.start = new Date();
            s.estado = 2;
        } else {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                f.setLenient(false);
                s.start = f.parse(fecha);
            } catch (ParseException e) {
                return fail("102", "Wrong date for the service");
            }
            s.estado = 13;
        }
        s.id = state.nextServiceId++;
        s.client = c;
        s.nombre = tag(dir, "nombre");
        s.numero = opt(tag(dir, "numero"));
        s.piso = opt(tag(dir, "piso"));
        s.datosExtra = opt(tag(dir, "datos_extra"));
        s.passengers = parseInt(tag(xml, "passengers"), 1);
        Matcher m = Pattern.compile("<([A-Za-z_][\\w.-]*)>([^<]*)</\\1>").matcher(block(xml, "caracteristicas"));
        while (m.find()) {
            if (m.group(2).trim().equals("true")) s.extras.add(m.group(1));
        }
        m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(block(xml, "idiomas"));
        while (m.find()) {
            if (m.group(2).trim().equals("1")) s.idiomas.add(m.group(1));
        }
        String viajero = block(xml, "viajero");
        s.pasajero = tag(viajero, "nombre");
        s.pasajeroTelefono = tag(viajero, "telefono_aviso");
        s.destAddress = opt(tag(xml, "destination_address"));
        String dest = block(xml, "destination");
        try {
            double lat = Double.parseDouble(tag(dest, "destination_latitude"));
            double lng = Double.parseDouble(tag(dest, "destination_longitude"));
            s.destLat = lat;
            s.destLng = lng;
        } catch (NumberFormatException e) {
            // no destination given
        }
        s.zona = tag(xml, "zona_exclusion_id");
        s.preferredTaxi = tag(xml, "preferred_taxi_permalink");
        s.hoursCount = tag(xml, "hours_count");
        String alias = tag(block(xml, "favorite"), "alias");
        if (!alias.isEmpty()) {
            Favorite f = null;
            for (Favorite g : c.favorites) {
                if (g.alias.equals(alias)) f = g;
            }
            if (f == null) {
                f = new Favorite();
                c.favorites.add(f);
            }
            f.alias = alias;
            f.nombre = s.nombre;
            f.numero = s.numero;
            f.piso = s.piso;
            f.latitud = tag(dir, "latitud");
            f.longitud = tag(dir, "longitud");
            f.datosExtra = s.datosExtra;
        }
        state.services.put(s.id, s);
        Xml r = new Xml().el("codigo", "004").el("servicio_id", s.id);
        if (s.estado == 13) return r.el("estado", "13").end();
        return r.el("codigo_estado", s.estado).el("estado", STATES.get(s.estado)[1])
                .el("banner", url() + "/img/banner.png").end();
    }

    private String serviceState(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        Service s = state.service(c, tag(block(xml, "servicio"), "id"));
        if (s == null) return fail("104", "No such service");
        int l = lang(xml);
        Xml r = new Xml().el("codigo", "006").el("codigo_estado", s.estado).el("estado", STATES.get(s.estado)[l - 1]);
        if (s.taxi != null) taxi(r, s);
        if (s.estado == 4) r.el("taxidriver_cancellation_reason", s.driverReason);
        return r.end();
    }

    private String serviceInProcess(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        Service s = state.inProcess(c);
        if (s == null) return fail("104", "No service in process");
        Xml r = new Xml().el("codigo", "004").el("servicio_id", s.id).el("codigo_estado", s.estado)
                .el("estado", STATES.get(s.estado)[1]).el("banner", url() + "/img/banner.png");
        if (s.taxi != null) taxi(r, s);
        return r.end();
    }

    private String confirmTaxi(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        Service s = state.service(c, tag(block(xml, "servicio"), "id"));
        if (s == null || s.taxi == null || s.taxi.service != s) return fail("104", "No taxi assigned");
        return taxi(new Xml().el("codigo", "009"), s).end();
    }

    private Xml taxi(Xml r, Service s) {
        double d = state.taxiDistance(s);
        return r.el("licencia", s.taxi.licencia).el("telefono", s.taxi.telefono).el("modelo", s.taxi.modelo)
                .el("nombre", s.taxi.nombre).el("avatar", taxiAvatar(s.taxi)).el("distancia", metres(d))
                .el("tiempo", minutes(d)).el("use_ivr_to_call_taxi", s.taxi.ivr);
    }

    private String cancel(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        String serv = block(xml, "servicio");
        Service s = state.service(c, tag(serv, "id"));
        if (s == null) return fail("104", "No such service");
        int before = s.estado;
        if (before == 7 || (before != 13 && !StubState.inProcess(before))) {
            return fail("104", "This service can no longer be cancelled");
        }
        state.move(s, 4, null);
        if (serv.contains("<reason>")) s.customerReason = tag(serv, "reason");
        return new Xml().el("codigo", "004").el("descripcion", "Service cancelled").end();
    }

    private String callToTaxi(String xml) {
        Client c = auth(xml);
        if (c == null) return fail("105", "Wrong phone number or password");
        Service s = state.service(c, tag(block(xml, "servicio"), "id"));
        if (s == null || s.taxi == null || s.taxi.service != s) return fail("104", "No taxi to call");
        s.calls++;
        log("call: putting " + c.telefono + " through to taxi " + s.taxi.licencia + " (" + s.taxi.telefono + ")");
        return new Xml().el("codigo", "004").end();
    }

    private String lasts(String xml) {
        Xml r = new Xml("servicios", true);
        Client c = auth(xml);
        if (c == null) return r.end();
        int l = lang(xml);
        List<Service> list = new ArrayList<Service>();
        for (Service s : state.services.values()) {
            if (s.client == c && StubState.finished(s.estado)) list.add(s);
        }
        Collections.sort(list, new Comparator<Service>() {
            public int compare(Service a, Service b) {
                return a.endedAt != b.endedAt ? Long.compare(b.endedAt, a.endedAt) : b.id - a.id;
            }
        });
        int offset = Math.max(0, parseInt(tag(xml, "offset"), 0));
        int limit = Math.max(0, parseInt(tag(xml, "limit"), 10));
        for (Service s : list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()))) {
            Taxi t = s.taxi;
            r.open("servicio").el("servicio_id", s.id).el("codigo_estado", s.estado).el("estado", STATES.get(s.estado)[l - 1])
                    .el("calle", s.nombre).el("latitud", coord(s.lat)).el("longitud", coord(s.lng))
                    .el("fecha", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(s.start))
                    .el("hora", new SimpleDateFormat("HH:mm", Locale.US).format(s.start))
                    .el("total_amount_without_tip", money(StubState.amount(s))).el("tip", "0.00").el("currency", "EUR")
                    .el("locale", l == 1 ? "en" : "es").el("usual_taxi_driver_name", t == null ? "" : t.nombre)
                    .el("licencia", t == null ? "" : t.licencia).el("telefono", t == null ? "" : t.telefono)
                    .el("modelo", t == null ? "" : t.modelo).el("avatar", t == null ? "" : taxiAvatar(t))
                    .el("agrupation_logo", url() + "/img/logo.png").el("rate", "0")
                    .el("can_be_paid", s.estado == 8).el("hours_count", s.hoursCount)
                    .el("hours_price", s.hoursCount.isEmpty() || s.estado != 8 ? "" : money(StubState.amount(s)))
                    .el("customer_cancellation_reason", describe(REASONS, s.customerReason, l))
                    .el("taxidriver_cancellation_reason", s.driverReason).close("servicio");
        }
        return r.end();
    }

    private String scheduled(String xml) {
        Xml r = new Xml("servicios", true);
        Client c = auth(xml);
        if (c == null) return r.end();
        int l = lang(xml);
        List<Service> list = new ArrayList<Service>();
        for (Service s : state.services.values()) {
            if (s.client == c && s.estado == 13) list.add(s);
        }
        Collections.sort(list, new Comparator<Service>() {
            public int compare(Service a, Service b) {
                return a.start.compareTo(b.start);
            }
        });
        for (Service s : list) {
            StringBuilder features = new StringBuilder();
            for (String e : s.extras) features.append(features.length() > 0 ? ", " : "").append(describe(EXTRAS, e, l));
            r.open("servicio").el("servicio_id", s.id).el("codigo_estado", s.estado).el("estado", STATES.get(13)[l - 1])
                    .el("calle", s.nombre).el("numero", s.numero).el("piso", s.piso)
                    .el("fecha", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(s.start))
                    .el("hora", new SimpleDateFormat("HH:mm", Locale.US).format(s.start)).el("avatar", "")
                    .el("passengers", s.passengers).el("caracteristicas", features).el("datos_extra", s.datosExtra)
                    .close("servicio");
        }
        return r.end();
    }

    private String paymentMethods(String xml) {
        Xml r = new Xml("methods", true);
        Client c = auth(xml);
        Service s = c == null ? null : state.service(c, tag(xml, "servicio_id"));
        if (s == null || s.estado != 8) return r.end();
        int l = lang(xml);
        for (String[] m : METHODS) {
            r.open("method").el("id", m[0]).el("name", m[l]).el("url", url() + "/payments/pay/" + m[0])
                    .el("class_name", m[3]).close("method");
        }
        return r.end();
    }

    // ==== web pages ====

    private String servicePage(String id) {
        Service s = state.services.get(parseInt(id, -1));
        if (s == null) return null;
        StringBuilder b = new StringBuilder("<p>State: " + esc(STATES.get(s.estado)[0]) + "</p>");
        b.append("<p>Pickup: ").append(esc(s.nombre)).append("</p>");
        if (!s.destAddress.isEmpty()) b.append("<p>Destination: ").append(esc(s.destAddress)).append("</p>");
        if (s.taxi != null) {
            double[] p = state.taxiPosition(s);
            b.append("<p>Taxi ").append(esc(s.taxi.licencia)).append(", ").append(esc(s.taxi.modelo))
                    .append(", driver ").append(esc(s.taxi.nombre)).append("</p><p>Taxi at ").append(coord(p[0]))
                    .append(", ").append(coord(p[1]));
            if (s.estado == 3 || s.estado == 6) {
                double d = state.taxiDistance(s);
                b.append(": ").append(metres(d)).append(" away, ").append(minutes(d));
            }
            b.append("</p>");
        }
        return html("Service " + s.id, b.toString()).replace("<head>", "<head><meta http-equiv=\"refresh\" content=\"5\">");
    }

    private String passwordRecovery(String telefono) {
        String form = "<form method=\"get\"><p>Phone number: <input name=\"telefono\" type=\"tel\">"
                + " <input type=\"submit\" value=\"Send\"></p></form>";
        if (telefono == null) {
            return html("Password recovery", "<p>Give the phone number of your account; the password will be sent to it.</p>" + form);
        }
        synchronized (state) {
            Client c = state.client(telefono.trim());
            if (c != null && c.activated) log("SMS to " + c.telefono + ": your password is " + c.password);
        }
        return html("Password recovery", "<p>If " + esc(telefono) + " is the phone number of an account, its password has been sent to it.</p>");
    }

    /** The billing stand-in: no payment is ever taken, the service stays unpaid (and payable). */
    private String payPage(String method, Map<String, String> q) {
        return html("Payment", "<p id=\"unpaid\">Not paid: payments are not available (method " + esc(method)
                + ", service " + esc(String.valueOf(q.get("servicio_id"))) + "). The service remains unpaid.</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>\n";
    }

    // ==== request reading ====

    private Client auth(String xml) {
        String login = block(xml, "login");
        return state.login(tag(login, "telefono"), tag(login, "pin"));
    }

    /** The body as the app's DataOutputStream.writeUTF framed it (2-byte length first); else as UTF-8. */
    static String decode(byte[] b) throws IOException {
        if (b.length >= 2 && (((b[0] & 0xff) << 8) | (b[1] & 0xff)) == b.length - 2) {
            return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
        }
        return new String(b, "UTF-8");
    }

    /** A body that is not well-formed XML is refused (500), as an XML parser refuses it. */
    static void wellFormed(String xml) throws Exception {
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        b.parse(new InputSource(new StringReader(xml)));
    }

    /** The trimmed text of the first element of that name, its entities read as an XML parser reads them; "" when there is none. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);").matcher(block(xml, name));
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            int c = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : e.startsWith("#") ? Integer.parseInt(e.substring(1))
                    : "&<>\"'".charAt(java.util.Arrays.asList("amp", "lt", "gt", "quot", "apos").indexOf(e));
            m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        return m.appendTail(b).toString();
    }

    /** The inside of a container element (login, servicio, direccion...) as sent, to read its children from. */
    static String block(String xml, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + ">(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL)
                .matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The app sends a Java null as the text "null". */
    static String opt(String v) {
        return v.equals("null") ? "" : v;
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** 1 English, 2 Spanish: from the request's locale, Spanish when it has none. */
    static int lang(String xml) {
        String l = tag(xml, "locale");
        return l.isEmpty() || l.startsWith("es") ? 2 : 1;
    }

    static String describe(String[][] table, String key, int l) {
        for (String[] e : table) {
            if (e[0].equalsIgnoreCase(key)) return e[l];
        }
        return key;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static class Part {
        String type;
        byte[] data;
    }

    static String text(Part p) throws IOException {
        return p == null ? "" : new String(p.data, "UTF-8").trim();
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<String, Part>();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        byte[] body = readAll(ex.getRequestBody());
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, "ISO-8859-1");
            int end = next - 2 >= headersEnd + 4 ? next - 2 : headersEnd + 4;   // the CRLF before the delimiter
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                Part p = new Part();
                Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                p.type = tm.find() ? tm.group(1).trim() : null;
                p.data = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, p.data, 0, p.data.length);
                parts.put(nm.group(1), p);
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ==== replies ====

    private String fail(String codigo, String descripcion) {
        return new Xml().el("codigo", codigo).el("descripcion", descripcion).end();
    }

    private String taxiAvatar(Taxi t) {
        return url() + "/img/taxi/" + t.permalink + ".png";
    }

    static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String metres(double d) {
        return d < 1000 ? Math.round(d / 10) * 10 + " m" : String.format(Locale.US, "%.1f km", d / 1000);
    }

    static String minutes(double d) {
        return (int) Math.ceil(d / StubState.SPEED / 60) + " min";
    }

    /**
     * An XML reply. Pull-parsed replies (root respuesta) leave out every element with no value, since
     * the app's parser mishandles empty elements, and write non-ASCII characters as character
     * references. DOM-parsed replies (dom) carry every element, empty or not, in plain ASCII text.
     */
    static class Xml {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        final String root;
        final boolean dom;

        Xml() {
            this("respuesta", false);
        }

        Xml(String root, boolean dom) {
            this.root = root;
            this.dom = dom;
            open(root);
        }

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        Xml el(String name, Object value) {
            String v = value == null ? "" : value.toString();
            if (dom) {
                v = StubState.fold(v).replace("&", "and").replace("\"", "'").replace("<", "").replace(">", "");
            } else if (v.isEmpty()) {
                return this;
            }
            return open(name).text(v).close(name);
        }

        Xml text(String v) {
            sb.append(esc(v));
            return this;
        }

        String end() {
            return close(root).sb.toString();
        }
    }

    /** Markup characters escaped; anything beyond ASCII as a numeric character reference. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '&') b.append("&amp;");
            else if (cp == '<') b.append("&lt;");
            else if (cp == '>') b.append("&gt;");
            else if (cp == '"') b.append("&quot;");
            else if (cp > 126) b.append("&#").append(cp).append(';');
            else if (cp >= 32 || cp == '\n' || cp == '\t') b.append((char) cp);
        }
        return b.toString();
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void log(String s) {
        System.out.println("[stub server] " + s);
    }
}
