package server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the publisher's lottery server that the phone-number entry sends to. It answers
 * GET /sanjie/f/game.aspx?number=..&ua=..&name=.., checks that the number has eleven digits,
 * appends each entry as a line to the file named on the command line, and answers with a short
 * text naming the number; a bad number gets status 400. The game reaches it as its HTTP proxy
 * (-Dhttp.proxyHost, -Dhttp.proxyPort), so the URL in the game stays as it is.
 *
 * Usage: java server.LotteryServer PORT ENTRIES_FILE
 */
public final class LotteryServer {

    private final HttpServer http;
    private final String entries;

    public LotteryServer(int port, String entries) throws IOException {
        this.entries = entries;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/sanjie/f/game.aspx", this::answer);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String number = query.get("number");
        String body;
        int status;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "GET only";
        } else if (number == null || !number.matches("[0-9]{11}")) {
            status = 400;
            body = "bad number: " + number;
        } else {
            synchronized (this) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(entries, true), StandardCharsets.UTF_8)) {
                    out.write(number + "\t" + query.get("ua") + "\t" + query.get("name") + "\n");
                }
            }
            status = 200;
            body = "entry received: " + number;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LotteryServer server = new LotteryServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("lottery stand-in on 127.0.0.1:" + server.port() + ", entries in " + args[1]);
    }
}
