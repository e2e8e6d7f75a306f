/*
 * Stand-in for the campus network's login portal, which can't be had here. It was written from
 * DataStorage's calls, not from any real portal: POST /login, /info and /logout with form fields,
 * plain-text replies. Accounts come from the arguments; sessions live in memory.
 *
 *   java stubs/portal/PortalServer.java PORT name:password:bytes ...
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PortalServer {
    /** name -> {password, bytes used} */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** name -> {client address, MAC, login time in ms} */
    private final Map<String, String[]> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    /** Starts the portal on the port (0 for a free one) with accounts given as name:password:bytes. */
    public static HttpServer start(int port, String... accounts) throws IOException {
        PortalServer portal = new PortalServer();
        for (String account : accounts) {
            String[] parts = account.split(":");
            portal.accounts.put(parts[0], new String[]{parts[1], parts[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", portal::handle);
        server.start();
        System.out.println("portal listening on port " + server.getAddress().getPort());
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        String reply;
        int status = 200;
        if (path.equals("/login")) {
            reply = login(form.get("username"), form.get("password"), form.get("mac"), client);
        } else if (path.equals("/info")) {
            reply = info(client);
        } else if (path.equals("/logout")) {
            reply = sessions.remove(form.get("username")) != null ? "logout_ok" : "not_online_error";
        } else {
            reply = "unknown request";
            status = 404;
        }
        form.remove("password");
        System.out.println(path + " from " + client + " " + form + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String name, String password, String mac, String client) {
        String[] account = accounts.get(name);
        if (account == null) {
            return "login_error#E2531: User not found.";
        }
        if (!account[0].equals(password)) {
            return "login_error#E2553: Password is error.";
        }
        String[] session = sessions.get(name);
        if (session != null && !session[1].equals(mac)) {
            return "login_error#E2901: (Third party 1)Limit Users Err";
        }
        if (session == null) {
            sessions.put(name, new String[]{client, mac, String.valueOf(System.currentTimeMillis())});
        }
        return "success";
    }

    private String info(String client) {
        for (Map.Entry<String, String[]> session : sessions.entrySet()) {
            if (session.getValue()[0].equals(client)) {
                long seconds = (System.currentTimeMillis() - Long.parseLong(session.getValue()[2])) / 1000;
                return session.getKey() + "," + seconds + "," + accounts.get(session.getKey())[1] + "," + client;
            }
        }
        return "not_online";
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
