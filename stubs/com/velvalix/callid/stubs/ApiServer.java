// Stand-in for the app's API server: a small HTTP server (the JDK's com.sun.net.httpserver) that
// answers APIVolley's POSTs from a JSON data file of users, spam reports and the share text.
// Run: ApiServer <data file> <port>; the tests start it in-process on a free port.
package com.velvalix.callid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {
    private final JSONObject data;
    /** Each issued token and the phone number that registered with it. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** How long each answer takes, as a distant server's does over a phone's network. */
    public volatile long latencyMillis;

    public ApiServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    Thread.sleep(latencyMillis);
                    JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                    reply = reply("ok", answer(exchange.getRequestURI().getPath().substring(1), body));
                } catch (Exception e) {
                    reply = reply("error", e.getMessage());
                }
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("API stand-in on http://127.0.0.1:" + args[1] + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    Object answer(String endpoint, JSONObject body) throws Exception {
        if (endpoint.equals("register")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, local(body.optString("phone")));
            return new JSONObject().put("token", token);
        }
        String phone = tokens.get(body.optString("token"));
        if (phone == null) {
            throw new Exception("unknown token");
        }
        if (endpoint.startsWith("name/")) {
            return name(local(endpoint.substring(5)));
        }
        if (endpoint.equals("names")) {
            return names(phone);
        }
        if (endpoint.equals("share")) {
            return data.getJSONObject("share");
        }
        throw new Exception("unknown endpoint " + endpoint);
    }

    /** The name that most users saved the number under, its spam mark, and its owner's image. */
    JSONObject name(String number) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        String best = "";
        String image = "";
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (local(user.getString("phone")).equals(number)) {
                image = user.getString("image");
            }
            String saved = savedName(user, number);
            if (saved != null) {
                counts.put(saved, counts.containsKey(saved) ? counts.get(saved) + 1 : 1);
                if (best.isEmpty() || counts.get(saved) > counts.get(best)) {
                    best = saved;
                }
            }
        }
        boolean spam = false;
        JSONArray reports = data.getJSONArray("spam");
        for (int i = 0; i < reports.length(); i++) {
            spam |= local(reports.getString(i)).equals(number);
        }
        if (best.isEmpty() && !spam) {
            throw new Exception("not found");
        }
        return new JSONObject().put("name", best).put("spam", String.valueOf(spam)).put("image", image);
    }

    /** Each name under which users saved this phone, with those users. */
    JSONObject names(String phone) throws JSONException {
        JSONObject groups = new JSONObject();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String saved = savedName(user, phone);
            if (saved != null) {
                if (!groups.has(saved)) {
                    groups.put(saved, new JSONArray());
                }
                groups.getJSONArray(saved).put(new JSONObject().put("name", user.getString("name"))
                        .put("number", user.getString("phone")).put("image", user.getString("image")));
            }
        }
        return groups;
    }

    static String savedName(JSONObject user, String number) throws JSONException {
        JSONObject contacts = user.getJSONObject("contacts");
        Iterator<String> keys = contacts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (local(key).equals(number)) {
                return contacts.getString(key);
            }
        }
        return null;
    }

    static String local(String number) {
        return PhoneProvider.local(number);
    }

    static String reply(String code, Object data) {
        try {
            return new JSONObject().put("code", code).put("data", data).toString();
        } catch (JSONException e) {
            return "{\"code\":\"error\",\"data\":\"\"}";
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
