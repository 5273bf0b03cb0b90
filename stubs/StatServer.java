// Stand-in for the route and stat server that Stats calls (a server that can't be had here).
// Run: java stubs/StatServer.java ADDRESS WEIGHT [ADDRESS WEIGHT ...]
// On port 80 of each ADDRESS it serves /routes.txt, one line "ADDRESS WEIGHT" a pair, and takes
// POST /u/<name>.php, printing "ADDRESS PATH CODE" for each code that it receives.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatServer {
    public static void main(String[] args) throws Exception {
        StringBuilder routes = new StringBuilder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            routes.append(args[i]).append(' ').append(args[i + 1]).append('\n');
        }
        byte[] listing = routes.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < args.length; i += 2) {
            String address = args[i];
            HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
            server.createContext("/routes.txt", exchange -> {
                exchange.sendResponseHeaders(200, listing.length);
                exchange.getResponseBody().write(listing);
                exchange.close();
            });
            server.createContext("/u/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean ok = "POST".equals(exchange.getRequestMethod()) && path.endsWith(".php");
                if (ok) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String code = body.startsWith("code=") ? URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8) : "";
                    System.out.println(address + " " + path + " " + code);
                }
                exchange.sendResponseHeaders(ok ? 200 : 404, -1);
                exchange.close();
            });
            server.start();
        }
        System.out.println("listening");
    }
}
