// Stand-in for the maker's web service (a server that can't be had here): a small HTTP server on
// 127.0.0.1 that answers the app's REST calls, routed by the last part of the path, JSON in and
// out, from what the app sent it and from its tables in stubs/servicio_web.json.
package simulador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicioWebSimulado {
    /** The setting that points the app's URLs at this server. */
    public static final String PROPIEDAD = "operador.servidor";

    private final HttpServer servidor;
    private final JSONObject tablas;
    /** Device MAC -> phone MAC -> that phone's last upload of it ("de" of OWS008). */
    public final Map<String, Map<String, JSONObject>> dispositivos = new ConcurrentHashMap<>();
    /** Phone MAC -> {"de": name, "tk": push token} (BPJ002). */
    public final Map<String, JSONObject> telefonos = new ConcurrentHashMap<>();
    /** Device MAC -> the phone's reports of a remote action on it (OWS015), oldest first. */
    public final Map<String, List<JSONObject>> reportes = new ConcurrentHashMap<>();
    /** Device MAC -> phone asked to shut it down (OWS006), until that phone reports it done. */
    public final Map<String, String> solicitudes = new ConcurrentHashMap<>();
    /** Every request, as "SERVICE json". */
    public final List<String> peticiones = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ServicioWebSimulado() throws IOException, JSONException {
        tablas = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servicio_web.json")), StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        System.setProperty(PROPIEDAD, "http://127.0.0.1:" + servidor.getAddress().getPort());
    }

    /** The setting keeps pointing here, so a late call is refused on this machine. */
    public void detener() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String servicio = ruta.substring(ruta.lastIndexOf('/') + 1);
        byte[] salida;
        try (InputStream entrada = intercambio.getRequestBody()) {
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            entrada.transferTo(leido);
            // the app's StringEntity writes ISO-8859-1 and names no charset
            String texto = leido.toString(StandardCharsets.ISO_8859_1.name());
            peticiones.add(servicio + " " + texto);
            JSONObject respuesta = responder(servicio, texto.isEmpty() ? new JSONObject() : new JSONObject(texto));
            salida = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            intercambio.sendResponseHeaders(200, salida.length);
        } catch (Exception ex) {
            salida = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(500, salida.length);
        }
        try (OutputStream cuerpo = intercambio.getResponseBody()) {
            cuerpo.write(salida);
        }
    }

    private synchronized JSONObject responder(String servicio, JSONObject dato) throws JSONException {
        JSONObject r = new JSONObject();
        switch (servicio) {
            case "OWS008": { // carga de un dispositivo por un teléfono
                JSONObject de = dato.getJSONObject("de");
                dispositivos.computeIfAbsent(de.getString("ui"), k -> new ConcurrentHashMap<>()).put(dato.getString("ie"), de);
                return r.put("ok", 1);
            }
            case "OWS003": { // estado en línea de un dispositivo
                String telefono = telefonoConectado(dato.getString("ie"));
                if (telefono == null)
                    return r.put("el", 0).put("es", 0).put("eo", 0).put("iu", "");
                JSONObject de = dispositivos.get(dato.getString("ie")).get(telefono);
                return r.put("el", 1).put("es", Integer.parseInt(de.getString("ue"))).put("eo", de.getInt("eo")).put("iu", telefono);
            }
            case "OWS006": // solicitud de apagado remoto
                return solicitarApagado(dato);
            case "OWS015": { // reporte del teléfono sobre una acción remota
                String equipo = null;
                for (Map.Entry<String, String> s : solicitudes.entrySet())
                    if (s.getValue().equals(dato.getString("ie")))
                        equipo = s.getKey();
                for (Map.Entry<String, Map<String, JSONObject>> cargas : dispositivos.entrySet())
                    if (equipo == null && cargas.getValue().containsKey(dato.getString("ie")))
                        equipo = cargas.getKey();
                if (equipo == null)
                    return r.put("er", 1);
                dato.put("fe", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                reportes.computeIfAbsent(equipo, k -> new ArrayList<>()).add(dato);
                if (dato.getInt("ej") == 1)
                    solicitudes.remove(equipo);
                return r.put("er", 0);
            }
            case "OWS014": // última acción remota de un dispositivo
                return ultimaAccion(dato.getString("ie"));
            case "BGJ001": { // nombre de un teléfono
                JSONObject telefono = telefonos.get(dato.getString("id"));
                return r.put("nd", telefono != null ? telefono.getString("de") : "<<No Identificado>>");
            }
            case "BPJ002": // registro del teléfono y su token push
                telefonos.put(dato.getString("ie"), new JSONObject().put("de", dato.getString("de")).put("tk", dato.getString("tk")));
                return r.put("er", 0);
            case "BPJ006": { // versiones de las tablas
                JSONArray si = new JSONArray();
                JSONObject versiones = tablas.getJSONObject("versiones");
                for (java.util.Iterator<String> it = versiones.keys(); it.hasNext(); ) {
                    String tabla = it.next();
                    si.put(new JSONObject().put("tb", tabla).put("vt", versiones.getInt(tabla)));
                }
                return r.put("dt", new JSONObject().put("si", si));
            }
            case "BPJ005":
                return r.put("si", new JSONObject().put("dt", tablas.getJSONArray("festivos")));
            case "BPJ004":
                return r.put("si", new JSONObject().put("dt", tablas.getJSONArray("ciudades")));
            case "OWS011":
                return r.put("si", new JSONObject().put("dt", tablas.getJSONArray("restricciones")));
            default:
                return r.put("er", 9);
        }
    }

    private JSONObject solicitarApagado(JSONObject dato) throws JSONException {
        JSONObject r = new JSONObject().put("no", "");
        String equipo = dato.getString("eq");
        String conectado = telefonoConectado(equipo);
        JSONObject solicitante = telefonos.get(dato.getString("id"));
        if (dato.getInt("ac") != 1)
            return r.put("er", 9);
        if (!dispositivos.containsKey(equipo))
            return r.put("er", 1);
        if (conectado == null)
            return r.put("er", 2);
        JSONObject telefono = telefonos.get(conectado);
        if (telefono == null)
            return r.put("er", 3);
        if (telefono.getString("tk").isEmpty())
            return r.put("er", 4);
        if (solicitante == null)
            return r.put("er", 5);
        if (solicitante.getString("tk").isEmpty())
            return r.put("er", 6);
        if (solicitudes.containsKey(equipo))
            return r.put("er", 8);
        solicitudes.put(equipo, conectado);
        return r.put("er", 0).put("no", telefono.getString("de"));
    }

    /** The phone whose last upload of the device says it holds the link, or null. */
    private String telefonoConectado(String equipo) throws JSONException {
        Map<String, JSONObject> cargas = dispositivos.get(equipo);
        if (cargas != null)
            for (Map.Entry<String, JSONObject> carga : cargas.entrySet())
                if ("1".equals(carga.getValue().getString("co")))
                    return carga.getKey();
        return null;
    }

    private JSONObject ultimaAccion(String equipo) throws JSONException {
        JSONObject r = new JSONObject().put("po", "").put("fe", "").put("es", "").put("co", "").put("de", "").put("ob", "");
        if (!dispositivos.containsKey(equipo))
            return r.put("er", 1);
        List<JSONObject> lista = reportes.get(equipo);
        if (lista == null || lista.isEmpty())
            return r.put("er", 0);
        JSONObject ultimo = lista.get(lista.size() - 1);
        String posicion = "";
        for (JSONObject reporte : lista)
            if (!reporte.getString("po").isEmpty())
                posicion = reporte.getString("po");
        return r.put("er", 0).put("po", posicion).put("fe", ultimo.getString("fe"))
                .put("es", ultimo.getInt("ej") == 1 ? "Finalizada" : "En proceso")
                .put("co", ultimo.getInt("ac") == 0 ? "Apagado remoto" : "Encendido remoto")
                .put("de", ultimo.getString("ob")).put("ob", ultimo.getString("dt"));
    }
}
