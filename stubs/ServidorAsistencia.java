/*
 * Stand-in for the company's servers, which can't be had here: the web server behind
 * http(s)://asistencia.example/asistencia/ and the local-network checker valida_red.php.
 * The app's URLs stay as they are: the JVM's proxy settings (-Dhttp.proxyHost, -Dhttp.proxyPort)
 * send every http request here, and each absolute URI is routed by its path. An https request
 * comes as a CONNECT to https.proxyPort, which is joined to the HTTPS server of this stand-in; its key
 * is the one in the store that javax.net.ssl.trustStore names (made by keytool in pom.xml).
 * The requests that carry the device's id are answered over https only.
 * Every answer is computed from the request and the data in stubs/datos.txt.
 */
package com.syneza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorAsistencia {

    private static final Path CARPETA = Path.of("stubs");

    String version;
    String red;
    private final Map<String, String[]> empleados = new HashMap<>();
    private final Map<String, String> dispositivos = new HashMap<>();
    private final List<String[]> asistencias = new ArrayList<>();
    private final HttpServer server;
    private final HttpsServer seguro;
    private final ServerSocket tunel;

    /** Reads stubs/datos.txt and listens on the ports that http.proxyPort and https.proxyPort name. */
    public static ServidorAsistencia iniciar() throws IOException, GeneralSecurityException {
        return new ServidorAsistencia(Integer.getInteger("http.proxyPort"), Integer.getInteger("https.proxyPort"),
                CARPETA.resolve("datos.txt"));
    }

    public ServidorAsistencia(int puerto, int puertoTunel, Path datos) throws IOException, GeneralSecurityException {
        for (String linea : Files.readAllLines(datos)) {
            if (linea.isBlank() || linea.startsWith("#")) continue;
            String[] c = linea.split("\\|", -1);
            switch (c[0]) {
                case "version": version = c[1]; break;
                case "red": red = c[1]; break;
                case "empleado": empleados.put(c[1], c); break;
                case "dispositivo": dispositivos.put(c[1], c[2]); break;
                case "asistencia": asistencias.add(c); break;
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/", this::atender);
        server.start();

        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        llaves.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), clave), clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(llaves.getKeyManagers(), null, null);
        seguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        seguro.setHttpsConfigurator(new HttpsConfigurator(tls));
        seguro.createContext("/", this::atender);
        seguro.start();

        tunel = new ServerSocket(puertoTunel, 0, InetAddress.getByName("127.0.0.1"));
        hilo(() -> {
            try {
                while (true) {
                    Socket cliente = tunel.accept();
                    hilo(() -> conectar(cliente));
                }
            } catch (IOException cerrado) {
                // detener() closed the socket
            }
        });
    }

    public void detener() throws IOException {
        server.stop(0);
        seguro.stop(0);
        tunel.close();
    }

    private static void hilo(Runnable tarea) {
        Thread t = new Thread(tarea);
        t.setDaemon(true);
        t.start();
    }

    /** Answers a CONNECT (its head is skipped up to its blank line) and joins the client to the HTTPS server. */
    private void conectar(Socket cliente) {
        try (cliente; Socket destino = new Socket("127.0.0.1", seguro.getAddress().getPort())) {
            InputStream entrada = cliente.getInputStream();
            for (int fin = 0, b; fin < 4 && (b = entrada.read()) >= 0; ) {
                fin = b == "\r\n\r\n".charAt(fin) ? fin + 1 : b == '\r' ? 1 : 0;
            }
            cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            hilo(() -> {
                try (cliente) {
                    destino.getInputStream().transferTo(cliente.getOutputStream());
                } catch (IOException cerrado) {
                    // either side closed the connection
                }
            });
            entrada.transferTo(destino.getOutputStream());
        } catch (IOException cerrado) {
            // either side closed the connection
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        boolean https = ex instanceof HttpsExchange;
        Map<String, String> p = parametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] cuerpo;
        try {
            if (ruta.equals("/asistencia/version.txt")) {
                cuerpo = version.getBytes(StandardCharsets.UTF_8);
            } else if (ruta.equals("/valida_red.php")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                cuerpo = json(new JSONObject().put("status", ip.startsWith(red) ? "ok" : "fuera_de_red"));
            } else if (https && ruta.equals("/asistencia/verificar_dispositivo.php")) {
                String[] e = empleados.get(dispositivos.get(p.get("device_id")));
                JSONObject r = new JSONObject().put("status", e == null ? "error" : "success");
                if (e != null) {
                    r.put("contact_id", e[2]).put("contact_name", e[3]).put("turno", e[4])
                            .put("photo_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/asistencia/fotos/" + e[5]);
                }
                cuerpo = json(r);
            } else if (https && ruta.equals("/asistencia/registrar_dispositivo.php")) {
                boolean conocido = empleados.containsKey(p.get("codigo"));
                if (conocido) dispositivos.put(p.get("device_id"), p.get("codigo"));
                cuerpo = json(conocido ? new JSONObject().put("status", "success")
                        : new JSONObject().put("status", "error").put("message", "Código de empleado no encontrado"));
            } else if (https && ruta.equals("/asistencia/asistencias.php")) {
                JSONArray filas = new JSONArray();
                for (String[] a : asistencias) {
                    if (!a[1].equals(p.get("contact_id"))) continue;
                    filas.put(new JSONObject()
                            .put("day_name", LocalDate.parse(a[2]).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH))
                            .put("date_in", a[2]).put("entrada", nulo(a[3])).put("salida", nulo(a[4])).put("bono", nulo(a[5])));
                }
                cuerpo = filas.toString().getBytes(StandardCharsets.UTF_8);
            } else if (ruta.startsWith("/asistencia/fotos/")) {
                cuerpo = Files.readAllBytes(CARPETA.resolve(ruta.substring("/asistencia/fotos/".length())));
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", ruta.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    private static Object nulo(String valor) {
        return valor.isEmpty() ? JSONObject.NULL : valor;
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parametros(String cuerpo) {
        Map<String, String> p = new HashMap<>();
        for (String par : cuerpo.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }
}
