import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the messenger API server, which can't be had here: it takes only
 * POST /api/devices/push-token, answers 401 without a Bearer token, else prints the
 * token's owner (the Bearer token) and the JSON body and answers 200.
 * Start: java stubs/MessengerApiStub.java PORT (on 127.0.0.1).
 */
public class MessengerApiStub {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/devices/push-token", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 401;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (authorization != null && authorization.startsWith("Bearer ")) {
                String registration = authorization.substring(7) + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(registration);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Messenger API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
