// A stand-in for the remote icon server, serving the .svg files of a folder. It runs on a plain
// JVM; the app reaches it through the system property icon_url.
package iconserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers GET .../&lt;source&gt; with a JSON array of {"title", "svg"}, one per .svg file of
 * folder/&lt;source&gt;/ when that folder exists, else of the folder itself, sorted by file name.
 */
public class IconServer {

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port; getAddress().getPort() tells it).
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String source = path.substring(path.lastIndexOf('/') + 1);
            File dir = new File(folder, source);
            // Only a plain sub-folder name is taken; anything else serves the folder itself.
            if (source.isEmpty() || ".".equals(source) || "..".equals(source) || !dir.isDirectory()) {
                dir = folder;
            }
            byte[] body = listIcons(dir).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String listIcons(File dir) throws IOException {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile() && f.getName().endsWith(".svg")) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        StringBuilder sb = new StringBuilder("[");
        for (File f : files) {
            String name = f.getName();
            String svg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"title\":").append(quote(name.substring(0, name.length() - 4)))
                    .append(",\"svg\":").append(quote(svg)).append('}');
        }
        return sb.append(']').toString();
    }

    /**
     * The text as a JSON string literal.
     */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Arguments: the folder and the port (0 or none for a free one). Prints the base URL to pass
     * as the system property icon_url.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: IconServer FOLDER [PORT]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
