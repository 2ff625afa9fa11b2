package se.obvonia.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in of the app's server, on this machine at the app's server_url setting: the calls that
 * ServerCall posts, in the messages that the app writes and reads. "vehicles" answers with the
 * vehicles that a run or test handed to putVehicles for that region and vehicle parameters. "order"
 * makes a pending ticket with a new session and card session, and the URL of the stand-in Klarna
 * terminal served here; an order that names a stored card session gets no terminal URL. "purchase"
 * completes a pending ticket, paid with a token that the terminal approved for it or with its stored
 * card session, and refuses anything else; "remove" drops a pending ticket.
 */
public class StandInServer {

    private final HttpServer server;
    private final String url;
    public final KlarnaTerminal terminal = new KlarnaTerminal();
    private final Map<String, List<Vehicle>> vehicles = new ConcurrentHashMap<>();
    private volatile int minuteRoundingType;
    /**
     * Pending tickets: session to card session.
     */
    public final Map<String, String> pendingTickets = new ConcurrentHashMap<>();
    public final Set<String> purchasedTickets = ConcurrentHashMap.newKeySet();
    public final Set<String> storedCardSessions = ConcurrentHashMap.newKeySet();

    private interface Call {
        byte[] answer(ProtocolBufferInput in) throws Refusal;
    }

    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    public static StandInServer start(Context context) throws IOException {
        return new StandInServer(context.getString(R.string.server_url));
    }

    private StandInServer(String url) throws IOException {
        this.url = url;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        serve("vehicles", this::vehicles);
        serve("order", this::order);
        serve("purchase", this::purchase);
        serve("remove", in -> {
            pendingTickets.remove(in.getString(5));
            return new byte[0];
        });
        server.createContext("/klarna/", terminal);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void putVehicles(int regionId, String vehicleParams, int minuteRoundingType, Vehicle... regionVehicles) {
        this.minuteRoundingType = minuteRoundingType;
        vehicles.put(regionId + "/" + vehicleParams, new ArrayList<>(Arrays.asList(regionVehicles)));
    }

    private void serve(String function, Call call) {
        server.createContext("/" + function, exchange -> {
            int status = 200;
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = call.answer(new ProtocolBufferInput(in.readAllBytes()));
            } catch (Refusal refusal) {
                status = 400;
                reply = refusal.getMessage().getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, status, reply);
        });
    }

    static void send(HttpExchange exchange, int status, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] vehicles(ProtocolBufferInput in) {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        for (Vehicle vehicle : vehicles.getOrDefault(in.getLong(2, 0) + "/" + in.getString(3), new ArrayList<>())) {
            ProtocolBufferOutput message = new ProtocolBufferOutput();
            message.write(1, vehicle.id);
            message.write(2, vehicle.line);
            message.write(3, vehicle.deptime);
            message.write(4, Math.round(vehicle.latitude * 1e6));
            message.write(5, Math.round(vehicle.longitude * 1e6));
            message.write(6, vehicle.speed);
            out.write(1, message);
        }
        out.write(2, minuteRoundingType);
        return out.toByteArray();
    }

    private byte[] order(ProtocolBufferInput in) {
        String session = "S-" + UUID.randomUUID();
        String cardSession = in.getString(6);
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        if (cardSession == null || !storedCardSessions.contains(cardSession)) {
            cardSession = "C-" + UUID.randomUUID();
            out.write(41, url + "klarna/terminal?order=" + session);
        }
        pendingTickets.put(session, cardSession);
        out.write(5, session);
        out.write(6, cardSession);
        return out.toByteArray();
    }

    private byte[] purchase(ProtocolBufferInput in) throws Refusal {
        String session = in.getString(5);
        String cardSession = pendingTickets.get(session);
        if (cardSession == null || !cardSession.equals(in.getString(6))) {
            throw new Refusal("No pending ticket " + session);
        }
        String token = in.getString(7);
        if (token == null ? !storedCardSessions.contains(cardSession) : !terminal.approves(token, session)) {
            throw new Refusal("The payment was not approved");
        }
        pendingTickets.remove(session);
        purchasedTickets.add(session);
        storedCardSessions.add(cardSession);
        return new byte[0];
    }
}
