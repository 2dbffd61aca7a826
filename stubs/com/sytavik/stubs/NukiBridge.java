package com.sytavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Nuki bridge, a device on the LAN: an HTTP server on 127.0.0.1 with one lock. It
 * turns the lock on /lockAction, keeps callback URLs (/callback/add, /callback/remove) and posts
 * each new state of the lock to them as JSON, and lists the lock on /list. A wrong token gets 401.
 */
public class NukiBridge {

    private static final int GESPERRT = 1;
    private static final int OFFEN = 3;

    private final HttpServer m_Server;
    private final long m_Nuki_ID;
    private final String m_Token;
    /**
     * Takes any number of callbacks, while the Nuki bridge accepts at most three.
     */
    private final List<String> m_Callbacks = new ArrayList<>();
    private int m_State = GESPERRT;
    private boolean m_Battery_Critical = false;
    /** The path and query of every request, in the order they came. */
    public final List<String> m_Anfragen = new CopyOnWriteArrayList<>();

    public NukiBridge(int port, String nukiIdHex, String token) throws IOException {
        m_Nuki_ID = Long.parseLong(nukiIdHex, 16);
        m_Token = token;
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_Server.createContext("/", this::anfrage);
        m_Server.start();
        System.out.println("bridge: listening on 127.0.0.1:" + get_Port() + ", lock " + m_Nuki_ID);
    }

    public int get_Port() {
        return m_Server.getAddress().getPort();
    }

    public void stop() {
        m_Server.stop(0);
    }

    private synchronized void anfrage(HttpExchange exchange) throws IOException {
        String pfad = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String uri = rawQuery == null ? pfad : pfad + "?" + rawQuery;
        m_Anfragen.add(uri);
        System.out.println("bridge <- " + uri.replaceAll("token=[^&]*", "token=***"));
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String paar : rawQuery.split("&")) {
                String[] teile = paar.split("=", 2);
                query.put(teile[0], teile.length > 1 ? URLDecoder.decode(teile[1], StandardCharsets.UTF_8) : "");
            }
        int code = 200;
        String antwort = "{\"success\":true}";
        if (!m_Token.equals(query.get("token"))) {
            code = 401;
        } else {
            switch (pfad) {
                case "/lockAction":
                    String action = query.get("action");
                    if (!String.valueOf(m_Nuki_ID).equals(query.get("nukiId"))) {
                        code = 404;
                    } else if ("1".equals(action) || "3".equals(action)) {
                        m_State = OFFEN;
                    } else if ("2".equals(action)) {
                        m_State = GESPERRT;
                    } else {
                        code = 400;
                    }
                    break;
                case "/callback/add":
                    m_Callbacks.add(query.get("url"));
                    break;
                case "/callback/remove":
                    int id = query.containsKey("id") ? Integer.parseInt(query.get("id")) : -1;
                    if (id >= 0 && id < m_Callbacks.size())
                        m_Callbacks.remove(id);
                    else
                        code = 400;
                    break;
                case "/list":
                    antwort = "[{\"nukiId\":" + m_Nuki_ID + ",\"lastKnownState\":" + state_Json() + "}]";
                    break;
                default:
                    code = 404;
            }
        }
        if (code != 200)
            antwort = "{\"success\":false}";
        byte[] bytes = antwort.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("bridge -> " + code + " " + antwort);
        if (code == 200 && pfad.equals("/lockAction"))
            melden();
    }

    private String state_Json() {
        return "{\"state\":" + m_State + ",\"batteryCritical\":" + m_Battery_Critical + "}";
    }

    /** The lock is turned by hand: state 1 locked, 3 unlocked, other states as the bridge knows them. */
    public synchronized void von_Hand(int state) {
        m_State = state;
        melden();
    }

    public synchronized void batterie(boolean critical) {
        m_Battery_Critical = critical;
        melden();
    }

    /** Posts the lock's state to every callback URL. */
    private void melden() {
        // Posts only nukiId, state and batteryCritical; the bridge's callback also carries fields
        // such as mode and stateName.
        String json = "{\"nukiId\":" + m_Nuki_ID + "," + state_Json().substring(1);
        for (String url : m_Callbacks) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                System.out.println("bridge: posted " + json + " to " + url + ": " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                System.out.println("bridge: cannot post to " + url + ": " + e);
            }
        }
    }
}
