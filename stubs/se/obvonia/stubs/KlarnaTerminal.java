package se.obvonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of Klarna's payment terminal, a billing service, served by StandInServer. Opened with
 * ?order=<session>&cbs=<scheme>, it redirects to <scheme>://klarna?result=<payment token> when
 * paid and to result=error:unpaid otherwise. It answers unpaid unless a test's own call to
 * setPaid(true) says otherwise; a token it hands out approves that order only.
 */
public class KlarnaTerminal implements HttpHandler {

    private volatile boolean paid;
    private final Map<String, String> approvedTokens = new ConcurrentHashMap<>();

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    boolean approves(String token, String session) {
        return session.equals(approvedTokens.get(token));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue[1]);
        }
        String result = "error:unpaid";
        if (paid) {
            result = "tok-" + UUID.randomUUID();
            approvedTokens.put(result, query.get("order"));
        }
        exchange.getResponseHeaders().add("Location", query.get("cbs") + "://klarna?result=" + result);
        StandInServer.send(exchange, 302, new byte[0]);
    }

    /**
     * What the browser does with the terminal's URL: it opens it and is sent back to the app's
     * callback, which it returns.
     */
    public static String open(String terminalUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(terminalUrl).openConnection();
        // A browser would follow this redirect to the app's callback; here it is not followed, and
        // its Location is read instead.
        connection.setInstanceFollowRedirects(false);
        try {
            connection.getResponseCode();
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }
}
