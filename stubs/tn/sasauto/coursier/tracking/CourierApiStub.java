package tn.sasauto.coursier.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the courier API server: on 127.0.0.1, POST /tracking/points with the Bearer token
 * it was started with gets 201 (else 401), and each point of the JSON array sent is printed.
 * By itself: {@code java stubs/tn/sasauto/coursier/tracking/CourierApiStub.java PORT TOKEN}.
 */
final class CourierApiStub {

    final List<String> points = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    CourierApiStub(int port, String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tracking/points", exchange -> answer(exchange, "Bearer " + token));
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    private void answer(HttpExchange exchange, String bearer) throws IOException {
        boolean ok = bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher point = Pattern.compile("\\{[^{}]*\\}")
                .matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (ok && point.find()) {
            points.add(point.group());
            System.out.println("point reçu : " + point.group());
        }
        exchange.sendResponseHeaders(ok ? 201 : 401, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API coursier (stand-in) : "
                + new CourierApiStub(Integer.parseInt(args[0]), args[1]).url());
    }
}
