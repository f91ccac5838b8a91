// Stand-in for the fleet REST server, which is not to be had: a small working replacement on loopback.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the fleet REST server. Answers every path of the app's RestApiService (POST
 * /bradeTra/mobile/...) on 127.0.0.1 from in-memory data seeded from fleet-data.json, with the envelope
 * {message, status "success"/"invalid", data: a JSON text in a string}; logs each request and its status.
 * Login checks email and password; createEvent/reportGoodDriving are stored and then counted by
 * mainScreen, listed by showInfractions, ranked by leaderboard and their months listed by getMonths (the
 * user and his subordinates); updateScore, trackLog, addPackages, reportPing and reportError are stored;
 * vehicle records who is in which vehicle (VIN) and answers that vehicle; isCoDriver succeeds only when
 * another driver is recorded in it. A request naming an unknown userID is "invalid".
 * <p>
 * Test API: {@code FleetServer server = FleetServer.start(8080);} starts it with fresh seed data (a server
 * this JVM already runs is stopped first; a port held by another process is waited for up to a minute);
 * {@code server.stop()} frees the port;
 * {@code server.received("createEvent")} gives the bodies the app sent to that path, oldest first;
 * {@code server.answer("createEvent", json)} runs a request in-process (not recorded), e.g. to add events
 * of a user and month; {@code server.data()} is the live data (users, rules, vehicles, events,
 * goodDriving, scores, occupants, trackLogs, packages, pings, errors).
 * Standalone: {@code mvn -q test-compile exec:java} (port 8080, or -Dexec.args=PORT).
 */
public final class FleetServer {
    private static final String PREFIX = "/bradeTra/mobile/";
    // The running HttpServer, kept where every class loader of this JVM (Robolectric sandboxes) sees it
    private static final String RUNNING = "fleetserver.running";

    private final HttpServer http;
    private final Map<String, List<JsonElement>> received = new HashMap<>();
    private JsonObject data;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static FleetServer start(int port) throws IOException, InterruptedException {
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        return new FleetServer(port);
    }

    private FleetServer(int port) throws IOException, InterruptedException {
        reset();
        http = bind(port, System.currentTimeMillis() + 60_000);
        http.createContext(PREFIX, this::exchange);
        http.start();
        System.getProperties().put(RUNNING, http);
        System.out.println("[fleet-server] listening on http://127.0.0.1:" + port + "/");
    }

    private static HttpServer bind(int port, long until) throws IOException, InterruptedException {
        try {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            if (System.currentTimeMillis() > until) {
                throw e;
            }
            Thread.sleep(250);
            return bind(port, until);
        }
    }

    public void stop() {
        http.stop(0);
        System.getProperties().remove(RUNNING, http);
    }

    private synchronized void reset() {
        data = JsonParser.parseReader(new InputStreamReader(
                FleetServer.class.getResourceAsStream("/fleet-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String list : new String[]{"events", "goodDriving", "trackLogs", "packages", "pings", "errors"}) {
            data.add(list, new JsonArray());
        }
        data.add("scores", new JsonObject());
        data.add("occupants", new JsonObject());
        received.clear();
    }

    public synchronized List<JsonElement> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    public JsonObject data() {
        return data;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        synchronized (this) {
            received.computeIfAbsent(path, p -> new ArrayList<>()).add(JsonParser.parseString(body));
            reply = answer(path, body);
        }
        String status = JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString();
        System.out.println("[fleet-server] " + exchange.getRequestMethod() + " " + PREFIX + path + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request, as the HTTP path would answer it: the reply envelope as JSON text. */
    public synchronized String answer(String path, String body) {
        JsonElement request = JsonParser.parseString(body);
        JsonObject req = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        JsonObject user = req.has("userID") ? user(req.get("userID").getAsString()) : null;
        if (req.has("userID") && user == null && !path.equals("reportError")) {
            return reply("invalid", "Unknown user", "");
        }
        switch (path) {
            case "login":
                for (JsonElement u : data.getAsJsonArray("users")) {
                    JsonObject candidate = u.getAsJsonObject();
                    if (candidate.get("email").getAsString().equalsIgnoreCase(req.get("email").getAsString())
                            && candidate.get("password").getAsString().equals(req.get("password").getAsString())) {
                        JsonObject login = data.getAsJsonObject("rules").deepCopy();
                        login.add("userID", candidate.get("userID"));
                        return ok(login);
                    }
                }
                return reply("invalid", "Wrong email or password", "");
            case "scoringRules":
                return ok(data.getAsJsonObject("rules").get("safeties"));
            case "mainScreen":
                return ok(driver(user, req.get("monthSelected").getAsString()));
            case "showInfractions":
                JsonObject events = events(user, req.get("monthSelected").getAsString());
                JsonArray subordinates = new JsonArray();
                for (JsonObject subordinate : subordinates(user)) {
                    subordinates.add(events(subordinate, req.get("monthSelected").getAsString()));
                }
                events.add("subordinates", subordinates);
                return ok(events);
            case "leaderboard":
                return ok(leaderboard(req.get("monthSelected").getAsString()));
            case "getMonths":
                return ok(months(user));
            case "createEvent":
                return store("events", req);
            case "reportGoodDriving":
                return store("goodDriving", req);
            case "trackLog":
                return store("trackLogs", req);
            case "reportPing":
                return store("pings", req);
            case "reportError":
                return store("errors", req);
            case "addPackages":
                data.getAsJsonArray("packages").addAll(request.getAsJsonArray());
                return ok(JsonNull.INSTANCE);
            case "updateScore":
                JsonObject scores = data.getAsJsonObject("scores");
                if (!scores.has(str(user, "userID"))) {
                    scores.add(str(user, "userID"), new JsonObject());
                }
                scores.getAsJsonObject(str(user, "userID")).add(req.get("period").getAsString(), req.get("score"));
                return ok(JsonNull.INSTANCE);
            case "vehicle":
                return vehicle(req);
            case "isCoDriver":
                JsonArray occupants = data.getAsJsonObject("occupants").getAsJsonArray(req.get("vinNumber").getAsString());
                if (occupants != null) {
                    for (JsonElement occupant : occupants) {
                        if (!occupant.equals(req.get("userID"))) {
                            return ok(JsonNull.INSTANCE);
                        }
                    }
                }
                return reply("invalid", "No other driver in this vehicle", "");
            default:
                return reply("invalid", "Unknown path " + path, "");
        }
    }

    private String store(String list, JsonObject request) {
        data.getAsJsonArray(list).add(request);
        return ok(JsonNull.INSTANCE);
    }

    /** Records the user in (or out of) the vehicle of that VIN and answers the vehicle. */
    private String vehicle(JsonObject req) {
        JsonObject occupants = data.getAsJsonObject("occupants");
        for (Map.Entry<String, JsonElement> vehicle : occupants.entrySet()) {
            vehicle.getValue().getAsJsonArray().remove(req.get("userID"));
        }
        String vin = req.get("vinNumber").getAsString();
        if (req.get("inTheCar").getAsBoolean()) {
            if (!occupants.has(vin)) {
                occupants.add(vin, new JsonArray());
            }
            occupants.getAsJsonArray(vin).add(req.get("userID"));
        }
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            JsonObject known = v.getAsJsonObject();
            if (known.get("vin").getAsString().equals(vin)) {
                JsonObject answer = new JsonObject();
                for (String key : new String[]{"id", "make", "model", "plate"}) {
                    answer.add(key, known.get(key));
                }
                answer.add("beaconAssigned", known.get("beacon"));
                return ok(answer);
            }
        }
        return reply("invalid", "Unknown vehicle " + vin, "");
    }

    /** The scorecard of a user for a month (MMyyyy): counts per type, good driving points, subordinates. */
    private JsonObject driver(JsonObject user, String month) {
        JsonObject person = new JsonObject();
        for (String key : new String[]{"userID", "name", "surname", "photo"}) {
            person.add(key, user.get(key));
        }
        person.add("rol", user.get("role"));
        JsonObject supervisor = user(str(user, "supervisor"));
        person.addProperty("nameFather", supervisor == null ? null : fullName(supervisor));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject event : inMonth("events", "date", user, month)) {
            counts.merge(str(event, "event"), 1, Integer::sum);
        }
        JsonArray faults = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            JsonObject fault = new JsonObject();
            JsonObject type = new JsonObject();
            type.addProperty("type", count.getKey());
            fault.add("event", type);
            fault.addProperty("total", count.getValue());
            faults.add(fault);
        }
        JsonArray subordinates = new JsonArray();
        for (JsonObject subordinate : subordinates(user)) {
            subordinates.add(driver(subordinate, month));
        }
        JsonObject driver = new JsonObject();
        driver.add("user", person);
        driver.addProperty("goodDrivingPoints", goodDrivingPoints(user, month));
        driver.add("faults", faults);
        driver.add("subordinates", subordinates);
        return driver;
    }

    /** A user's infractions and good driving of a month, as the alerts list them. */
    private JsonObject events(JsonObject user, String month) {
        JsonArray infractions = new JsonArray();
        for (JsonObject event : inMonth("events", "date", user, month)) {
            JsonObject infraction = new JsonObject();
            infraction.add("date", event.get("date"));
            JsonObject type = new JsonObject();
            type.add("type", event.get("event"));
            infraction.add("eventsEnum", type);
            infraction.add("latitude", event.get("latitude"));
            infraction.add("longitude", event.get("longitude"));
            infraction.add("speed", event.get("currentSpeed"));
            infractions.add(infraction);
        }
        JsonArray goodDriving = new JsonArray();
        inMonth("goodDriving", "endDate", user, month).forEach(goodDriving::add);
        JsonObject events = new JsonObject();
        events.addProperty("driverName", fullName(user));
        events.add("infractions", infractions);
        events.add("goodDrivingEvents", goodDriving);
        return events;
    }

    /** The drivers who drove in the month (events or good driving) by their points: base line + good driving - rule points. */
    private JsonArray leaderboard(String month) {
        JsonObject rules = data.getAsJsonObject("rules");
        float baseLine = rules.getAsJsonObject("reward").get("baseLine").getAsFloat();
        List<JsonObject> leaders = new ArrayList<>();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (inMonth("events", "date", user, month).isEmpty() && inMonth("goodDriving", "endDate", user, month).isEmpty()) {
                continue;
            }
            float points = baseLine + goodDrivingPoints(user, month);
            for (JsonObject event : inMonth("events", "date", user, month)) {
                for (JsonElement rule : rules.getAsJsonArray("safeties")) {
                    if (event.get("event").equals(rule.getAsJsonObject().getAsJsonObject("eventType").get("type"))) {
                        points -= rule.getAsJsonObject().get("points").getAsFloat();
                    }
                }
            }
            JsonObject supervisor = user(str(user, "supervisor"));
            JsonObject leader = new JsonObject();
            leader.addProperty("points", Math.round(Math.max(0, Math.min(baseLine, points))));
            leader.addProperty("driverName", fullName(user));
            leader.addProperty("team", fullName(supervisor == null ? user : supervisor));
            leader.addProperty("supervisor", supervisor == null ? "" : fullName(supervisor));
            leader.add("photo", user.get("photo"));
            leaders.add(leader);
        }
        leaders.sort((a, b) -> b.get("points").getAsInt() - a.get("points").getAsInt());
        JsonArray board = new JsonArray();
        for (JsonObject leader : leaders) {
            leader.addProperty("position", board.size() + 1);
            board.add(leader);
        }
        return board;
    }

    /** The months (MMyyyy, oldest first) with any event of the user or his subordinates. */
    private JsonArray months(JsonObject user) {
        List<JsonObject> team = subordinates(user);
        team.add(user);
        TreeMap<String, String> months = new TreeMap<>();
        for (JsonObject member : team) {
            for (String[] list : new String[][]{{"events", "date"}, {"goodDriving", "endDate"}}) {
                for (JsonElement e : data.getAsJsonArray(list[0])) {
                    String date = str(e.getAsJsonObject(), list[1]);
                    if (str(e.getAsJsonObject(), "userID").equals(str(member, "userID"))) {
                        months.put(date.substring(0, 7), month(date));
                    }
                }
            }
        }
        JsonArray result = new JsonArray();
        months.values().forEach(result::add);
        return result;
    }

    private float goodDrivingPoints(JsonObject user, String month) {
        float points = 0;
        for (JsonObject goodDriving : inMonth("goodDriving", "endDate", user, month)) {
            points += goodDriving.get("points").getAsFloat();
        }
        return points;
    }

    /** The stored requests of a list that are the user's and dated (dateKey) in the month MMyyyy. */
    private List<JsonObject> inMonth(String list, String dateKey, JsonObject user, String month) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject stored = e.getAsJsonObject();
            if (str(stored, "userID").equals(str(user, "userID")) && month(str(stored, dateKey)).equals(month)) {
                result.add(stored);
            }
        }
        return result;
    }

    /** "yyyy-MM-dd HH:mm:ss" (the app's DateUtility format) to its month "MMyyyy". */
    private static String month(String date) {
        return date.substring(5, 7) + date.substring(0, 4);
    }

    private JsonObject user(String userID) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userID").getAsString().equals(userID)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> subordinates(JsonObject user) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (str(user, "userID").equals(str(u.getAsJsonObject(), "supervisor"))) {
                result.add(u.getAsJsonObject());
            }
        }
        return result;
    }

    private static String fullName(JsonObject user) {
        return str(user, "name") + " " + str(user, "surname");
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String ok(JsonElement data) {
        return reply("success", "OK", data.isJsonNull() ? "" : data.toString());
    }

    private static String reply(String status, String message, String data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        reply.addProperty("status", status);
        reply.addProperty("data", data);
        return reply.toString();
    }
}
