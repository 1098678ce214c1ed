// The replacement for the app's backend (a stand-in written from the app's own calls, not the real
// service): the server's state, kept in memory. Clients with their favourites, the services and their
// states, the taxi fleet, and a small table of streets with coordinates used to find addresses.
// Every method is called with the StubState locked (StubServer synchronizes on it).
package stubs.server;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class StubState {

    static class Client {
        int id;
        String telefono, password, nombre, email = "", paisId = "", timeZone = "", fbUid = "";
        boolean empresa, activated;
        String activationCode;
        byte[] photo;
        String photoType;
        int photoVersion;
        final List<Favorite> favorites = new ArrayList<Favorite>();
    }

    static class Favorite {
        String alias, nombre, numero, piso, latitud, longitud, datosExtra;
    }

    static class Street {
        final String calle, localidad, pais, locationId;
        final double lat1, lng1, lat2, lng2;
        final int maxNumero;

        Street(String calle, double lat1, double lng1, double lat2, double lng2, int maxNumero) {
            this.calle = calle;
            this.localidad = "Madrid";
            this.pais = "Spain";
            this.locationId = "28";
            this.lat1 = lat1;
            this.lng1 = lng1;
            this.lat2 = lat2;
            this.lng2 = lng2;
            this.maxNumero = maxNumero;
        }
    }

    /** A point on a street: what /direcciones/buscar_gps and /direcciones/search return. */
    static class Address {
        Street street;
        int numero;
        double lat, lng, distance;
    }

    static class Taxi {
        final String permalink, nombre, licencia, modelo, telefono, extras;
        final float rating;
        final boolean ivr;
        double lat, lng;
        Service service;

        Taxi(String permalink, String nombre, String modelo, String telefono, float rating, boolean ivr,
             String extras, double lat, double lng) {
            this.permalink = permalink;
            this.nombre = nombre;
            this.licencia = permalink.substring(permalink.indexOf('-') + 1);
            this.modelo = modelo;
            this.telefono = telefono;
            this.rating = rating;
            this.ivr = ivr;
            this.extras = extras;
            this.lat = lat;
            this.lng = lng;
        }
    }

    static class Service {
        int id;
        Client client;
        int estado;
        String nombre = "", numero = "", piso = "", datosExtra = "", zona = "", hoursCount = "";
        String destAddress = "", preferredTaxi = "", pasajero = "", pasajeroTelefono = "";
        double lat, lng;
        Double destLat, destLng;
        int passengers = 1, calls;
        final List<String> extras = new ArrayList<String>();
        final List<String> idiomas = new ArrayList<String>();
        Date start;
        long endedAt;
        Taxi taxi;
        double taxiStartLat, taxiStartLng;
        long assignedAt;
        String customerReason = "", driverReason = "";
    }

    static final double SPEED = 25 / 3.6;          // m/s of a taxi in town
    static final double COVERAGE = 5000;           // m around a street where addresses are found

    final List<Client> clients = new ArrayList<Client>();
    final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();
    final List<Taxi> taxis = new ArrayList<Taxi>();
    final List<Street> streets = new ArrayList<Street>();
    final Random random = new Random();
    int nextClientId = 1, nextServiceId = 1001;

    StubState() {
        streets.add(new Street("Gran V\u00eda", 40.41970, -3.69340, 40.42390, -3.71180, 80));
        streets.add(new Street("Calle de Alcal\u00e1", 40.41700, -3.70300, 40.41920, -3.69310, 60));
        streets.add(new Street("Calle Mayor", 40.41660, -3.70440, 40.41540, -3.71360, 90));
        streets.add(new Street("Calle de Atocha", 40.41380, -3.70330, 40.40840, -3.69290, 120));
        streets.add(new Street("Paseo de la Castellana", 40.42530, -3.69050, 40.46560, -3.68890, 280));
        streets.add(new Street("Calle de Serrano", 40.42040, -3.68880, 40.44140, -3.68700, 230));
        streets.add(new Street("Paseo del Prado", 40.41930, -3.69290, 40.40800, -3.69330, 40));
        streets.add(new Street("Calle de Fuencarral", 40.42030, -3.70150, 40.43260, -3.70370, 160));
        streets.add(new Street("Calle de la Princesa", 40.42420, -3.71220, 40.43470, -3.71900, 90));
        streets.add(new Street("Calle de Toledo", 40.41360, -3.70800, 40.40670, -3.71130, 110));
        streets.add(new Street("Calle de Bravo Murillo", 40.43280, -3.70370, 40.45800, -3.70350, 380));
        streets.add(new Street("Calle de Goya", 40.42470, -3.68830, 40.42450, -3.66970, 130));

        taxis.add(new Taxi("taxi-1001", "Juan P\u00e9rez", "Toyota Prius", "600111001", 4.5f, false, "Wifi", 40.4180, -3.7050));
        taxis.add(new Taxi("taxi-1002", "Mar\u00eda L\u00f3pez", "Skoda Octavia", "600111002", 4.8f, true, "Pet friendly, Wifi", 40.4230, -3.6990));
        taxis.add(new Taxi("taxi-1003", "Luis Garc\u00eda", "Seat Leon", "600111003", 4.2f, false, "Baby seat", 40.4120, -3.6980));
        taxis.add(new Taxi("taxi-1004", "Ana Mart\u00edn", "Toyota Auris", "600111004", 4.9f, true, "Wheelchair access", 40.4300, -3.7100));
        taxis.add(new Taxi("taxi-1005", "Pedro Sanz", "Hyundai Ioniq", "600111005", 4.0f, false, "", 40.4400, -3.6900));
        taxis.add(new Taxi("taxi-1006", "Elena Ruiz", "Kia Niro", "600111006", 4.6f, true, "Wifi, Baby seat", 40.4080, -3.7120));
    }

    // ---- clients ----

    Client client(String telefono) {
        for (Client c : clients) {
            if (c.telefono.equals(telefono)) return c;
        }
        return null;
    }

    Client clientById(int id) {
        for (Client c : clients) {
            if (c.id == id) return c;
        }
        return null;
    }

    /** The activated client with this phone and password, or null. */
    Client login(String telefono, String password) {
        Client c = client(telefono);
        if (c == null || !c.activated || !c.password.equals(password)) return null;
        return c;
    }

    Client newClient(String telefono, String password, String nombre) {
        Client c = new Client();
        c.id = nextClientId++;
        c.telefono = telefono;
        c.password = password;
        c.nombre = nombre;
        clients.add(c);
        return c;
    }

    String randomCode(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    Service service(Client c, String id) {
        try {
            Service s = services.get(Integer.valueOf(id.trim()));
            return s != null && s.client == c ? s : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean inProcess(int estado) {
        return estado == 1 || estado == 2 || estado == 3 || estado == 6 || estado == 7 || estado == 10
                || estado == 11 || estado == 12;
    }

    static boolean finished(int estado) {
        return estado == 4 || estado == 5 || estado == 8 || estado == 9;
    }

    /** The client's newest service that is under way (not scheduled, not over), or null. */
    Service inProcess(Client c) {
        Service found = null;
        for (Service s : services.values()) {
            if (s.client == c && inProcess(s.estado)) found = s;
        }
        return found;
    }

    // ---- the driver and dispatch stand-in ----

    /** Moves a service to a state the way its driver and the dispatch would. */
    void move(Service s, int estado, String reason) {
        boolean needsTaxi = estado == 3 || estado == 6 || estado == 7 || estado == 10 || estado == 11;
        if (needsTaxi && (s.taxi == null || s.taxi.service != s)) {
            Taxi t = freeTaxi(s);
            if (t == null) throw new IllegalStateException("no free taxi for service " + s.id);
            t.service = s;
            s.taxi = t;
            s.taxiStartLat = t.lat;
            s.taxiStartLng = t.lng;
            s.assignedAt = System.currentTimeMillis();
        }
        if (s.taxi != null && s.taxi.service == s) {
            double[] p = taxiPosition(s);
            if (estado == 10 || estado == 11 || estado == 7) {
                p = new double[] {s.lat, s.lng};
            } else if (estado == 8 && s.destLat != null) {
                p = new double[] {s.destLat, s.destLng};
            }
            s.taxi.lat = p[0];
            s.taxi.lng = p[1];
            if (!needsTaxi) {
                // free again; a service that is over keeps its driver for the history
                s.taxi.service = null;
                if (!finished(estado)) s.taxi = null;
            }
        }
        if (estado == 4 && reason != null) s.driverReason = reason;
        if (finished(estado)) s.endedAt = System.currentTimeMillis();
        s.estado = estado;
    }

    /** The preferred taxi of the service when it is free, else the nearest free one. */
    Taxi freeTaxi(Service s) {
        Taxi best = null;
        for (Taxi t : taxis) {
            if (t.service != null) continue;
            if (t.permalink.equals(s.preferredTaxi)) return t;
            if (best == null || distance(s.lat, s.lng, t.lat, t.lng) < distance(s.lat, s.lng, best.lat, best.lng)) {
                best = t;
            }
        }
        return best;
    }

    /** Where the service's taxi is now: on its way it drives straight to the pickup at SPEED. */
    double[] taxiPosition(Service s) {
        if (s.estado != 3 && s.estado != 6) return new double[] {s.taxi.lat, s.taxi.lng};
        double total = distance(s.taxiStartLat, s.taxiStartLng, s.lat, s.lng);
        double done = SPEED * (System.currentTimeMillis() - s.assignedAt) / 1000.0;
        double f = total <= 0 ? 1 : Math.min(1, done / total);
        return new double[] {s.taxiStartLat + (s.lat - s.taxiStartLat) * f, s.taxiStartLng + (s.lng - s.taxiStartLng) * f};
    }

    /** Metres from the service's taxi to its pickup. */
    double taxiDistance(Service s) {
        double[] p = taxiPosition(s);
        return s.estado == 3 || s.estado == 6 ? distance(p[0], p[1], s.lat, s.lng) : 0;
    }

    /** Free taxis within COVERAGE of a point, nearest first. */
    List<Taxi> nearestTaxis(final double lat, final double lng, int max) {
        List<Taxi> list = new ArrayList<Taxi>();
        for (Taxi t : taxis) {
            if (t.service == null && distance(lat, lng, t.lat, t.lng) <= COVERAGE) list.add(t);
        }
        Collections.sort(list, new Comparator<Taxi>() {
            public int compare(Taxi a, Taxi b) {
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return list.size() > max ? list.subList(0, max) : list;
    }

    // ---- places ----

    /** The nearest point of each street within COVERAGE of a position, nearest first. */
    List<Address> nearestAddresses(double lat, double lng, int max) {
        List<Address> list = new ArrayList<Address>();
        for (Street st : streets) {
            // local flat projection around the position, in metres
            double k = Math.cos(Math.toRadians(lat)) * 111320;
            double ax = (st.lng1 - lng) * k, ay = (st.lat1 - lat) * 110540;
            double bx = (st.lng2 - lng) * k, by = (st.lat2 - lat) * 110540;
            double dx = bx - ax, dy = by - ay;
            double t = -(ax * dx + ay * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            Address a = at(st, 1 + (int) Math.round(t * (st.maxNumero - 1)));
            a.distance = distance(lat, lng, a.lat, a.lng);
            if (a.distance <= COVERAGE) list.add(a);
        }
        Collections.sort(list, new Comparator<Address>() {
            public int compare(Address a, Address b) {
                return Double.compare(a.distance, b.distance);
            }
        });
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** Streets whose name holds every word of the text; a number in the text picks the house. */
    List<Address> search(String text) {
        List<String> words = new ArrayList<String>();
        int numero = 1;
        for (String w : fold(text).toLowerCase().split("[^a-z0-9]+")) {
            if (w.matches("[0-9]+")) {
                numero = Integer.parseInt(w.length() > 6 ? w.substring(0, 6) : w);
            } else if (w.length() > 1 && !w.matches("calle|de|del|la|el|los|las|paseo|avenida|plaza")) {
                words.add(w);
            }
        }
        List<Address> list = new ArrayList<Address>();
        if (words.isEmpty()) return list;
        for (Street st : streets) {
            String name = fold(st.calle + " " + st.localidad).toLowerCase();
            boolean all = true;
            for (String w : words) all &= name.contains(w);
            if (all) list.add(at(st, Math.max(1, Math.min(numero, st.maxNumero))));
        }
        return list;
    }

    /** The point of house number n, numbers laid evenly along the street. */
    Address at(Street st, int n) {
        double t = st.maxNumero <= 1 ? 0 : (n - 1) / (double) (st.maxNumero - 1);
        Address a = new Address();
        a.street = st;
        a.numero = n;
        a.lat = st.lat1 + (st.lat2 - st.lat1) * t;
        a.lng = st.lng1 + (st.lng2 - st.lng1) * t;
        return a;
    }

    // ---- fares ----

    /** Road metres estimated from the straight line between two points. */
    static double roadDistance(double lat1, double lng1, double lat2, double lng2) {
        return distance(lat1, lng1, lat2, lng2) * 1.3;
    }

    /** Town fare in euros: 2.50 flag fall plus 1.10 a kilometre. */
    static double fare(double metres) {
        return 2.50 + 1.10 * metres / 1000;
    }

    /** What a finished service costs: its hours at 25.00 when booked by the hour, else the fare. */
    static double amount(Service s) {
        if (s.estado != 8) return 0;
        try {
            if (s.hoursCount.length() > 0) return Double.parseDouble(s.hoursCount) * 25.00;
        } catch (NumberFormatException e) {
            // not a number of hours: charged by distance
        }
        return s.destLat == null ? fare(0) : fare(roadDistance(s.lat, s.lng, s.destLat, s.destLng));
    }

    // ---- helpers ----

    /** Great-circle metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The text in plain ASCII: accents dropped, other non-ASCII characters removed. */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
    }
}
