/*
 * Stand-in, in one process, for everything the passenger app reaches over the network: its own web
 * service (http://api.example/ws/...), the reverse geocoder (http://geo.example/ws/geo5/reverse.php),
 * Google's geocoding and directions services (http://maps.googleapis.com/maps/api/...) and the GCM
 * push sender (https://android.googleapis.com/gcm/send). A hosts file points those names at
 * this machine (127.0.0.1 unless the hosts file says another loopback address), where this listens
 * on port 80 (HTTP) and 443 (HTTPS).
 *
 * The passenger's data (accounts, trips, bookings, favourites, ratings, push tokens) is kept in
 * memory and computed from the requests. Dispatch is a plain stand-in: the nearest free car of the
 * chosen company takes a trip and its driver accepts at once; pushes meant for a phone wait in an
 * outbox (GET /push/outbox?to=TOKEN, or takePushes(token)) until the test delivers them.
 * Start data: stubs/server/stubserver/data.json (or -Dstub.data=FILE).
 * TLS key: -Dstub.keystore=FILE.p12 -Dstub.keystore.password=PASS (HTTPS is skipped without them).
 */
package stubserver;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static and shared by the whole JVM: handle runs every route under LOCK, so
 * the maps, the outbox and the id counters below form one world that all requests and the test
 * helpers see.
 */
public final class StubServer {
    /** System property set once the server runs in this JVM (whatever class loader started it). */
    static final String MARKER = "stubserver.started";
    /**
     * Charset name for dec and enc: text fields are URL-encoded as ISO-8859-1 bytes, so each
     * escape such as %F3 stands for one Latin-1 character, not for a UTF-8 byte.
     */
    static final String ISO = "ISO-8859-1";
    /**
     * A car's push token is this prefix plus its id; car 7 gets "gcm-vehiculo-7". gcmSend
     * recognises a car by the prefix and reads the id back from the rest of the token.
     */
    static final String CAR_TOKEN = "gcm-vehiculo-";

    private StubServer() { }

    // ---------------------------------------------------------------- model

    static final class Locality {
        /**
         * events holds the JSON objects of the start data exactly as read; listadoEventos later
         * reads their people, lat, lng and description keys.
         */
        int id; String name; JSONArray events = new JSONArray();
    }
    static final class Company {
        /**
         * votos and puntaje are a running count and average that calificar updates; bajada, ficha,
         * metros and costoTiempo are the fare terms that fare applies.
         */
        int id, localityId, votos, metros; String nombre; double puntaje, bajada, ficha, costoTiempo;
    }
    static final class Car {
        /**
         * tripId is 0 while the car is free and holds its trip's id otherwise; assign sets it and
         * release clears it. freeCars and listadoVehiculos skip any car whose value is not 0.
         */
        int id, companyId, tripId; String tipo, patente, marca, modelo, matricula; double lat, lng;
        Driver driver;
        String token() { return CAR_TOKEN + id; }
    }
    static final class Driver {
        /**
         * votes starts at 1, so the start-data rating counts as one vote when calificar averages
         * in a new rating: rating 4 plus a new 2 gives (4*1+2)/2 = 3.
         */
        int id, votes = 1; String nombre, apellido, registro; double calificacion; byte[] foto;
    }
    static final class Address {
        String street, locality, country; double lat, lng;
        /**
         * reverse returns this same text, geocode matches typed words against it, and geocode also
         * returns it as formatted_address.
         */
        String formatted() { return street + ", " + locality + ", " + country; }
    }
    static final class Passenger {
        /**
         * codigo is the verification code made by registro. token stays null until registroGcm
         * stores the phone's push token.
         */
        int id; String nombre, apellido, email, pass, telefono, direccion, codigo, token, nonce, promo;
        boolean verificado; byte[] foto = new byte[0];
        /**
         * Until a token is registered, pushes are queued under "passenger-<id>". Pushes queued
         * before registration stay under that key and later ones go under the token, so a test
         * must read both keys.
         */
        String pushKey() { return token != null ? token : "passenger-" + id; }
    }
    static final class Trip {
        /**
         * One class holds both immediate trips and scheduled bookings (scheduled true). recorrido
         * counts the metres driven in the ride so far, while distancia and tarifa are a booking's
         * figures as the app sent them.
         */
        int id, userId, companyId, carId, tipo, recorrido, distancia;
        boolean scheduled, hasDest, penaliza;
        /**
         * status goes assigned, arrived, riding, then finished or cancelled for an immediate trip;
         * for a booking it goes scheduled, then deleted.
         */
        String status, fecha, hora, dirOrigen, dirDestino = "", localidad = "", observaciones = "";
        double latO, lngO, latD, lngD, tarifa, costo, total;
        /**
         * Milliseconds since the epoch, where 0 means the ride has not started or ended;
         * rideMinutes measures from them.
         */
        long rideStart, rideEnd;
        /**
         * califConductor stays null until the first rating; calificar uses that to add a trip to
         * the driver's and the company's averages once only.
         */
        Double califConductor, califVehiculo; String obsConductor = "", obsVehiculo = "", transaccion = "";
        List<String> mensajes = new ArrayList<String>(), reportes = new ArrayList<String>();
        /**
         * A trip in one of these states holds its car; reasignar, cancelarViaje and gcmSend act
         * only on active trips.
         */
        boolean active() { return "assigned".equals(status) || "arrived".equals(status) || "riding".equals(status); }
    }
    static final class Favourite {
        int id, userId, tipo; String direccion, localidad; double lat, lng;
    }
    static final class Reply {
        /**
         * handle sends body with type as Content-Type; an empty body goes out with no response
         * body at all.
         */
        final int code; final byte[] body; final String type;
        Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    // ---------------------------------------------------------------- state (guarded by LOCK)

    private static final Object LOCK = new Object();
    /**
     * Source of verification codes, payment tokens, transaction ids and multicast ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Insertion-ordered maps: lists of localities, companies and favourites come out in start-data
     * or creation order, and listadoViajes reverses the trips map to put the newest first.
     */
    static final Map<Integer, Locality> localities = new LinkedHashMap<Integer, Locality>();
    static final Map<Integer, Company> companies = new LinkedHashMap<Integer, Company>();
    static final Map<Integer, Car> cars = new LinkedHashMap<Integer, Car>();
    static final Map<Integer, Driver> drivers = new LinkedHashMap<Integer, Driver>();
    /**
     * The address book used for reverse geocoding, forward geocoding and finding a locality from
     * coordinates.
     */
    static final List<Address> addresses = new ArrayList<Address>();
    /**
     * Kept upper-case, as registro upper-cases the code it is given, so "promo10" and "PROMO10"
     * match alike.
     */
    static final Set<String> promoCodes = new HashSet<String>();
    static final Map<Integer, Passenger> passengers = new LinkedHashMap<Integer, Passenger>();
    static final Map<Integer, Trip> trips = new LinkedHashMap<Integer, Trip>();
    static final Map<Integer, Favourite> favourites = new LinkedHashMap<Integer, Favourite>();
    /** Pushes waiting for a phone, per push token, each {titulo, mensaje} with string values. */
    static final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<String, List<Map<String, String>>>();
    /**
     * Ids count up from 1 and are never reused. Immediate trips and bookings both take their ids
     * from nextTrip, so the two share one id sequence.
     */
    static int nextPassenger = 1, nextTrip = 1, nextFavourite = 1, nextToken = 1;

    // ---------------------------------------------------------------- starting

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static void ensureStarted() {
        // System properties are one object per JVM, whereas a static field exists once per class
        // loader. Locking and marking there keeps a second copy of this class, loaded by another
        // loader, from binding the ports again.
        synchronized (System.getProperties()) {
            if (System.getProperty(MARKER) != null) return;
            try {
                start();
            } catch (Exception e) {
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
            // The marker is set only after start succeeds, so a failed start leaves it unset and
            // the next call tries again. Its value reads like "http:80 https:443".
            System.setProperty(MARKER, "http:" + httpPort() + (System.getProperty("stub.keystore") != null ? " https:" + httpsPort() : ""));
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.err.println("stub server running (" + System.getProperty(MARKER) + ")");
        // Joining the current thread blocks forever; the server threads are daemons and would not
        // keep the JVM alive by themselves.
        Thread.currentThread().join();
    }

    /**
     * Default ports are 80 and 443; -Dstub.http.port and -Dstub.https.port change them, and
     * request uses the same property to reach the server.
     */
    static int httpPort() { return Integer.getInteger("stub.http.port", 80); }
    static int httpsPort() { return Integer.getInteger("stub.https.port", 443); }

    private static void start() throws Exception {
        // photo draws with AWT while loadData runs next, and headless mode lets that work without
        // a display. A value already set is left as it is.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        // The data is loaded before any port is bound, so the first request already sees every
        // locality, company and car.
        loadData();
        // Server threads inherit the daemon flag of the thread that starts them, so start from one.
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try { bind(); } catch (Exception e) { failure[0] = e; }
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        // join makes start wait until bind has finished. ensureStarted therefore returns either
        // with the ports bound or with bind's exception rethrown from failure[0], since run itself
        // cannot throw.
        starter.join();
        if (failure[0] != null) throw failure[0];
    }

    private static void bind() throws Exception {
        // Each request gets a daemon thread of its own, but route runs under LOCK, so handlers
        // still change the state one at a time.
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        String keystore = System.getProperty("stub.keystore");
        // A missing password property counts as "", and the same password opens both the keystore
        // and its key.
        SSLContext tls = keystore == null ? null : serverTls(keystore, System.getProperty("stub.keystore.password", ""));
        if (tls == null) System.err.println("stub server: no -Dstub.keystore, HTTPS (push sender) not started");
        // The address the hosts file gives the app's web service: 127.0.0.1, or another loopback one.
        InetAddress local = InetAddress.getByName("api.example");
        // The server binds to the resolved address with a backlog of 50, not to every interface,
        // so the hosts entry decides where it listens.
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort()), 50);
        // One handler serves every path. Routing looks at the path only, never at the host, so the
        // app service, geocoders, directions and push sender all share one path space.
        http.createContext("/", StubServer::handle);
        http.setExecutor(pool);
        HttpsServer https = null;
        if (tls != null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(local, httpsPort()), 50);
            } catch (IOException e) {
                http.start(); // a never-started server keeps its port bound; started then stopped it lets go
                http.stop(0);
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", StubServer::handle);
            https.setExecutor(pool);
        }
        // HTTP starts only after the HTTPS server has been created, so a failure there leaves
        // neither server running.
        http.start();
        if (https != null) https.start();
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider and a SunJSSE server engine fails
     * there, so the server's TLS comes from Conscrypt when it is present, else from the JDK.
     */
    private static SSLContext serverTls(String path, String password) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The file must be a PKCS12 keystore; a wrong password or a missing file makes start fail.
        try (InputStream in = new FileInputStream(path)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        Provider provider = Security.getProvider("Conscrypt");
        if (provider == null) {
            try {
                // Conscrypt may be on the classpath without being registered, so its provider
                // class is built by reflection; a missing class leaves provider null and the JDK's
                // TLS is used.
                provider = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
            } catch (ClassNotFoundException | LinkageError e) {
                provider = null;
            }
        }
        SSLContext ctx = provider != null ? SSLContext.getInstance("TLS", provider) : SSLContext.getInstance("TLS");
        // Null trust managers and a null random take the defaults, so the server presents its own
        // key and asks nothing of clients.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void loadData() throws Exception {
        // A relative default, resolved against the working directory of the JVM.
        File file = new File(System.getProperty("stub.data", "stubs/server/stubserver/data.json"));
        if (!file.isFile()) throw new IOException("start data not found: " + file.getAbsolutePath() + " (set -Dstub.data)");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        addresses.clear();
        JSONArray promos = data.optJSONArray("promoCodes");
        // promoCodes is optional; a missing array leaves the set as it was.
        for (int i = 0; promos != null && i < promos.length(); i++) promoCodes.add(promos.getString(i).toUpperCase(Locale.ROOT));
        JSONArray locs = data.getJSONArray("localities");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject l = locs.getJSONObject(i);
            Locality loc = new Locality();
            // Required keys are read with getInt/getString/getJSONArray, so a missing key throws
            // JSONException and start fails. events and promoCodes may be left out.
            loc.id = l.getInt("id");
            loc.name = l.getString("name");
            JSONArray ev = l.optJSONArray("events");
            for (int k = 0; ev != null && k < ev.length(); k++) loc.events.put(ev.getJSONObject(k));
            localities.put(loc.id, loc);
            JSONArray comps = l.getJSONArray("companies");
            for (int j = 0; j < comps.length(); j++) {
                JSONObject c = comps.getJSONObject(j);
                Company co = new Company();
                // A company takes the locality it is nested under in the data, not one of its own.
                co.id = c.getInt("id"); co.localityId = loc.id; co.nombre = c.getString("name");
                co.votos = c.getInt("votes"); co.puntaje = c.getDouble("score");
                co.bajada = c.getDouble("bajada"); co.ficha = c.getDouble("ficha");
                co.metros = c.getInt("metros"); co.costoTiempo = c.getDouble("costo_tiempo");
                companies.put(co.id, co);
                JSONArray cs = c.getJSONArray("cars");
                for (int k = 0; k < cs.length(); k++) {
                    JSONObject v = cs.getJSONObject(k);
                    JSONObject d = v.getJSONObject("driver");
                    Car car = new Car();
                    car.id = v.getInt("id"); car.companyId = co.id; car.tipo = v.getString("type");
                    car.patente = v.getString("plate"); car.marca = v.getString("make"); car.modelo = v.getString("model");
                    car.matricula = v.getString("permit"); car.lat = v.getDouble("lat"); car.lng = v.getDouble("lng");
                    Driver dr = new Driver();
                    dr.id = d.getInt("id"); dr.nombre = d.getString("name"); dr.apellido = d.getString("surname");
                    dr.registro = d.getString("licence"); dr.calificacion = d.getDouble("rating");
                    // Photos are made once here, so driverPhoto serves the same bytes on every
                    // request.
                    dr.foto = photo(dr.id);
                    car.driver = dr;
                    cars.put(car.id, car);
                    // Drivers are keyed by driver id; driverPhoto looks them up by that id, not by
                    // the car's.
                    drivers.put(dr.id, dr);
                }
            }
        }
        JSONArray addr = data.getJSONArray("addresses");
        for (int i = 0; i < addr.length(); i++) {
            JSONObject a = addr.getJSONObject(i);
            Address ad = new Address();
            ad.street = a.getString("street"); ad.locality = a.getString("locality"); ad.country = a.getString("country");
            ad.lat = a.getDouble("lat"); ad.lng = a.getDouble("lng");
            addresses.add(ad);
        }
    }

    /** A driver's photo: a solid 64x64 square, its colour taken from the driver id. */
    static byte[] photo(int driverId) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Hue in degrees is (id*67) mod 360: driver 3 gives 201, so 201/360 goes to HSBtoRGB;
        // saturation and brightness are fixed.
        int rgb = Color.HSBtoRGB(((driverId * 67) % 360) / 360f, 0.55f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG bytes, which driverPhoto serves as image/png.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- test helper

    /**
     * Returns and empties the pushes queued for a token, oldest first, each a map of "titulo" then
     * "mensaje". Goes through HTTP, so it works from any Robolectric sandbox class loader.
     */
    public static List<Map<String, String>> takePushes(String token) {
        try {
            // The token is URL-encoded as UTF-8 into the query, and the route empties the
            // server-side outbox for that token as it answers.
            JSONArray arr = new JSONArray(request("/push/outbox?to=" + URLEncoder.encode(token, "UTF-8"), null));
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Map<String, String> m = new LinkedHashMap<String, String>();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, o.getString(k)); }
                out.add(m);
            }
            return out;
        } catch (Exception e) {
            // Any failure, from the connection or from parsing the reply, comes out as one
            // unchecked exception.
            throw new IllegalStateException("cannot read the stub server's push outbox: " + e, e);
        }
    }

    /**
     * Calls the running server as the app does: POST of a JSON text when body is not null, else GET;
     * returns the reply text. E.g. request("/ws/usuario/registro/registro.php", "{...}").
     */
    public static String request(String pathAndQuery, String body) throws IOException {
        // The helper always goes to api.example on the HTTP port, so it relies on the same hosts
        // mapping the server binds through.
        HttpURLConnection c = (HttpURLConnection) new URL("http", "api.example", httpPort(), pathAndQuery).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body goes out as ISO-8859-1 bytes, the encoding body() decodes on the server
            // side.
            c.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        // Statuses of 400 and above are read from the error stream, so the 404 and 500 JSON texts
        // come back as strings instead of being thrown; with no stream the result is "".
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try { return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8); } finally { if (in != null) in.close(); }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        // The raw path is kept undecoded, and runs of slashes become one, so "/ws//usuario/x"
        // routes like "/ws/usuario/x".
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        try {
            // The body is read in full before LOCK is taken, so a slow upload does not hold up
            // other requests.
            byte[] raw = readAll(ex.getRequestBody());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Every handler reads and writes the shared maps, so the whole route runs under LOCK.
            synchronized (LOCK) { r = route(path, q, raw, ex.getRequestHeaders()); }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a JSONException from a missing start-data key or a bad
            // number, becomes a 500 reply holding a one-element JSON array, and the stack trace
            // goes to stderr.
            r = json(500, new JSONArray().put("stub server: " + e));
        }
        // Requests are logged only when started with -Dstub.log=true.
        if (Boolean.getBoolean("stub.log")) System.err.println("stub " + ex.getRequestMethod() + " " + path + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        // For sendResponseHeaders, -1 means no body at all, whereas 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Reply route(String path, Map<String, String> q, byte[] raw, Headers h) throws Exception {
        if (path.startsWith("/ws/usuario/")) {
            // The body is parsed for every /ws/usuario/ path, even where the handler reads only
            // the query q, as obtenerDatos and the history lists do.
            JSONObject b = body(raw);
            switch (path.substring("/ws/usuario/".length())) {
                case "registro/registro.php": return json(registro(b));
                case "registro/ingreso_codigo.php": return json(ingresoCodigo(b));
                case "registro/login.php": return json(login(b));
                case "registro/forgot.php": return json(forgot(b));
                case "registro/listado_localidades.php": return json(listadoLocalidades());
                case "mi_perfil/obtener_datos.php": return json(obtenerDatos(q));
                case "mi_perfil/obtener_imagen.php": return image(passengerPhoto(b), "image/jpeg");
                case "mi_perfil/guardar_datos.php": return json(guardarDatos(b));
                case "mi_perfil/guardar_imagen.php": return guardarImagen(raw, h);
                case "pagos/config.php": return json(pagosConfig(b));
                case "reserva/listado_vehiculos.php": return json(listadoVehiculos(b));
                case "reserva/obtener_imagen_conductor.php": return image(driverPhoto(b), "image/png");
                case "mapa_termico/listado_eventos.php": return json(listadoEventos(b));
                case "reserva_avanzada/listado_empresas_v2.php": return json(listadoEmpresas(b));
                case "reserva_avanzada/ingresa_reserva.php": return json(ingresaReserva(b));
                // Both paths lead to reasignar.
                case "reserva_avanzada/reasignar.php":
                case "reserva_avanzada/reasignar_viaje.php": return json(reasignar(b));
                case "chofer_asignado/cancelar_viaje.php": return json(cancelarViaje(b));
                case "chofer_asignado/actualizar_posicion.php": return json(actualizarPosicion(b));
                case "vehiculo_llego/ya_voy.php": return json(yaVoy(b));
                case "vehiculo_llego/reportar.php": return json(reportar(b));
                case "vehiculo_llego/consultar_viaje.php": return json(consultarViaje(b));
                case "calificar/enviar.php": return json(calificar(b));
                case "historial/listado_viajes.php": return json(listadoViajes(q));
                case "historial/ver_viaje.php": return json(verViaje(q));
                case "historial/listado_reservas.php": return json(listadoReservas(q));
                case "historial/abm_reserva.php": return json(abmReserva(b));
                case "favoritos/abm_favoritos.php": return json(favoritos(b));
                // An unknown /ws/usuario/ path drops into the second switch, which ends in the 404
                // reply.
                default: break;
            }
        }
        switch (path) {
            case "/ws/gcm/registro_GCM.php": return json(registroGcm(body(raw)));
            case "/ws/geo5/reverse.php": return json(reverse(q));
            case "/maps/api/geocode/json": return json(geocode(q));
            case "/maps/api/directions/json": return json(directions(q));
            case "/gcm/send": return json(gcmSend(body(raw)));
            // Reading an outbox empties it, so each push is handed out only once.
            case "/push/outbox": return json(takeOutbox(q.get("to")));
            default: return json(404, obj("error", "unknown path " + path));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop stops once read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The app writes its JSON with single-byte chars (DataOutputStream.writeBytes, StringEntity). */
    static JSONObject body(byte[] raw) {
        // ISO-8859-1 turns each byte into one char, so the %XX escapes inside fields survive for
        // dec. An empty or malformed body gives an empty object, and handlers then see missing
        // fields instead of an exception.
        String s = new String(raw, StandardCharsets.ISO_8859_1).trim();
        if (s.isEmpty()) return new JSONObject();
        try { return new JSONObject(s); } catch (JSONException e) { return new JSONObject(); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) return m;
        // Empty pieces are skipped, a key without "=" maps to "", and a repeated key keeps its
        // last value: "a=1&a=2&b" gives {a=2, b=}.
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            m.put(dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : dec(part.substring(eq + 1)));
        }
        return m;
    }

    static Reply json(Object o) { return json(200, o); }
    static Reply json(int code, Object o) {
        // The body is encoded as UTF-8, and the Content-Type says so.
        return new Reply(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
    static Reply image(byte[] bytes, String type) { return new Reply(200, bytes, type); }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value, so obj("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
        // count fails with an index error on the last key.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Text fields travel URL-encoded in ISO-8859-1, both ways. */
    static String dec(String s) {
        if (s == null) return "";
        // A malformed escape such as "%zz" returns the text undecoded instead of failing.
        try { return URLDecoder.decode(s, ISO); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }
    static String enc(String s) {
        // null encodes as "".
        try { return URLEncoder.encode(s == null ? "" : s, ISO); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    /** Lower case, no accents, punctuation as blanks: how names and typed text are compared. */
    static String norm(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Accents go after NFD splits them off, and then every run of other characters becomes one
        // blank: "Córdoba, Av." gives "cordoba av".
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Always two decimals with a point, whatever the default locale: 12.5 gives "12.50".
     */
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static String now(String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date()); }

    // ---------------------------------------------------------------- geometry and fares

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine great-circle distance on a sphere of radius 6,371,000 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One step of a car toward a point: half the way, at least 500 m; returns the metres driven. */
    static double step(Car car, double lat, double lng) {
        double d = metres(car.lat, car.lng, lat, lng);
        // 3000 m away the car moves 1500 m; 800 m away it moves 500 m; 400 m away the step of 500
        // reaches the point, so it snaps there and 400 is returned.
        double s = Math.max(500, d / 2);
        if (s >= d) { car.lat = lat; car.lng = lng; return d; }
        // The move interpolates latitude and longitude linearly in degrees, by the fraction s/d of
        // the way.
        car.lat += (lat - car.lat) * s / d;
        car.lng += (lng - car.lng) * s / d;
        return s;
    }

    /** As ReservaAvanzada2.Empresa.actualizarTarifa, plus costo_tiempo per whole minute of ride. */
    static double fare(Company c, double metres, long minutes) {
        // Only whole units of metros are charged. With bajada 50, ficha 10 and metros 100, 1250 m
        // gives 50 + 12*10 = 170, and 3 minutes at costoTiempo 5 make it 185. metros 0 charges
        // bajada plus time only.
        double f = c.bajada + (c.metros > 0 ? (int) (metres / c.metros) * c.ficha : 0);
        return f + minutes * c.costoTiempo;
    }

    static long rideMinutes(Trip t) {
        if (t.rideStart == 0) return 0;
        // Whole minutes, cut down; while the ride is still on, the current time stands in for the
        // end.
        return ((t.rideEnd != 0 ? t.rideEnd : System.currentTimeMillis()) - t.rideStart) / 60000;
    }

    // ---------------------------------------------------------------- lookups

    static Locality locality(String name, double lat, double lng) {
        String n = norm(name);
        if (!n.isEmpty()) {
            // A name matches by its normalized text or by the locality id as text, so "3" finds
            // locality 3. A non-empty name that matches nothing gives null without trying the
            // coordinates.
            for (Locality l : localities.values()) if (norm(l.name).equals(n) || String.valueOf(l.id).equals(n)) return l;
            return null;
        }
        Address a = nearest(lat, lng);
        // With no name, the nearest address's locality name is looked up the same way; no address
        // within 3 km gives null.
        return a == null ? null : locality(a.locality, 0, 0);
    }

    static Address nearest(double lat, double lng) {
        // The point 0,0 counts as no position; handlers pass 0,0 when the request has none.
        if (lat == 0 && lng == 0) return null;
        Address best = null;
        for (Address a : addresses) if (best == null || metres(lat, lng, a.lat, a.lng) < metres(lat, lng, best.lat, best.lng)) best = a;
        // The nearest entry counts only within 3000 m; on a tie the earlier address in the list
        // wins.
        return best != null && metres(lat, lng, best.lat, best.lng) <= 3000 ? best : null;
    }

    static Passenger passenger(Object id) {
        // An id may arrive as a number or as text such as "3" or "3.0" and is cut to an int; a
        // missing id becomes "null", which fails to parse and gives null.
        try { return passengers.get((int) Double.parseDouble(String.valueOf(id).trim())); } catch (NumberFormatException e) { return null; }
    }

    static Passenger byEmail(String email) {
        // The first passenger whose email matches, ignoring case and surrounding blanks.
        for (Passenger p : passengers.values()) if (p.email.equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    /**
     * A missing or unparsable key gives 0, and since ids start at 1 that finds no trip.
     */
    static Trip trip(JSONObject b, String key) { return trips.get((int) b.optDouble(key, 0)); }

    static String localityName(Company c) { return localities.get(c.localityId).name; }

    static int tipo(JSONObject b) {
        // All three categories, or none, give 4; otherwise the first one set wins, so Categoria2
        // with Categoria3 gives 2.
        boolean c1 = b.optBoolean("Categoria1"), c2 = b.optBoolean("Categoria2"), c3 = b.optBoolean("Categoria3");
        if (c1 && c2 && c3) return 4;
        return c1 ? 1 : c2 ? 2 : c3 ? 3 : 4;
    }

    /** Free cars of a company that fit the trip's categories, nearest to the pickup first. */
    static List<Car> freeCars(final Trip t, JSONObject b) {
        // With no category asked for, every free car of the company fits.
        boolean any = b.optBoolean("Categoria1") || b.optBoolean("Categoria2") || b.optBoolean("Categoria3");
        List<Car> list = new ArrayList<Car>();
        for (Car c : cars.values()) {
            if (c.companyId != t.companyId || c.tripId != 0) continue;
            // The categories map, in order, to the car types Regular, Max and Lux, matched
            // exactly.
            boolean fits = !any || (b.optBoolean("Categoria1") && c.tipo.equals("Regular"))
                    || (b.optBoolean("Categoria2") && c.tipo.equals("Max")) || (b.optBoolean("Categoria3") && c.tipo.equals("Lux"));
            if (fits) list.add(c);
        }
        // Sorted by straight-line distance to the pickup: ingresaReserva gives the trip to the
        // first car and passes the rest on for reasignar.
        Collections.sort(list, (x, y) -> Double.compare(metres(x.lat, x.lng, t.latO, t.lngO), metres(y.lat, y.lng, t.latO, t.lngO)));
        return list;
    }

    static void release(Trip t) {
        Car c = cars.get(t.carId);
        // The car is freed only while it still holds this trip, so releasing a trip twice, or
        // after its car moved on, changes nothing.
        if (c != null && c.tripId == t.id) c.tripId = 0;
    }

    // ---------------------------------------------------------------- push outbox

    static void queue(String token, String titulo, JSONObject mensaje) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("titulo", titulo);
        m.put("mensaje", mensaje.toString());
        queue(token, m);
    }

    static void queue(String token, Map<String, String> data) {
        List<Map<String, String>> list = outbox.get(token);
        // A token's list is created on its first push and keeps pushes oldest first.
        if (list == null) outbox.put(token, list = new ArrayList<Map<String, String>>());
        list.add(data);
    }

    /** Drops a trip's undelivered pushes of one kind (a stale acceptance after cancel/reassign). */
    static void unqueue(String token, String titulo, int tripId) {
        List<Map<String, String>> list = outbox.get(token);
        if (list == null) return;
        for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext(); ) {
            Map<String, String> m = it.next();
            if (!titulo.equals(m.get("titulo"))) continue;
            // Only pushes of this title whose mensaje JSON has this IdViaje are removed; a mensaje
            // that is not JSON is left in place.
            try { if (new JSONObject(m.get("mensaje")).optInt("IdViaje") == tripId) it.remove(); } catch (JSONException ignored) { }
        }
    }

    static JSONArray takeOutbox(String token) {
        // A request with no "to" reads the "" key.
        List<Map<String, String>> list = outbox.remove(token == null ? "" : token);
        JSONArray arr = new JSONArray();
        if (list != null) for (Map<String, String> m : list) arr.put(new JSONObject(m));
        return arr;
    }

    /** The push a driver's phone sends when it accepts: what ReservaAvanzada2/GCMIntentService read. */
    static JSONObject viajeAceptado(Trip t) throws JSONException {
        Car car = cars.get(t.carId);
        Company c = companies.get(t.companyId);
        Driver d = car.driver;
        // Text values are URL-encoded with enc, numbers go out raw, and a trip with no destination
        // reports 0,0.
        return obj("IdViaje", t.id, "idVehiculo", car.id, "idConductor", d.id, "idGcmVehiculo", car.token(),
                "nombre", enc(d.nombre), "apellido", enc(d.apellido), "calificacion", d.calificacion,
                "empresa", enc(c.nombre), "bajada", c.bajada, "ficha", c.ficha, "metros", c.metros, "costotiempo", c.costoTiempo,
                "latitudVehiculo", car.lat, "longitudVehiculo", car.lng, "latitudOrigen", t.latO, "longitudOrigen", t.lngO,
                "dirOrigen", enc(t.dirOrigen), "dirDestino", enc(t.dirDestino),
                "latitudDestino", t.hasDest ? t.latD : 0, "longitudDestino", t.hasDest ? t.lngD : 0,
                "patente", car.patente, "matricula", car.matricula, "marca", enc(car.marca), "modelo", enc(car.modelo),
                "registro", d.registro);
    }

    static void assign(Trip t, Car car) throws JSONException {
        car.tripId = t.id;
        t.carId = car.id;
        t.status = "assigned";
        // The acceptance is queued under the passenger's key at this moment; a token registered
        // later does not move it.
        queue(passengers.get(t.userId).pushKey(), "ViajeAceptado", viajeAceptado(t));
    }

    static String ids(List<Car> list, boolean tokens) {
        StringBuilder sb = new StringBuilder();
        // Car ids or car tokens joined by commas, such as "4,9" or
        // "gcm-vehiculo-4,gcm-vehiculo-9", or "" for an empty list.
        for (Car c : list) sb.append(sb.length() > 0 ? "," : "").append(tokens ? c.token() : String.valueOf(c.id));
        return sb.toString();
    }

    // ---------------------------------------------------------------- registration and login

    static JSONObject registro(JSONObject b) throws JSONException {
        String email = dec(b.optString("Email")).trim(), pass = dec(b.optString("Pass"));
        // Each reply names its outcome by key: "error", "sms", "codigo_no_encontrado" or "OK".
        if (email.isEmpty() || pass.isEmpty()) return obj("error", "Faltan datos");
        if (byEmail(email) != null) return obj("sms", "El email " + email + " ya está registrado");
        String promo = b.optString("Codigo_promocion").trim().toUpperCase(Locale.ROOT);
        // An empty promo code is accepted; a non-empty one must be in promoCodes after
        // upper-casing.
        if (!promo.isEmpty() && !promoCodes.contains(promo)) return obj("codigo_no_encontrado", "El código de promoción no existe");
        Passenger p = new Passenger();
        p.id = nextPassenger++;
        p.nombre = dec(b.optString("Nombre")); p.apellido = dec(b.optString("Apellido"));
        p.telefono = b.optString("Telefono"); p.email = email; p.pass = pass;
        p.direccion = dec(b.optString("Direccion")); p.nonce = b.optString("Nonce", null); p.promo = promo;
        StringBuilder code = new StringBuilder();
        // Six characters, each drawn evenly from the 32-character string by nextInt(32).
        for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        p.codigo = code.toString();
        passengers.put(p.id, p);
        // The code goes back in the reply itself; ingresoCodigo checks it later.
        return obj("OK", "Registro exitoso", "id", p.id, "codigo", p.codigo, "telefono", p.telefono);
    }

    static JSONObject ingresoCodigo(JSONObject b) throws JSONException {
        Passenger p = passenger(b.opt("Id"));
        // The code compares ignoring case and surrounding blanks; a wrong code or an unknown id
        // gives the same error.
        if (p == null || !p.codigo.equalsIgnoreCase(dec(b.optString("Codigo")).trim())) return obj("error", "Código incorrecto");
        p.verificado = true;
        return obj("OK", "Cuenta verificada");
    }

    static JSONObject login(JSONObject b) throws JSONException {
        Passenger p = byEmail(dec(b.optString("Email")));
        if (p == null) return obj("usererror", "Usuario inexistente");
        // The password must match exactly after URL-decoding.
        if (!p.pass.equals(dec(b.optString("Pass")))) return obj("passerror", "Clave incorrecta");
        return obj("OK", "Bienvenido " + p.nombre, "id", p.id);
    }

    static JSONObject forgot(JSONObject b) throws JSONException {
        Passenger p = byEmail(dec(b.optString("Email")));
        // Only says whether the account exists; nothing else changes.
        return p == null ? obj("usererror", "Usuario inexistente") : obj("OK", "Se envió la clave a " + p.email);
    }

    static JSONArray listadoLocalidades() throws JSONException {
        JSONArray arr = new JSONArray();
        for (Locality l : localities.values()) arr.put(obj("id", l.id, "name", enc(l.name)));
        return arr;
    }

    static JSONObject registroGcm(JSONObject b) throws JSONException {
        Passenger p = passenger(b.opt("Id"));
        String token = b.optString("IdGCM", "");
        if (p == null || token.isEmpty()) return obj("error", "Pasajero o token desconocido");
        // Any other passenger holding the same token loses it first, so a token leads to at most
        // one passenger.
        for (Passenger o : passengers.values()) if (token.equals(o.token)) o.token = null;
        p.token = token;
        return obj("OK", "Token registrado");
    }

    // ---------------------------------------------------------------- profile and payment

    static JSONObject obtenerDatos(Map<String, String> q) throws JSONException {
        Passenger p = passenger(q.get("Id"));
        if (p == null) return obj("error", "Usuario inexistente");
        // Each text field is URL-encoded with enc, as the app's other text fields are.
        return obj("nombre", enc(p.nombre), "apellido", enc(p.apellido), "direccion", enc(p.direccion),
                "email", enc(p.email), "telefono", enc(p.telefono));
    }

    static byte[] passengerPhoto(JSONObject b) {
        Passenger p = passenger(b.opt("Id"));
        // A passenger has an empty photo until guardarImagen stores one, so the reply then has no
        // body.
        return p == null ? new byte[0] : p.foto;
    }

    static JSONObject guardarDatos(JSONObject b) throws JSONException {
        // This handler reads lower-case keys ("id", "email", ...), unlike the capitalised keys of
        // the others.
        Passenger p = passenger(b.opt("id"));
        if (p == null) return obj("error", "Usuario inexistente");
        String email = dec(b.optString("email")).trim();
        Passenger other = byEmail(email);
        // An email held by another passenger is refused before any field changes; keeping one's
        // own email is allowed.
        if (other != null && other != p) return obj("email", "El email ya pertenece a otro usuario");
        p.nombre = dec(b.optString("nombre")); p.apellido = dec(b.optString("apellido"));
        p.direccion = dec(b.optString("direccion")); p.telefono = dec(b.optString("telefono")); p.email = email;
        String pass = dec(b.optString("pass"));
        // An empty password keeps the old one.
        if (!pass.isEmpty()) p.pass = pass;
        return obj("OK", "Datos guardados");
    }

    /** Multipart upload, part "uploadedfile" whose file name is the user id; 200 "OK" when kept. */
    static Reply guardarImagen(byte[] raw, Headers h) throws JSONException {
        String type = h.getFirst("Content-Type");
        // The boundary comes from the Content-Type, quoted or not: boundary="abc" and boundary=abc
        // both give abc.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!bm.find()) return json(400, obj("error", "not multipart"));
        // The part's data ends at CRLF, "--" and the boundary, so the CRLF before the delimiter is
        // not part of the file.
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // headEnd is the first blank line of the whole body, so only the first part is read: the
        // data runs from headEnd+4 to the next delimiter.
        int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = headEnd < 0 ? -1 : indexOf(raw, delim, headEnd + 4);
        if (end < 0) return json(400, obj("error", "bad multipart body"));
        // The first part's filename is read as the passenger id, so filename="5" stores the photo
        // of passenger 5.
        Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(raw, 0, headEnd, StandardCharsets.ISO_8859_1));
        Passenger p = fm.find() ? passenger(fm.group(1)) : null;
        if (p == null) return json(404, obj("error", "Usuario inexistente"));
        p.foto = Arrays.copyOfRange(raw, headEnd + 4, end);
        return new Reply(200, "OK".getBytes(StandardCharsets.ISO_8859_1), "text/plain");
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            // A plain scan that gives the first match at or after from, or -1 when the needle does
            // not fit in what is left.
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static JSONObject pagosConfig(JSONObject b) throws JSONException {
        if (!"GetToken".equals(b.optString("opcion"))) return obj("error", "Opción desconocida");
        // Tokens look like "sandbox_1_" plus a random hex number, with the counter making each one
        // different.
        return obj("OK", "Token generado", "Token", "sandbox_" + (nextToken++) + "_" + Long.toHexString(RANDOM.nextLong()));
    }

    // ---------------------------------------------------------------- map screen

    static JSONObject listadoVehiculos(JSONObject b) throws JSONException {
        // The locality is found by name only: with coordinates 0,0 an empty name finds none.
        Locality l = locality(dec(b.optString("Localidad")), 0, 0);
        if (l == null) return obj("error", "Localidad desconocida");
        StringBuilder sb = new StringBuilder();
        for (Car c : cars.values()) {
            if (c.tripId != 0 || companies.get(c.companyId).localityId != l.id) continue;
            // Free cars of the locality as "type,lat,lng,id" joined by ";", e.g.
            // "Regular,-31.4,-64.2,3;Max,-31.5,-64.1,8".
            sb.append(sb.length() > 0 ? ";" : "").append(c.tipo).append(',').append(c.lat).append(',').append(c.lng).append(',').append(c.id);
        }
        return obj("OK", sb.toString());
    }

    static JSONArray listadoEventos(JSONObject b) throws JSONException {
        Locality l = locality(dec(b.optString("Localidad")), 0, 0);
        JSONArray arr = new JSONArray();
        // An unknown locality gives an empty array, not an error.
        for (int i = 0; l != null && i < l.events.length(); i++) {
            JSONObject e = l.events.getJSONObject(i);
            arr.put(obj("cant_personas", e.getInt("people"), "latitud", e.getDouble("lat"), "longitud", e.getDouble("lng"),
                    "descripcion", enc(e.getString("description"))));
        }
        return arr;
    }

    static Object listadoEmpresas(JSONObject b) throws JSONException {
        Locality l = locality(dec(b.optString("Localidad")), b.optDouble("Latitud", 0), b.optDouble("Longitud", 0));
        JSONArray arr = new JSONArray();
        for (Company c : companies.values()) {
            if (l == null || c.localityId != l.id) continue;
            // puntaje is rounded to two decimals: 4.256 gives 4.26.
            arr.put(obj("nombre", enc(c.nombre), "votos", c.votos, "puntaje", Math.round(c.puntaje * 100) / 100.0, "id", c.id,
                    "bajada", c.bajada, "ficha", c.ficha, "metros", c.metros, "costo_tiempo", c.costoTiempo));
        }
        // The reply is an array of companies, or an error object when there are none.
        return arr.length() == 0 ? obj("error", "No hay empresas en la localidad") : arr;
    }

    // ---------------------------------------------------------------- requesting and following a car

    static JSONObject ingresaReserva(JSONObject b) throws JSONException {
        Passenger p = passenger(b.opt("IdUsuario"));
        Company c = companies.get(b.optInt("IdEmpresa"));
        if (p == null) return obj("error", enc("Usuario desconocido"));
        if (c == null) return obj("error", enc("Empresa desconocida"));
        Trip t = new Trip();
        t.userId = p.id; t.companyId = c.id; t.tipo = tipo(b);
        t.dirOrigen = dec(b.optString("DirOrigen")); t.latO = b.optDouble("LatitudOrigen", 0); t.lngO = b.optDouble("LongitudOrigen", 0);
        t.localidad = dec(b.optString("Localidad"));
        if (t.localidad.isEmpty()) t.localidad = localityName(c);
        destination(t, b);
        t.observaciones = dec(b.optString("Observaciones"));
        t.fecha = now("yyyy-MM-dd"); t.hora = now("HH:mm:ss");
        List<Car> free = freeCars(t, b);
        // With no free car the request fails before an id is taken, so nextTrip does not move and
        // nothing is stored.
        if (free.isEmpty()) return obj("error", enc("No hay vehículos libres en " + c.nombre));
        t.id = nextTrip++;
        trips.put(t.id, t);
        // The nearest free car takes the trip and its driver accepts at once, which queues
        // ViajeAceptado for the passenger.
        assign(t, free.get(0));
        if (b.optBoolean("Favorito")) addFavourite(t);
        // The other free cars, nearest first, go back as ids and tokens, and reasignar takes them
        // back later.
        List<Car> rest = free.subList(1, free.size());
        return obj("OK", "Viaje solicitado", "idViaje", t.id, "idVehiculo", t.carId,
                "IdGCMCercanosFaltantes", ids(rest, true), "IdCercanosFaltantes", ids(rest, false),
                "IdGCMPasajero", p.token == null ? "" : p.token);
    }

    static void destination(Trip t, JSONObject b) {
        // A destination counts when the key DirDestino is present, even empty; missing coordinates
        // are 0.
        t.hasDest = b.has("DirDestino");
        t.dirDestino = t.hasDest ? dec(b.optString("DirDestino")) : "";
        t.latD = b.optDouble("LatitudDestino", 0);
        t.lngD = b.optDouble("LongitudDestino", 0);
    }

    static void addFavourite(Trip t) {
        Favourite f = null;
        // Matching by normalized address and locality means a repeat updates the existing
        // favourite instead of adding one; if several match, the last one found is updated.
        for (Favourite o : favourites.values())
            if (o.userId == t.userId && norm(o.direccion).equals(norm(t.dirOrigen)) && norm(o.localidad).equals(norm(t.localidad))) f = o;
        if (f == null) {
            f = new Favourite();
            f.id = nextFavourite++;
            favourites.put(f.id, f);
        }
        f.userId = t.userId; f.direccion = t.dirOrigen; f.localidad = t.localidad; f.lat = t.latO; f.lng = t.lngO; f.tipo = t.tipo;
    }

    /** The trip goes to the first still-free car of the pending list; none left: the system cancels it. */
    static JSONObject reasignar(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        if (t == null || !t.active()) return obj("error", enc("Viaje inexistente"), "IdCercanosFaltantes", "", "IdGCMCercanosFaltantes", "", "IdGCMPasajero", "");
        Passenger p = passengers.get(t.userId);
        List<Car> pending = new ArrayList<Car>();
        // The pending list comes from the comma-separated ids, keeping their order; cars now busy
        // or of another company drop out. A piece that is not a number throws, and handle turns
        // that into a 500.
        for (String id : b.optString("IdCercanos_faltantes").split(",")) {
            Car c = id.trim().isEmpty() ? null : cars.get(Integer.parseInt(id.trim()));
            if (c != null && c.tripId == 0 && c.companyId == t.companyId) pending.add(c);
        }
        // The old car's acceptance is dropped before the new one is queued, so an undelivered
        // outbox holds only the current car's ViajeAceptado.
        unqueue(p.pushKey(), "ViajeAceptado", t.id);
        release(t);
        String token = p.token == null ? "" : p.token;
        // With no car left the trip is cancelled and the passenger gets ViajeCanceladoSistema
        // instead of an acceptance.
        if (pending.isEmpty()) {
            t.status = "cancelled";
            queue(p.pushKey(), "ViajeCanceladoSistema", obj("IdViaje", t.id));
            return obj("error", enc("No quedan vehículos cercanos"), "IdCercanosFaltantes", "", "IdGCMCercanosFaltantes", "", "IdGCMPasajero", token);
        }
        assign(t, pending.get(0));
        List<Car> rest = pending.subList(1, pending.size());
        return obj("OK", "Viaje reasignado", "idViaje", t.id, "idVehiculo", t.carId,
                "IdGCMCercanosFaltantes", ids(rest, true), "IdCercanosFaltantes", ids(rest, false), "IdGCMPasajero", token);
    }

    static JSONObject cancelarViaje(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        // Bookings cannot be cancelled here; abmReserva deletes them.
        if (t == null || t.scheduled) return obj("error", "Viaje inexistente");
        // A trip already finished or cancelled still gets "OK", with nothing changed.
        if (t.active()) {
            t.status = "cancelled";
            t.penaliza = b.optBoolean("Penaliza");
            release(t);
            unqueue(passengers.get(t.userId).pushKey(), "ViajeAceptado", t.id);
        }
        return obj("OK", "Viaje cancelado");
    }

    static byte[] driverPhoto(JSONObject b) {
        Driver d = drivers.get((int) b.optDouble("Id", 0));
        return d == null ? new byte[0] : d.foto;
    }

    /** The assigned car drives a step toward the passenger on every poll. */
    static JSONObject actualizarPosicion(JSONObject b) throws JSONException {
        Car car = cars.get((int) b.optDouble("IdVehiculo", 0));
        if (car == null) return obj("error", "Vehículo inexistente");
        // Missing user coordinates default to the car's own position, so the step moves it nowhere
        // and the distance is 0.
        double lat = b.optDouble("LatitudUsuario", car.lat), lng = b.optDouble("LongitudUsuario", car.lng);
        step(car, lat, lng);
        int d = (int) Math.round(metres(car.lat, car.lng, lat, lng));
        Trip t = trips.get(car.tripId);
        // Only an assigned trip turns arrived, once the car is within 50 m after this poll's step;
        // a poll 600 m out moves 500 m, and the next one arrives.
        if (t != null && "assigned".equals(t.status) && d <= 50) t.status = "arrived";
        return obj("Latitud", car.lat, "Longitud", car.lng, "Distancia", d);
    }

    static JSONObject yaVoy(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        if (t == null || t.carId == 0) return obj("error", "Viaje inexistente");
        String msg = dec(b.optString("Mensaje"));
        t.mensajes.add(msg);
        // The passenger's message goes to the car's outbox, where a test reads it under the car's
        // token.
        queue(cars.get(t.carId).token(), "MensajePasajero", obj("IdViaje", t.id, "msj", enc(msg)));
        return obj("OK", "Mensaje enviado");
    }

    static JSONObject reportar(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        if (t == null) return obj("error", "Viaje inexistente");
        // The comment is stored as sent, without URL-decoding.
        t.reportes.add(b.optString("Comentario"));
        return obj("OK", "Reporte recibido");
    }

    /** During the ride each query moves the car a step toward the destination and prices the ride so far. */
    static JSONObject consultarViaje(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        // A cancelled trip answers as unknown, while a finished one still returns its final cost
        // and distance.
        if (t == null || t.carId == 0 || "cancelled".equals(t.status)) return obj("error", "Viaje inexistente");
        Car car = cars.get(t.carId);
        if (t.active()) {
            // The first query of an active trip starts the ride: it stamps the start time and puts
            // the car at the pickup.
            if (t.rideStart == 0) startRide(t, car);
            // Without a destination the car stays put and recorrido stays 0, so the cost grows
            // only by time on top of bajada.
            if (t.hasDest) t.recorrido += (int) Math.round(step(car, t.latD, t.lngD));
            // The cost is priced again on every query from the metres driven and the whole minutes
            // so far.
            t.costo = fare(companies.get(t.companyId), t.recorrido, rideMinutes(t));
        }
        // The cost is rounded to cents, e.g. 185.456 gives 185.46.
        return obj("OK", "En viaje", "Costo", Math.round(t.costo * 100) / 100.0, "Recorrido", t.recorrido);
    }

    static void startRide(Trip t, Car car) {
        t.rideStart = System.currentTimeMillis();
        t.status = "riding";
        // The car jumps to the pickup, so the distance driven starts from there and not from
        // wherever the car stood.
        car.lat = t.latO;
        car.lng = t.lngO;
    }

    /** The driver's phone charges the ride (the passenger's "Forzar" push) and reports the details. */
    static void finishRide(Trip t, JSONObject m) throws JSONException {
        // gcmSend calls this when a car's token receives a "Forzar" push for its own active trip.
        Car car = cars.get(t.carId);
        Passenger p = passengers.get(t.userId);
        if (t.rideStart == 0) startRide(t, car);
        if (t.hasDest) {
            // The rest of the way to the destination is added in one go and the car ends there.
            t.recorrido += (int) Math.round(metres(car.lat, car.lng, t.latD, t.lngD));
            car.lat = t.latD;
            car.lng = t.lngD;
        }
        t.rideEnd = System.currentTimeMillis();
        t.costo = fare(companies.get(t.companyId), t.recorrido, rideMinutes(t));
        t.status = "finished";
        release(t);
        // The trip is finished and the car freed either way; only a paid ride gets a total, a
        // transaction id and a Detalle push.
        if ("Forzar".equals(m.optString("Forzar"))) return; // the passenger's payment failed: ended unpaid
        // Propina, the tip, is added to the cost; a missing tip counts as 0.
        t.total = t.costo + m.optDouble("Propina", 0);
        // nextInt(0xfffff) plus 0x100000 lies between 0x100000 and 0x1ffffe, so the suffix always
        // has six hex digits: trip 4 gives something like "TX4-1a2b3c".
        t.transaccion = "TX" + t.id + "-" + Integer.toHexString(RANDOM.nextInt(0xfffff) + 0x100000);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONObject detalles = obj("IdViaje", t.id, "Fecha_ini", f.format(new Date(t.rideStart)), "Fecha_fin", f.format(new Date(t.rideEnd)),
                "Costo", money(t.costo), "Descuento", money(0), "Total", money(t.total), "Transaccion", t.transaccion, "Error", "");
        // The passenger's Detalle push wraps the details under "Detalles", with amounts as
        // two-decimal strings.
        queue(p.pushKey(), "Detalle", obj("Detalles", detalles));
    }

    static JSONObject calificar(JSONObject b) throws JSONException {
        Trip t = trip(b, "IdViaje");
        // Only trips that got a car can be rated, and never a booking.
        if (t == null || t.carId == 0 || t.scheduled) return obj("error", "Viaje inexistente");
        Passenger p = passenger(b.opt("IdUsuario"));
        if (p == null || p.id != t.userId) return obj("error", "El viaje no es de este usuario");
        // Rating an active trip ends it and frees the car, with no fare worked out.
        if (t.active()) { t.status = "finished"; t.rideEnd = System.currentTimeMillis(); release(t); }
        boolean first = t.califConductor == null;
        t.califConductor = b.optDouble("CalifConductor", 0);
        t.califVehiculo = b.optDouble("CalifVehiculo", 0);
        t.obsConductor = dec(b.optString("ObsConductor"));
        t.obsVehiculo = dec(b.optString("ObsVehiculo"));
        if (first) {
            Driver d = cars.get(t.carId).driver;
            // The driver's average takes in the driver score: votes 3 at 4.0 plus a 2 gives
            // (12+2)/4 = 3.5.
            d.calificacion = (d.calificacion * d.votes + t.califConductor) / (d.votes + 1);
            d.votes++;
            Company c = companies.get(t.companyId);
            // The company score averages in the mean of the two scores, so driver 5 and vehicle 3
            // add a 4.
            c.puntaje = (c.puntaje * c.votos + (t.califConductor + t.califVehiculo) / 2) / (c.votos + 1);
            c.votos++;
        }
        return obj("OK", "Calificación enviada");
    }

    // ---------------------------------------------------------------- history and bookings

    static Object listadoViajes(Map<String, String> q) throws JSONException {
        Passenger p = passenger(q.get("Id"));
        if (p == null) return obj("error", "Usuario inexistente");
        JSONArray arr = new JSONArray();
        List<Trip> list = new ArrayList<Trip>(trips.values());
        // Reversing insertion order lists the newest trips first.
        Collections.reverse(list);
        for (Trip t : list)
            if (t.userId == p.id && !t.scheduled) arr.put(obj("id", t.id, "direccion", enc(t.dirOrigen), "fecha", t.fecha, "hora", t.hora));
        return arr;
    }

    static Object listadoReservas(Map<String, String> q) throws JSONException {
        Passenger p = passenger(q.get("Id"));
        if (p == null) return obj("error", "Usuario inexistente");
        List<Trip> list = new ArrayList<Trip>();
        for (Trip t : trips.values()) if (t.userId == p.id && t.scheduled && "scheduled".equals(t.status)) list.add(t);
        // fecha and hora are zero-padded by abmReserva, so comparing the joined strings sorts
        // bookings by time.
        Collections.sort(list, (x, y) -> (x.fecha + x.hora).compareTo(y.fecha + y.hora));
        JSONArray arr = new JSONArray();
        for (Trip t : list) arr.put(obj("id", t.id, "direccion", enc(t.dirOrigen), "fecha", t.fecha, "hora", t.hora));
        return arr;
    }

    static JSONObject verViaje(Map<String, String> q) throws JSONException {
        // A missing or unparsable id gives -1, which no trip has.
        Trip t = trips.get(parseInt(q.get("Id")));
        if (t == null || "deleted".equals(t.status)) return obj("error", "Viaje inexistente");
        Company c = companies.get(t.companyId);
        double tarifa; int distancia;
        // A booking shows the app's own figures; a started ride shows the paid total when there is
        // one, else the cost so far, with the metres driven.
        if (t.scheduled) { tarifa = t.tarifa; distancia = t.distancia; }
        else if (t.rideStart != 0) { tarifa = "finished".equals(t.status) && t.total > 0 ? t.total : t.costo; distancia = t.recorrido; }
        else {
            // A trip never started shows the straight-line distance to its destination, priced
            // with no minutes; a cancelled one shows 0.
            distancia = t.hasDest ? (int) metres(t.latO, t.lngO, t.latD, t.lngD) : 0;
            tarifa = "cancelled".equals(t.status) ? 0 : fare(c, distancia, 0);
        }
        // Coordinates go out as strings and text fields URL-encoded.
        JSONObject o = obj("id", t.id, "fecha", t.fecha, "hora", t.hora, "dir_origen", enc(t.dirOrigen), "dir_destino", enc(t.dirDestino),
                "tarifa", money(tarifa), "distancia", distancia, "latitud_origen", String.valueOf(t.latO),
                "longitud_origen", String.valueOf(t.lngO), "localidad", enc(t.localidad), "observaciones", enc(t.observaciones),
                "estado", t.status);
        // Company and driver appear only once a car has taken the trip.
        if (t.carId != 0) {
            Driver d = cars.get(t.carId).driver;
            o.put("empresa", enc(c.nombre)).put("nombre", enc(d.nombre)).put("apellido", enc(d.apellido));
        }
        // Scores appear only after the trip has been rated.
        if (t.califConductor != null) {
            o.put("puntaje_conductor", t.califConductor).put("obs_conductor", enc(t.obsConductor))
                    .put("puntaje_vehiculo", t.califVehiculo).put("obs_vehiculo", enc(t.obsVehiculo));
        }
        return o;
    }

    static int parseInt(String s) {
        // Accepts "5" or "5.0"; null or unparsable text gives -1.
        try { return (int) Double.parseDouble(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Scheduled bookings: Create, Update or Delete; Date arrives as "y-m-d;h:m:s", unpadded. */
    static JSONObject abmReserva(JSONObject b) throws JSONException {
        String accion = b.optString("Accion");
        if ("Delete".equals(accion)) {
            Trip t = trip(b, "IdViaje");
            if (t == null || !t.scheduled || !"scheduled".equals(t.status)) return obj("error", "La reserva no existe");
            t.status = "deleted";
            return obj("OK", "Reserva eliminada");
        }
        if (!"Create".equals(accion) && !"Update".equals(accion)) return obj("error", "Acción desconocida");
        Passenger p = passenger(b.opt("IdUsuario"));
        Company c = companies.get(b.optInt("IdEmpresa"));
        if (p == null) return obj("error", "Usuario desconocido");
        if (c == null) return obj("error", "Empresa desconocida");
        // The Date field must match the whole pattern; unpadded parts are fine, as in month 3, day
        // 5 and "9:7:0".
        Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2});(\\d{1,2}):(\\d{1,2}):(\\d{1,2})").matcher(b.optString("Date").trim());
        if (!m.matches()) return obj("error", "Fecha inválida");
        Trip t;
        if ("Update".equals(accion)) {
            t = trip(b, "IdViaje");
            // Update needs an existing booking that is still scheduled and belongs to the same
            // passenger.
            if (t == null || !t.scheduled || t.userId != p.id || !"scheduled".equals(t.status)) return obj("error", "La reserva no existe");
        } else {
            t = new Trip();
            t.id = nextTrip++;
            t.scheduled = true;
            t.status = "scheduled";
            t.userId = p.id;
            trips.put(t.id, t);
        }
        t.companyId = c.id;
        // The parts are zero-padded, so month 3, day 5 and 9:7:0 give "-03-05" and "09:07:00".
        t.fecha = String.format(Locale.US, "%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        t.hora = String.format(Locale.US, "%02d:%02d:%02d", Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        t.dirOrigen = dec(b.optString("DirOrigen"));
        t.latO = b.optDouble("LatitudOrigen", 0);
        t.lngO = b.optDouble("LongitudOrigen", 0);
        String loc = dec(b.optString("Localidad"));
        // A locality given in the request wins; otherwise an existing one is kept, then the
        // nearest address's locality, then the company's.
        if (!loc.isEmpty()) t.localidad = loc;
        else if (t.localidad.isEmpty()) { Address a = nearest(t.latO, t.lngO); t.localidad = a != null ? a.locality : localityName(c); }
        // The destination is replaced on update too, so leaving out DirDestino clears it.
        destination(t, b);
        t.observaciones = dec(b.optString("Observaciones"));
        t.tarifa = b.optDouble("Tarifa", 0);
        t.distancia = (int) b.optDouble("Distancia", 0);
        return obj("OK", "Reserva guardada", "IdViaje", t.id);
    }

    static Object favoritos(JSONObject b) throws JSONException {
        Passenger p = passenger(b.opt("IdUsuario"));
        if (p == null) return obj("error", "Usuario inexistente");
        String accion = b.optString("Accion");
        if ("Listado".equals(accion)) {
            JSONArray arr = new JSONArray();
            for (Favourite f : favourites.values())
                if (f.userId == p.id)
                    arr.put(obj("id", f.id, "direccion", enc(f.direccion), "latitud", f.lat, "longitud", f.lng, "localidad", enc(f.localidad), "tipo", f.tipo));
            return arr;
        }
        if ("Delete".equals(accion)) {
            // A favourite of another passenger counts as missing.
            Favourite f = favourites.get(parseInt(b.optString("IdFavorito")));
            if (f == null || f.userId != p.id) return obj("error", "Favorito inexistente");
            favourites.remove(f.id);
            return obj("OK", "Favorito eliminado");
        }
        // An Accion other than Listado or Delete is refused.
        return obj("error", "Acción desconocida");
    }

    // ---------------------------------------------------------------- geocoders and directions

    /** geo.example: the nearest address-book entry within 3 km, as ["street, locality, country"]. */
    static JSONArray reverse(Map<String, String> q) {
        // Missing or bad coordinates become 0, and nearest gives null for 0,0, so the reply is
        // [""].
        Address a = nearest(parseDouble(q.get("lat")), parseDouble(q.get("lng")));
        return new JSONArray().put(a == null ? "" : a.formatted());
    }

    static double parseDouble(String s) {
        try { return Double.parseDouble(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Google geocoding: every word of the text must begin a word of "street, locality, country"
     * (case and accents ignored).
     */
    static JSONObject geocode(Map<String, String> q) throws JSONException {
        JSONArray results = new JSONArray();
        // Empty text gives the single word "", which the check below turns into ZERO_RESULTS.
        List<String> words = Arrays.asList(norm(q.get("address")).split(" "));
        // At most 10 results, in address-book order.
        for (int i = 0; i < addresses.size() && results.length() < 10; i++) {
            Address a = addresses.get(i);
            List<String> have = Arrays.asList(norm(a.formatted()).split(" "));
            boolean match = !words.get(0).isEmpty();
            for (String w : words) {
                boolean found = false;
                // Each typed word needs some address word starting with it: "san mart" matches
                // "San Martín 100, ...".
                for (String h : have) found |= h.startsWith(w);
                match &= found;
            }
            if (!match) continue;
            results.put(obj("formatted_address", a.formatted(),
                    "geometry", obj("location", obj("lat", a.lat, "lng", a.lng)),
                    "types", new JSONArray().put("street_address")));
        }
        return obj("status", results.length() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
    }

    /** Google directions: one route, a straight line cut in four steps. */
    static JSONObject directions(Map<String, String> q) throws JSONException {
        // Origin and destination must each be "lat,lng". A missing one becomes "null", which
        // splits into one piece and gives INVALID_REQUEST.
        String[] o = String.valueOf(q.get("origin")).split(","), d = String.valueOf(q.get("destination")).split(",");
        if (o.length != 2 || d.length != 2) return obj("status", "INVALID_REQUEST", "routes", new JSONArray());
        double la1 = parseDouble(o[0]), ln1 = parseDouble(o[1]), la2 = parseDouble(d[0]), ln2 = parseDouble(d[1]);
        int total = (int) Math.round(metres(la1, ln1, la2, ln2));
        JSONArray steps = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // Four equal parts by linear interpolation in degrees: step 2 runs from 25% to 50% of
            // the way.
            double a = i / 4.0, z = (i + 1) / 4.0;
            steps.put(obj("start_location", obj("lat", la1 + (la2 - la1) * a, "lng", ln1 + (ln2 - ln1) * a),
                    "end_location", obj("lat", la1 + (la2 - la1) * z, "lng", ln1 + (ln2 - ln1) * z)));
        }
        // The leg has a total distance in metres and the steps, and nothing more.
        JSONObject leg = obj("distance", obj("value", total), "steps", steps);
        return obj("status", "OK", "routes", new JSONArray().put(obj("legs", new JSONArray().put(leg))));
    }

    // ---------------------------------------------------------------- push sender

    /** GCM: records {to, data} in the outbox of "to" (data values as strings); a driver's phone reacts. */
    static JSONObject gcmSend(JSONObject b) throws JSONException {
        String to = b.optString("to", "");
        JSONObject data = b.optJSONObject("data");
        if (to.isEmpty() || data == null)
            return obj("success", 0, "failure", 1, "results", new JSONArray().put(obj("error", "MissingRegistration")));
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Every data value becomes a string, so a nested mensaje object is stored as its JSON
        // text.
        for (Iterator<String> it = data.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, String.valueOf(data.get(k))); }
        queue(to, m);
        // A Forzar push sent to a car's token ends that car's ride, as the driver's phone would.
        if (to.startsWith(CAR_TOKEN) && "Forzar".equals(m.get("titulo"))) {
            JSONObject msg = data.optJSONObject("mensaje");
            // mensaje may arrive as an object or as JSON text; the text is parsed through body, so
            // bad text gives an empty object and no trip.
            if (msg == null) msg = body(String.valueOf(m.get("mensaje")).getBytes(StandardCharsets.ISO_8859_1));
            Trip t = trip(msg, "IdViaje");
            Car car = cars.get(parseInt(to.substring(CAR_TOKEN.length())));
            // The ride ends only when this car holds the trip and the trip is still active; either
            // way the push stays queued.
            if (t != null && car != null && t.carId == car.id && t.active()) finishRide(t, msg);
        }
        // Any push with a recipient and data gets a success reply like the real sender's.
        return obj("multicast_id", RANDOM.nextInt(Integer.MAX_VALUE), "success", 1, "failure", 0,
                "results", new JSONArray().put(obj("message_id", "0:" + System.currentTimeMillis())));
    }
}
