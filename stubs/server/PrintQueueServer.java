/*
 * Stand-in for the app's server, which keeps the print queue and is no part of this project: a
 * small HTTPS server on this machine with a queue per codigo at /impressao-termica.
 *   GET  /impressao-termica?codigo=C         {"jobs":[{"id":"…","data":"<Base64>"}]}, oldest first
 *   PUT  /impressao-termica?codigo=C, bytes  queues the bytes as a job and answers its id
 *   POST /impressao-termica, codigo=C&id=N   confirms a printed job, which leaves the queue
 * Its key and certificate are target/queue.p12 (password changeit), made by build-res.sh with
 * keytool. Start: java -cp target/classes server.PrintQueueServer 8443
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PrintQueueServer {
    private final Map<String, Map<String, byte[]>> queues = new HashMap<>();
    private final HttpsServer server;
    private int lastId;

    public PrintQueueServer(int port, String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/impressao-termica", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        PrintQueueServer s = new PrintQueueServer(Integer.parseInt(args[0]), "target/queue.p12", "changeit");
        System.out.println("https://localhost:" + s.port() + "/impressao-termica");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String add(String codigo, byte[] data) {
        String id = String.valueOf(++lastId);
        queues.computeIfAbsent(codigo, c -> new LinkedHashMap<>()).put(id, data);
        return id;
    }

    public synchronized int size(String codigo) {
        return queues.getOrDefault(codigo, Map.of()).size();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String codigo = params.getOrDefault("codigo", "");
        String answer;
        if ("GET".equals(ex.getRequestMethod())) {
            StringJoiner jobs = new StringJoiner(",", "{\"jobs\":[", "]}");
            queues.getOrDefault(codigo, Map.of()).forEach((id, data) -> jobs.add(
                    "{\"id\":\"" + id + "\",\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}"));
            answer = jobs.toString();
        } else if ("PUT".equals(ex.getRequestMethod())) {
            answer = add(codigo, body);
        } else {
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            Map<String, byte[]> queue = queues.get(form.get("codigo"));
            answer = queue != null && queue.remove(form.get("id")) != null ? "ok" : null;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
