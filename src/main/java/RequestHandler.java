/*
 * Exposes the chat database operations as HTTP GET routes on one HttpServer. startServer registers
 * one context per path, each a lambda that turns the decoded query map into SQLDatabaseCalls
 * calls. handle runs the lambda, serializes a non-null result with Gson, and writes the status and
 * body. Every route goes through the single db object built in the constructor.
 */
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the chat routes over HTTP on port 8080; every route reads its inputs from the URL query
 * and runs on the server's single dispatcher thread, since all of them share one connection.
 */
public class RequestHandler {
    private static final String DB_USER = "postgres";
    private static final String DB_PASSWORD = "postgres";
    private static final int PORT = 8080;

    /**
     * Package-private and shared by every route, so tests can reach its connection through it.
     */
    SQLDatabaseCalls db = null;
    Gson gson = new Gson();

    public RequestHandler() {
        db = new SQLDatabaseCalls(DB_USER, DB_PASSWORD);
    }

    /**
     * Creates the manifold table and its seeded rooms before any relation is built, then starts
     * serving; returns once the server runs.
     */
    public void startServer() throws Exception {
        db.createManifold("main-chat", "SERVER");
        // A backlog of 0 leaves the pending-connection queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        // Each ping runs these five database steps in this fixed order, then answers an empty 200
        // because the lambda returns null.
        server.createContext("/ping", exchange -> handle(exchange, p -> {
            db.storePing(p.get("username"));
            db.storeFakeUsers();
            db.deleteUserIfInactive();
            db.deleteUserRelations();
            db.insertUserRelation(p.get("username"));
            return null;
        }));
        server.createContext("/users", exchange -> handle(exchange, p -> db.retrieveUserList()));
        server.createContext("/manifold", exchange -> handle(exchange, p -> {
            db.createManifold(p.get("name"), p.get("username"));
            return null;
        }));
        // The message is stored before the other participant's window is opened, and the tests see
        // this as newMessage true in that user's activity.
        server.createContext("/message", exchange -> handle(exchange, p -> {
            db.storeMessage(p.get("chatEnvironment"), p.get("username"), p.get("message"));
            db.openOtherUserWindow(p.get("username"), p.get("chatEnvironment"));
            return null;
        }));
        // An absent query parameter reaches the database call as null, since the map has no entry
        // for it.
        server.createContext("/messages", exchange -> handle(exchange, p -> db.retrieveMessages(p.get("chatEnvironment"))));
        server.createContext("/open", exchange -> handle(exchange, p -> {
            db.openUserWindow(p.get("username"), p.get("chatEnvironment"));
            return null;
        }));
        server.createContext("/close", exchange -> handle(exchange, p -> {
            db.closeUserWindow(p.get("username"), p.get("chatEnvironment"));
            return null;
        }));
        server.createContext("/dms", exchange -> handle(exchange, p -> db.retrieveDMList(p.get("username"))));
        server.createContext("/activity", exchange -> handle(exchange, p -> db.retrieveActivity(p.get("username"))));
        server.start();
        System.out.println("Server started on port " + PORT);
    }

    /**
     * Answers a route's list as JSON, a route without one with an empty 200, and a chat name that
     * cannot be split with 400 and the reason.
     */
    private void handle(HttpExchange exchange, Function<Map<String, String>, Object> route) {
        // Closing the exchange ends the response and frees the connection on every path, failures
        // included.
        try (exchange) {
            int status = 200;
            String body = "";
            try {
                Object result = route.apply(queryParams(exchange.getRequestURI().getRawQuery()));
                if (result != null) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    body = gson.toJson(result);
                }
            } catch (IllegalArgumentException e) {
                status = 400;
                body = e.getMessage();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. A route returning null leaves body
            // as "", which is 0 bytes, so -1 is sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw query is split on & and = before decoding, so an encoded %26 or %3D stays inside its
     * value, and URLDecoder turns + into a space. For example, "message=hi+amy&x" yields
     * message="hi amy" and x="". A repeated key keeps its last value.
     */
    private static Map<String, String> queryParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            // Limit 2 keeps any later '=' signs in the value, so "a=b=c" gives key a and value
            // "b=c".
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
