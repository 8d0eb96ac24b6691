// Stand-in for the port's shipping portal, a server that can't be had here: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers Android_Shipdetailsall.aspx on any host and path as the app
// reads it, and keeps and prints each report it accepts. It does not check chk_string, which takes the
// portal's own secret key. Run alone: java stubs/shipping-portal/portal/ShippingPortal.java 8080
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShippingPortal {
    private static final String[] REQUIRED = {"userId", "voyage", "actArrival", "exptArrival", "actDeparture", "exptDeparture"};

    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ShippingPortal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        URI uri = exchange.getRequestURI();
        if (!uri.getPath().endsWith("Android_Shipdetailsall.aspx")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] field = pair.split("=", 2);
            report.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        String message = "Details updated succesfully";
        for (String field : REQUIRED) {
            if (report.getOrDefault(field, "").isEmpty()) {
                message = field + " is missing";
                break;
            }
        }
        if (message.startsWith("Details")) {
            reports.add(report);
            System.out.println("Shipping portal: report " + report);
        }
        byte[] body = ("{\"Ship Details\":[{\"Message\":\"" + message + "\"}]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ShippingPortal(port);
        System.out.println("Shipping portal stand-in on localhost:" + port);
    }
}
