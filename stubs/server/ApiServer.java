package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's API server (the base URL in common.sync.ApiUrls), which can't be had
 * here. It serves the endpoints the app calls, on loopback, from the operators, patterns and
 * credentials in data.json beside it; every answer is computed from that data and the request.
 * Replies are JSON with error, errorCode, msg and data. Start it by hand with
 * {@code java -cp target/classes:<gson jar> server.ApiServer [port] [data file]}.
 */
public class ApiServer {

    private final HttpServer http;
    private final JsonObject credentials;
    private final JsonArray operators;
    private final JsonArray patterns;
    private final Set<String> tokens = new HashSet<>();
    /** Unmatched replies the app reported. */
    private final JsonArray missingRecords = new JsonArray();
    /** Balance check totals by "packType|operatorId|mccMnc": {success, failure}. */
    private final Map<String, int[]> counters = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("API server stand-in at " + server.url());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static ApiServer start(int port, String dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    private ApiServer(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        credentials = data.getAsJsonObject("credentials");
        operators = data.getAsJsonArray("operators");
        patterns = data.getAsJsonArray("patterns");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL, ending in "/", for ApiUrls. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject reply;
        if (path.equals("/token/auth/check")) {
            reply = authenticate(params);
        } else if (!tokens.contains(exchange.getRequestHeaders().getFirst("x-access-token"))) {
            reply = reply("1", "1", "Invalid or expired token", new JsonArray());
        } else if (path.equals("/ussd/regexp/get")) {
            reply = reply("0", "0", "Regular expressions", patternsOf(operatorIds(params.get("operatorId")), ""));
        } else if (path.equals("/ussd/regexp/get/sync")) {
            reply = reply("0", "0", "Regular expressions",
                    patternsOf(operatorIds(params.get("operatorId")), params.get("lastSyncTime")));
        } else if (path.equals("/ussd/codes/get/sync")) {
            reply = reply("0", "0", "USSD codes", operatorsChangedAfter(params.get("lastSyncTime")));
        } else if (path.equals("/ussd/regexp-missing/add/multi")) {
            reply = addMissing(params);
        } else if (path.equals("/ussd/regexp/last-used/update")) {
            reply = updateLastUsed(params);
        } else if (path.equals("/analytics/balance-check/counter/add")) {
            reply = addCounters(params);
        } else {
            reply = reply("1", "404", "Unknown endpoint " + path, new JsonArray());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject authenticate(Map<String, String> params) {
        if (!credentials.get("userName").getAsString().equals(params.get("userName"))
                || !credentials.get("password").getAsString().equals(params.get("password"))) {
            return reply("1", "2", "Wrong user name or password", new JsonObject());
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return reply("0", "0", "Token generated", data);
    }

    /** The patterns of the operators created after the time ("" for all). */
    private JsonArray patternsOf(Set<String> operatorIds, String after) {
        JsonArray found = new JsonArray();
        for (JsonElement pattern : patterns) {
            JsonObject p = pattern.getAsJsonObject();
            if (operatorIds.contains(p.get("operatorId").getAsString())
                    && p.get("createdDate").getAsString().compareTo(after == null ? "" : after) > 0) {
                found.add(p);
            }
        }
        return found;
    }

    private JsonArray operatorsChangedAfter(String after) {
        JsonArray found = new JsonArray();
        for (JsonElement operator : operators) {
            if (operator.getAsJsonObject().get("changedDate").getAsString().compareTo(after == null ? "" : after) > 0) {
                found.add(operator);
            }
        }
        return found;
    }

    /** Stores the unmatched replies; hands back their ids and the newer patterns of their operators. */
    private JsonObject addMissing(Map<String, String> params) {
        JsonArray records = JsonParser.parseString(params.get("data")).getAsJsonArray();
        JsonArray stored = new JsonArray();
        Set<String> operatorIds = new HashSet<>();
        for (JsonElement record : records) {
            JsonObject r = record.getAsJsonObject();
            missingRecords.add(r);
            JsonObject ack = new JsonObject();
            ack.add("id", r.get("id"));
            ack.add("ussdReplyMsg", r.get("ussdReplyMsg"));
            stored.add(ack);
            operatorIds.add(r.get("operatorId").getAsString());
        }
        JsonObject reply = reply("0", "0", "Missing regular expressions added",
                patternsOf(operatorIds, params.get("lastSyncTime")));
        reply.add("successData", stored);
        return reply;
    }

    private JsonObject updateLastUsed(Map<String, String> params) {
        JsonArray updated = new JsonArray();
        for (JsonElement usage : JsonParser.parseString(params.get("data")).getAsJsonArray()) {
            JsonObject u = usage.getAsJsonObject();
            for (JsonElement pattern : patterns) {
                JsonObject p = pattern.getAsJsonObject();
                if (p.get("_id").getAsString().equals(u.get("regexpId").getAsString())) {
                    p.addProperty("usageCounter", p.get("usageCounter").getAsInt() + u.get("counter").getAsInt());
                    p.add("lastUsed", u.get("lastUsed"));
                    JsonObject ack = new JsonObject();
                    ack.add("regexpId", u.get("regexpId"));
                    updated.add(ack);
                }
            }
        }
        return reply("0", "0", "Regular expression last used date update results", updated);
    }

    private JsonObject addCounters(Map<String, String> params) {
        JsonArray rows = JsonParser.parseString(params.get("data")).getAsJsonArray();
        for (JsonElement row : rows) {
            JsonObject r = row.getAsJsonObject();
            String key = text(r, "packType") + "|" + text(r, "operatorId") + "|" + text(r, "mccMnc");
            int[] totals = counters.computeIfAbsent(key, k -> new int[2]);
            totals[0] += Integer.parseInt(text(r, "successCount"));
            totals[1] += Integer.parseInt(text(r, "failureCount"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("rows", rows.size());
        return reply("0", "0", "Counters added", data);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "0" : value.getAsString();
    }

    /** "[1, 2]" (a Java list's text) or "1" to {"1", "2"}. */
    private static Set<String> operatorIds(String list) {
        Set<String> ids = new HashSet<>();
        for (String id : (list == null ? "" : list).replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject reply(String error, String errorCode, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return reply;
    }
}
