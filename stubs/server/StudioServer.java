// Stand-in for the studio's own servers, which can't be had here: the profile servers of the
// three editions (POST /phitdroid/{fourth,deluxe,third}/SS) and the ad text server (GET /adv),
// speaking the byte protocols the apps read and write, on 127.0.0.1, with its data in memory.
// The apps reach it when the JVM system property phitdroid.server names it (App.serverUrl).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class StudioServer {
    /**
     * Each edition's progress keys in the order its synchronizeProgress reads the answer; "#"
     * stands where it reads nick, comment and website.
     */
    private static final String[][] EDITIONS = {
            { "fourth", "novice", "normal", "expert", "master", "insane", "#", "impossible" },
            { "deluxe", "easy", "medium", "hard", "veryHard", "easyExtreme", "mediumExtreme", "hardExtreme",
                    "veryHardExtreme", "#" },
            { "third", "easy", "medium", "hard", "#", "easy2" },
    };
    private static final String[] PROFILE = { "nick", "comment", "website" };

    private final HttpServer http;
    /** Per edition and uid: progress values (shifted by one, 0 = nothing done) and profile texts. */
    private final Map<String, Map<String, Object>> players = new HashMap<String, Map<String, Object>>();
    private final String advText, advUrl, keywords;
    private final byte[] weights;
    private int advRequests;

    public StudioServer(int port, String advText, String advUrl, byte[] weights, String keywords) throws IOException {
        this.advText = advText;
        this.advUrl = advUrl;
        this.weights = weights;
        this.keywords = keywords;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String[] edition : EDITIONS) {
            http.createContext("/phitdroid/" + edition[0] + "/SS", exchange -> profile(exchange, edition));
        }
        http.createContext("/adv", this::adv);
        http.start();
    }

    /** The base URL to give as phitdroid.server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized int advRequests() {
        return advRequests;
    }

    public void stop() {
        http.stop(0);
    }

    private void profile(HttpExchange exchange, String[] edition) throws IOException {
        Map<?, ?> request;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            request = (Map<?, ?>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            Map<String, Object> player = players.computeIfAbsent(edition[0] + "/" + request.get("uid"),
                    k -> new HashMap<String, Object>());
            if ("profile".equals(request.get("action"))) {
                for (String field : PROFILE) {
                    player.put(field, request.get(field));
                }
            } else if ("synchronizeProgress".equals(request.get("action"))) {
                for (int i = 1; i < edition.length; i++) {
                    if (edition[i].equals("#")) {
                        for (String field : PROFILE) {
                            Object text = player.get(field);
                            out.writeUTF(text == null ? "" : text.toString());
                        }
                    } else {
                        Object sent = request.get(edition[i]);
                        int held = Math.max((Integer) player.getOrDefault(edition[i], 0),
                                sent instanceof Integer ? (Integer) sent : 0);
                        player.put(edition[i], held);
                        out.writeInt(held);
                    }
                }
            }
        }
        answer(exchange, bytes.toByteArray());
    }

    private void adv(HttpExchange exchange) throws IOException {
        synchronized (this) {
            advRequests++;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(advText);
        out.writeUTF(advUrl);
        out.writeByte(weights.length);
        out.write(weights);
        out.writeUTF(keywords);
        answer(exchange, bytes.toByteArray());
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
