// Stand-in for the app's REST backend (network/api/Api.kt): a small in-memory server on this machine.
package kz.evtedor.onlook.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves /v2/{udid}/... with every endpoint of the app's Api and keeps its state in memory.
 *
 * Every answer is the envelope {code, message, data}: code 0 on success, message never null.
 * Every call must carry the Signature header made as the app's SignatureInterceptor makes it
 * (else 40003), and every call but POST token the Bearer token issued to the same udid (else 40001).
 * Calls about an account answer 42 while the device is logged in to none.
 *
 * Standalone: java -cp gson.jar:classes kz.evtedor.onlook.stubs.backend.BackendServer [PORT]
 * In-process: BackendServer.start(0).baseUrl()
 */
public final class BackendServer {

    static final int OK = 0;
    static final int ACCOUNT_ALREADY_EXIST = 40;
    static final int ACCOUNT_PASSWORD_REQUIRED = 41;
    static final int ACCOUNT_NOT_FOUND = 42;
    static final int BAD_REQUEST = 400;
    static final int UNKNOWN_ENDPOINT = 404;
    static final int NOT_FOUND = 10001;           // party, place, member or device not found for this account
    static final int PARTY_CODE_NOT_FOUND = 10002;
    static final int MEMBER_HAS_ALREADY_JOINED = 10003;
    static final int ACCESS_DENIED = 10004;       // only the party's admin may do this
    static final int TOKEN_NOT_VALID = 40001;
    static final int SIGNATURE_NOT_VALID = 40003;

    /** The salt and rules of the app's EncryptQueryParams. */
    private static final String SALT = "SIGNING_SALT_PLACEHOLDER";

    private static final List<String> ACCOUNT_RIGHTS = Arrays.asList("createParty", "joinPartyAbstract");
    /** deleteParty too: the app shows a member its leave button (PartyEditFragment) under that right. */
    private static final List<String> MEMBER_RIGHTS = Arrays.asList("getParty", "inviteParty", "updateParty",
            "leaveParty", "deleteParty", "createAlert", "createPlace", "createPlaceNotification", "getListGrantedPlace");
    private static final List<String> ADMIN_RIGHTS = Arrays.asList("getParty", "inviteParty", "updateParty",
            "kickParty", "deleteParty", "createAlert", "createPlace", "createPlaceNotification", "getListGrantedPlace");

    /** Positions within this distance of a stay's first position belong to the stay. */
    private static final double STAY_METERS = 100;
    /** A group of close positions is a stay ("point") when it lasts this long, else part of a movement ("tour"). */
    private static final long STAY_SECONDS = 5 * 60;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 7;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();   // by udid, which is also the device id
    private final Map<String, String> tokens = new HashMap<>();          // token -> udid
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Party> parties = new LinkedHashMap<>();
    private long lastId;
    private HttpServer http;
    private boolean log;
    /** What clientVersion answers as isNeedUpdate: true plays a client version the server no longer serves. */
    public volatile boolean needUpdate;
    /** Calls ("GET account": the method and the path after the udid) answered BAD_REQUEST, as a server refusing them (for tests). */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    private static final class Coordinate {   // one element of POST device/data, as the app sends it
        int battery;
        double latitude;
        double longitude;
        long timestamp;                        // seconds
    }

    private static final class Device {
        final String udid;
        String model = "";
        String accountId;
        final List<Coordinate> coordinates = new ArrayList<>();   // by time

        Device(String udid) {
            this.udid = udid;
        }
    }

    private static final class Account {
        String id, login, password, type, createdAt;
        String name = "", phone = "";
        boolean geoShare = true, kidMode, showBattery = true;
        byte[] photo;
        int photoVersion;
    }

    private static final class Party {
        String id, title, color, code, adminId;
        final List<String> memberIds = new ArrayList<>();
        final List<Place> places = new ArrayList<>();
        final List<Map<String, Object>> alerts = new ArrayList<>();
    }

    private static final class Place {
        String id, title, address, icon;
        double latitude, longitude;
        int radius;
        final Map<String, Map<String, Boolean>> notifications = new HashMap<>();   // memberId -> In/Out -> active
    }

    private static final class Trail {
        final String type;
        final List<Coordinate> points;

        Trail(String type, List<Coordinate> points) {
            this.type = type;
            this.points = points;
        }

        long from() {
            return points.get(0).timestamp;
        }

        long to() {
            return points.get(points.size() - 1).timestamp;
        }
    }

    /** One request: path segments ("v2", udid, rest...), first query values, body and headers. */
    private static final class Call {
        String method, body, signature, token, host, udid;
        List<String> segments, rest;
        Map<String, String> query;
        final List<String> args = new ArrayList<>();
        Device device;
        Account account;

        /** Matches the path after the udid; "*" takes any segment into args. */
        boolean is(String method, String pattern) {
            args.clear();
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != rest.size()) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    args.add(rest.get(i));
                } else if (!parts[i].equals(rest.get(i))) {
                    return false;
                }
            }
            return true;
        }

        JsonObject json() {
            JsonElement json = parse(body);
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    // ---- start and stop

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base url the app's Retrofit takes (system property onlook.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v2/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The alerts sent to a circle, which no endpoint of the app's Api reads back (for tests). */
    public synchronized List<Map<String, Object>> alerts(String partyId) {
        return new ArrayList<>(parties.get(partyId).alerts);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println(server.baseUrl());
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = read(exchange);
            if (call.segments.size() == 2 && call.segments.get(0).equals("photos")) {
                servePhoto(exchange, call.segments.get(1));
                return;
            }
            if (call.segments.size() < 3 || !call.segments.get(0).equals("v2")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            synchronized (this) {
                try {
                    answer = answer(call);
                } catch (RuntimeException e) {
                    answer = fail(BAD_REQUEST, "Bad request: " + e);
                }
            }
            if (log) {
                System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + answer.get("code"));
            }
            send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.segments = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                call.segments.add(segment);
            }
        }
        call.udid = call.segments.size() > 1 ? call.segments.get(1) : null;
        call.rest = call.segments.subList(Math.min(2, call.segments.size()), call.segments.size());
        call.query = parseQuery(exchange.getRequestURI().getRawQuery());
        call.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        call.signature = exchange.getRequestHeaders().getFirst("Signature");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        call.token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String host = exchange.getRequestHeaders().getFirst("Host");
        call.host = host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return call;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** GET /photos/{accountId}-{version}.jpg: the photo last sent by PATCH account. */
    private void servePhoto(HttpExchange exchange, String name) throws IOException {
        byte[] photo;
        synchronized (this) {
            Account account = accounts.get(name.split("-")[0]);
            photo = account != null ? account.photo : null;
        }
        if (photo == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/jpeg", photo);
        }
    }

    // ---- the Signature header, as SignatureInterceptor and EncryptQueryParams make it

    private static String expectedSignature(Call call) {
        List<String> path = call.segments;
        int last = path.size() - 1;
        boolean listBody = (call.method.equals("POST") && path.get(last).equals("data") && path.get(last - 1).equals("device"))
                || (call.method.equals("PATCH") && path.get(last).equals("notification"));
        if (listBody) {
            return signList(listParams(call.body));
        }
        return sign(call.method.equals("GET") ? call.query : objectParams(parse(call.body)));
    }

    private static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            text.append(param.getKey()).append('=').append(booleanAsDigit(param.getValue()));
        }
        return md5(text.append(SALT).toString());
    }

    private static String signList(List<Map<String, String>> params) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            for (Map.Entry<String, String> param : params.get(i).entrySet()) {
                text.append(i).append('[').append(param.getKey()).append("]=").append(booleanAsDigit(param.getValue()));
            }
        }
        return md5(text.append(SALT).toString());
    }

    private static String booleanAsDigit(String value) {
        return value.equals("true") ? "1" : value.equals("false") ? "0" : value;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first value of each query parameter, decoded (as Uri.getQueryParameter gives it). */
    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new TreeMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            query.putIfAbsent(name, value);
        }
        return query;
    }

    private static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The top-level keys of a JSON object body; anything else signs as no parameters. */
    private static Map<String, String> objectParams(JsonElement body) {
        Map<String, String> params = new TreeMap<>();
        if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                params.put(entry.getKey(), orgJsonText(entry.getValue()));
            }
        }
        return params;
    }

    /** The objects of a JSON array body, up to the first element that is not an object. */
    private static List<Map<String, String>> listParams(String body) {
        List<Map<String, String>> params = new ArrayList<>();
        JsonElement json = parse(body);
        if (json != null && json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    break;
                }
                params.add(objectParams(element));
            }
        }
        return params;
    }

    /** A value as the app's org.json gives it: JSONObject.get(key).toString(). */
    private static String orgJsonText(JsonElement value) {
        if (value.isJsonNull()) {
            return "null";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            return primitive.isNumber() ? orgJsonNumber(primitive.getAsString()) : primitive.getAsString();
        }
        return orgJsonWriter(value);
    }

    /** org.json reads a number without '.' as int or long and any other as double. */
    private static String orgJsonNumber(String literal) {
        if (literal.indexOf('.') < 0) {
            try {
                return Long.toString(Long.parseLong(literal));
            } catch (NumberFormatException e) {
                // read as a double below
            }
        }
        return Double.valueOf(literal).toString();
    }

    /** Nested objects and arrays as org.json writes them: compact, '/' escaped, whole doubles as integers. */
    private static String orgJsonWriter(JsonElement value) {
        if (value.isJsonObject()) {
            StringJoiner text = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                text.add(orgJsonQuote(entry.getKey()) + ":" + orgJsonWriter(entry.getValue()));
            }
            return text.toString();
        }
        if (value.isJsonArray()) {
            StringJoiner text = new StringJoiner(",", "[", "]");
            for (JsonElement element : value.getAsJsonArray()) {
                text.add(orgJsonWriter(element));
            }
            return text.toString();
        }
        if (value.isJsonNull()) {
            return "null";
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isString()) {
            return orgJsonQuote(primitive.getAsString());
        }
        if (primitive.isBoolean()) {
            return primitive.getAsString();
        }
        double number = primitive.getAsDouble();
        return number == (long) number ? Long.toString((long) number) : orgJsonNumber(primitive.getAsString());
    }

    private static String orgJsonQuote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    text.append('\\').append(c);
                    break;
                case '\t':
                    text.append("\\t");
                    break;
                case '\b':
                    text.append("\\b");
                    break;
                case '\n':
                    text.append("\\n");
                    break;
                case '\r':
                    text.append("\\r");
                    break;
                case '\f':
                    text.append("\\f");
                    break;
                default:
                    text.append(c <= 0x1F ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return text.append('"').toString();
    }

    // ---- the endpoints

    private JsonObject answer(Call call) {
        if (!expectedSignature(call).equals(call.signature)) {
            return fail(SIGNATURE_NOT_VALID, "Signature is not valid");
        }
        if (call.is("POST", "token")) {
            return createToken(call);
        }
        if (call.token == null || !call.udid.equals(tokens.get(call.token))) {
            return fail(TOKEN_NOT_VALID, "Token is not valid");
        }
        if (refused.contains(call.method + " " + String.join("/", call.rest))) {
            return fail(BAD_REQUEST, "Bad request");
        }
        call.device = devices.get(call.udid);

        // no account needed
        if (call.is("GET", "clientVersion")) {
            return ok(obj("isNeedUpdate", needUpdate, "isUpdateExists", needUpdate));
        }
        if (call.is("GET", "clientConfiguration")) {
            return ok(obj("configuration", configuration()));
        }
        if (call.is("GET", "subscriptionStatus")) {
            return ok(obj("isActive", isSubscribed()));
        }
        if (call.is("PUT", "androidCheckSubscribe")) {
            // Purchases cannot be verified here: every subscription answers not active.
            return ok(obj("activeExpirationDate", "", "isActive", false, "isTrial", false,
                    "productId", string(call.json(), "productId")));
        }
        if (call.is("GET", "geocode")) {
            return ok(obj("address", address(Double.parseDouble(call.query.get("latitude")),
                    Double.parseDouble(call.query.get("longitude")))));
        }
        if (call.is("POST", "device/data")) {
            call.device.coordinates.addAll(Arrays.asList(gson.fromJson(call.body, Coordinate[].class)));
            call.device.coordinates.sort(Comparator.comparingLong(coordinate -> coordinate.timestamp));
            return ok(null);
        }
        if (call.is("GET", "party/invite/*")) {   // the invite screens show it before sign-up
            Party party = partyByCode(call.args.get(0));
            if (party == null) {
                return fail(PARTY_CODE_NOT_FOUND, "Circle not found");
            }
            Account admin = accounts.get(party.adminId);
            return ok(obj("inviterPhoto", photoUrl(admin, call), "inviterName", admin.name, "partyTitle", party.title));
        }
        if (call.is("PUT", "login")) {
            return login(call);
        }
        if (call.is("POST", "account")) {
            return createAccount(call);
        }

        call.account = call.device.accountId != null ? accounts.get(call.device.accountId) : null;
        if (call.account == null) {
            return fail(ACCOUNT_NOT_FOUND, "Account not found");
        }
        if (call.is("GET", "account")) {
            return ok(profile(call));
        }
        if (call.is("PATCH", "account")) {
            return patchAccount(call);
        }
        if (call.is("DELETE", "logout")) {
            call.device.accountId = null;
            return ok(null);
        }
        if (call.is("DELETE", "account/purge")) {
            return deleteAccount(call);
        }
        if (call.is("GET", "account/device")) {
            return ok(devicesJson(call.account, call));
        }
        if (call.is("PATCH", "device/*/detach")) {
            Device device = devices.get(call.args.get(0));
            if (device == null || !call.account.id.equals(device.accountId)) {
                return fail(NOT_FOUND, "Device not found");
            }
            device.accountId = null;
            return ok(null);
        }
        if (call.is("GET", "party")) {
            List<Object> list = new ArrayList<>();
            for (Party party : parties.values()) {
                if (party.memberIds.contains(call.account.id)) {
                    list.add(partyJson(party, call));
                }
            }
            return ok(list);
        }
        if (call.is("POST", "party")) {
            return createParty(call);
        }
        if (call.is("POST", "party/join")) {
            Party party = partyByCode(string(call.json(), "partyCode"));
            if (party == null) {
                return fail(PARTY_CODE_NOT_FOUND, "Circle not found");
            }
            if (party.memberIds.contains(call.account.id)) {
                return fail(MEMBER_HAS_ALREADY_JOINED, "You are already a member of this circle");
            }
            party.memberIds.add(call.account.id);
            return ok(null);
        }

        // the rest is about one party of this account: party/{partyId}/...
        Party party = call.rest.size() > 1 && call.rest.get(0).equals("party") ? parties.get(call.rest.get(1)) : null;
        if (party == null || !party.memberIds.contains(call.account.id)) {
            return fail(NOT_FOUND, "Circle not found");
        }
        boolean admin = party.adminId.equals(call.account.id);
        if (call.is("GET", "party/*")) {
            return ok(partyJson(party, call));
        }
        if (call.is("PATCH", "party/*") || call.is("DELETE", "party/*") || call.is("DELETE", "party/*/member/*/kick")) {
            if (!admin) {
                return fail(ACCESS_DENIED, "Only the admin of the circle can do this");
            }
        }
        if (call.is("PATCH", "party/*")) {
            JsonObject params = call.json();
            party.title = string(params, "title").isEmpty() ? party.title : string(params, "title");
            party.color = string(params, "color").isEmpty() ? party.color : string(params, "color");
            return ok(null);
        }
        if (call.is("DELETE", "party/*")) {
            parties.remove(party.id);
            return ok(null);
        }
        if (call.is("DELETE", "party/*/member/*")) {
            if (!call.args.get(1).equals(call.account.id)) {
                return fail(ACCESS_DENIED, "A member can only leave by himself");
            }
            leave(party, call.account.id);
            return ok(null);
        }
        if (call.is("DELETE", "party/*/member/*/kick")) {
            String memberId = call.args.get(1);
            if (!party.memberIds.contains(memberId) || memberId.equals(party.adminId)) {
                return fail(NOT_FOUND, "Member not found");
            }
            party.memberIds.remove(memberId);
            return ok(null);
        }
        if (call.is("POST", "party/*/alert")) {
            JsonObject params = call.json();
            party.alerts.add(obj("accountId", call.account.id, "latitude", string(params, "latitude"),
                    "longitude", string(params, "longitude"), "timestamp", System.currentTimeMillis() / 1000));
            return ok(null);
        }
        if (call.is("GET", "party/*/place")) {
            List<Object> list = new ArrayList<>();
            for (Place place : party.places) {
                list.add(placeJson(place, party));
            }
            return ok(list);
        }
        if (call.is("POST", "party/*/place")) {
            JsonObject params = call.json();
            Place place = new Place();
            place.id = nextId();
            place.title = string(params, "title");
            place.address = string(params, "address");
            place.icon = string(params, "icon");
            place.latitude = number(string(params, "latitude"));
            place.longitude = number(string(params, "longitude"));
            place.radius = (int) number(string(params, "radius"));
            party.places.add(place);
            return ok(obj("id", place.id));
        }
        if (call.is("GET", "party/*/member/*/device/*/trails") || call.is("GET", "party/*/member/*/device/*/trails/daily")) {
            return trails(call, party);
        }

        // party/{partyId}/place/{placeId}/...
        if (call.rest.size() < 4 || !call.rest.get(2).equals("place")) {
            return fail(UNKNOWN_ENDPOINT, "Unknown endpoint");
        }
        Place place = null;
        for (Place candidate : party.places) {
            place = candidate.id.equals(call.rest.get(3)) ? candidate : place;
        }
        if (place == null) {
            return fail(NOT_FOUND, "Place not found");
        }
        if (call.is("PATCH", "party/*/place/*")) {
            JsonObject params = call.json();
            place.title = string(params, "title").isEmpty() ? place.title : string(params, "title");
            place.address = string(params, "address").isEmpty() ? place.address : string(params, "address");
            place.icon = params.has("icon") ? string(params, "icon") : place.icon;   // "" is an icon: any other place
            place.latitude = string(params, "latitude").isEmpty() ? place.latitude : number(string(params, "latitude"));
            place.longitude = string(params, "longitude").isEmpty() ? place.longitude : number(string(params, "longitude"));
            place.radius = string(params, "radius").isEmpty() ? place.radius : (int) number(string(params, "radius"));
            return ok(null);
        }
        if (call.is("DELETE", "party/*/place/*")) {
            party.places.remove(place);
            return ok(null);
        }
        if (call.is("GET", "party/*/place/*/notification")) {
            List<Object> list = new ArrayList<>();
            for (String memberId : party.memberIds) {
                Account member = accounts.get(memberId);
                Map<String, Boolean> modes = place.notifications.getOrDefault(memberId, new HashMap<>());
                list.add(obj("memberId", memberId, "photo", photoUrl(member, call), "phone", member.phone,
                        "name", member.name, "status", role(party, memberId),
                        "notificationList", Arrays.asList(obj("mode", "In", "active", modes.getOrDefault("In", false)),
                                obj("mode", "Out", "active", modes.getOrDefault("Out", false)))));
            }
            return ok(list);
        }
        if (call.is("PATCH", "party/*/place/*/notification")) {
            for (JsonElement element : parse(call.body).getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                place.notifications.computeIfAbsent(string(item, "memberId"), id -> new HashMap<>())
                        .put(string(item, "mode"), item.get("active").getAsBoolean());
            }
            return ok(null);
        }
        return fail(UNKNOWN_ENDPOINT, "Unknown endpoint");
    }

    private JsonObject createToken(Call call) {
        Device device = devices.computeIfAbsent(call.udid, Device::new);
        device.model = string(call.json(), "model");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), call.udid);
        return ok(obj("token", token.toString()));
    }

    /** PUT login {login, password, type}: the device logs in to the account of that type and login. */
    private JsonObject login(Call call) {
        JsonObject params = call.json();
        Account account = accountByLogin(string(params, "type"), string(params, "login"));
        if (account == null) {
            return fail(ACCOUNT_NOT_FOUND, "Account not found");
        }
        if (!account.password.isEmpty() && !account.password.equals(string(params, "password"))) {
            return fail(ACCOUNT_PASSWORD_REQUIRED, "Password required");
        }
        call.device.accountId = account.id;
        return ok(null);
    }

    /** POST account {login, password, type}: a new account; the app logs in right after. */
    private JsonObject createAccount(Call call) {
        JsonObject params = call.json();
        Account account = accountByLogin(string(params, "type"), string(params, "login"));
        if (account != null) {
            return account.password.isEmpty() || account.password.equals(string(params, "password"))
                    ? fail(ACCOUNT_ALREADY_EXIST, "Account already exists")
                    : fail(ACCOUNT_PASSWORD_REQUIRED, "Password required");
        }
        account = new Account();
        account.id = nextId();
        account.login = string(params, "login");
        account.password = string(params, "password");
        account.type = string(params, "type");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        account.createdAt = format.format(new Date());
        accounts.put(account.id, account);
        return ok(null);
    }

    /** PATCH account: only the keys sent change. The photo comes as base64 JPEG, "" deletes it. */
    private JsonObject patchAccount(Call call) {
        JsonObject params = call.json();
        Account account = call.account;
        account.name = params.has("name") ? string(params, "name") : account.name;
        account.phone = params.has("phone") ? string(params, "phone") : account.phone;
        account.geoShare = params.has("geoShare") ? params.get("geoShare").getAsBoolean() : account.geoShare;
        account.kidMode = params.has("kidMode") ? params.get("kidMode").getAsBoolean() : account.kidMode;
        account.showBattery = params.has("showBattery") ? params.get("showBattery").getAsBoolean() : account.showBattery;
        String photo = string(params, "photo");
        if (params.has("photo") && !photo.startsWith("http")) {
            account.photo = photo.isEmpty() ? null : Base64.getMimeDecoder().decode(photo);
            account.photoVersion++;
        }
        return ok(null);
    }

    /** DELETE account/purge: the account leaves its circles (those it created are deleted) and every device. */
    private JsonObject deleteAccount(Call call) {
        String id = call.account.id;
        for (Party party : new ArrayList<>(parties.values())) {
            if (party.adminId.equals(id)) {
                parties.remove(party.id);
            } else {
                party.memberIds.remove(id);
            }
        }
        for (Device device : devices.values()) {
            if (id.equals(device.accountId)) {
                device.accountId = null;
            }
        }
        accounts.remove(id);
        return ok(null);
    }

    private JsonObject createParty(Call call) {
        JsonObject params = call.json();
        Party party = new Party();
        party.id = nextId();
        party.title = string(params, "title");
        party.color = string(params, "color");
        party.adminId = call.account.id;
        party.memberIds.add(call.account.id);
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < CODE_LENGTH; i++) {
                code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            }
            party.code = code.toString();
        } while (partyByCode(party.code) != null);
        parties.put(party.id, party);
        return ok(partyJson(party, call));
    }

    /** A member leaves; the first other member takes over an admin who leaves; an empty circle goes. */
    private void leave(Party party, String memberId) {
        party.memberIds.remove(memberId);
        if (party.memberIds.isEmpty()) {
            parties.remove(party.id);
        } else if (party.adminId.equals(memberId)) {
            party.adminId = party.memberIds.get(0);
        }
    }

    /**
     * GET .../trails?from=SECONDS&limit=N: the device's trails that begin before "from", newest first.
     * GET .../trails/daily?from=SECONDS&to=SECONDS: the trails touching that span, oldest first.
     */
    private JsonObject trails(Call call, Party party) {
        String memberId = call.args.get(1);
        Device device = devices.get(call.args.get(2));
        if (!party.memberIds.contains(memberId) || device == null || !memberId.equals(device.accountId)) {
            return fail(NOT_FOUND, "Device not found");
        }
        List<Trail> trails = buildTrails(device);
        List<Object> list = new ArrayList<>();
        if (call.rest.get(call.rest.size() - 1).equals("daily")) {
            long from = Long.parseLong(call.query.get("from"));
            long to = Long.parseLong(call.query.get("to"));
            for (Trail trail : trails) {
                if (trail.to() >= from && trail.from() <= to) {
                    list.add(trailJson(trail, device, memberId, party));
                }
            }
        } else {
            long before = call.query.containsKey("from") ? Long.parseLong(call.query.get("from")) : Long.MAX_VALUE;
            int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : Integer.MAX_VALUE;
            for (int i = trails.size() - 1; i >= 0 && list.size() < limit; i--) {
                if (trails.get(i).from() < before) {
                    list.add(trailJson(trails.get(i), device, memberId, party));
                }
            }
        }
        return ok(list);
    }

    /**
     * Positions in time order are grouped while they stay within STAY_METERS of the group's first one.
     * A group lasting STAY_SECONDS is a stay ("point"); the positions between stays form a movement
     * ("tour"), or a "point" again when they never leave STAY_METERS.
     */
    private static List<Trail> buildTrails(Device device) {
        List<List<Coordinate>> groups = new ArrayList<>();
        for (Coordinate position : device.coordinates) {
            List<Coordinate> group = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (group != null && meters(group.get(0), position) <= STAY_METERS) {
                group.add(position);
            } else {
                groups.add(new ArrayList<>(Arrays.asList(position)));
            }
        }
        List<Trail> trails = new ArrayList<>();
        List<Coordinate> moving = new ArrayList<>();
        for (List<Coordinate> group : groups) {
            if (group.get(group.size() - 1).timestamp - group.get(0).timestamp >= STAY_SECONDS) {
                addMovement(trails, moving);
                trails.add(new Trail("point", group));
            } else {
                moving.addAll(group);
            }
        }
        addMovement(trails, moving);
        return trails;
    }

    private static void addMovement(List<Trail> trails, List<Coordinate> moving) {
        if (moving.isEmpty()) {
            return;
        }
        boolean moved = false;
        for (Coordinate position : moving) {
            moved |= meters(moving.get(0), position) > STAY_METERS;
        }
        trails.add(new Trail(moved ? "tour" : "point", new ArrayList<>(moving)));
        moving.clear();
    }

    // ---- JSON of the app's models (common/models)

    /** Trails: a stay has one point (the mean position), a movement every position. */
    private Map<String, Object> trailJson(Trail trail, Device device, String memberId, Party party) {
        List<Object> points = new ArrayList<>();
        Set<Place> places = new LinkedHashSet<>();
        if (trail.type.equals("point")) {
            double latitude = 0;
            double longitude = 0;
            for (Coordinate position : trail.points) {
                latitude += position.latitude / trail.points.size();
                longitude += position.longitude / trail.points.size();
            }
            latitude = Math.round(latitude * 1e6) / 1e6;
            longitude = Math.round(longitude * 1e6) / 1e6;
            List<Place> matched = placesAt(party, latitude, longitude);
            places.addAll(matched);
            points.add(pointJson(device, memberId, latitude, longitude, trail.from(), trail.to() - trail.from(), matched));
        } else {
            for (int i = 0; i < trail.points.size(); i++) {
                Coordinate position = trail.points.get(i);
                long next = i + 1 < trail.points.size() ? trail.points.get(i + 1).timestamp : position.timestamp;
                List<Place> matched = placesAt(party, position.latitude, position.longitude);
                places.addAll(matched);
                points.add(pointJson(device, memberId, position.latitude, position.longitude, position.timestamp,
                        next - position.timestamp, matched));
            }
        }
        List<Object> placeList = new ArrayList<>();
        for (Place place : places) {
            placeList.add(obj("latitude", place.latitude, "longitude", place.longitude, "address", place.address,
                    "radius", place.radius, "title", place.title));
        }
        return obj("points", points, "type", trail.type, "from", trail.from(), "to", trail.to(),
                "deviceId", device.udid, "accountId", memberId, "map", "", "places", placeList);
    }

    /** Points: placeIdList names the party's places whose radius holds the point. */
    private static Map<String, Object> pointJson(Device device, String memberId, double latitude, double longitude,
                                                 long timestamp, long duration, List<Place> places) {
        List<Long> placeIds = new ArrayList<>();
        for (Place place : places) {
            placeIds.add(Long.parseLong(place.id));
        }
        return obj("latitude", latitude, "longitude", longitude, "timestamp", timestamp, "deviceId", device.udid,
                "accountId", memberId, "duration", duration, "address", address(latitude, longitude),
                "city", city(latitude, longitude), "id", device.udid + "-" + timestamp,
                "placeIdList", placeIds, "placeId", placeIds);
    }

    private static List<Place> placesAt(Party party, double latitude, double longitude) {
        List<Place> matched = new ArrayList<>();
        for (Place place : party.places) {
            if (meters(place.latitude, place.longitude, latitude, longitude) <= place.radius) {
                matched.add(place);
            }
        }
        return matched;
    }

    /** Profile, with the account's abstractRights. */
    private Map<String, Object> profile(Call call) {
        Account account = call.account;
        List<String> rights = new ArrayList<>(ACCOUNT_RIGHTS);
        rights.addAll(trailRights());
        return obj("name", account.name, "phone", account.phone, "status", isSubscribed() ? "premium" : "free",
                "createdAt", account.createdAt, "photo", photoUrl(account, call), "showBattery", account.showBattery,
                "kidMode", account.kidMode, "geoShare", account.geoShare, "id", account.id, "abstractRights", rights);
    }

    /** Party as the calling account sees it: its own role (status) and concreteRights. */
    private Map<String, Object> partyJson(Party party, Call call) {
        boolean admin = party.adminId.equals(call.account.id);
        List<String> rights = new ArrayList<>(admin ? ADMIN_RIGHTS : MEMBER_RIGHTS);
        rights.addAll(trailRights());
        List<Object> members = new ArrayList<>();
        for (String memberId : party.memberIds) {
            Account member = accounts.get(memberId);
            members.add(obj("id", member.id, "photo", photoUrl(member, call), "status", role(party, memberId),
                    "phone", member.phone, "deviceList", devicesJson(member, call), "name", member.name,
                    "showBattery", member.showBattery, "geoShare", member.geoShare, "me", member == call.account));
        }
        String inviteUrl = "http://" + call.host + "/invite/" + party.code;
        return obj("id", party.id, "subscription", isSubscribed(), "title", party.title, "code", party.code,
                "color", party.color, "status", role(party, call.account.id), "qrCode", inviteUrl,
                "inviteUrl", inviteUrl, "members", members, "concreteRights", rights);
    }

    /** Device: the account's devices, placed at their last position. */
    private List<Object> devicesJson(Account account, Call call) {
        List<Object> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (account.id.equals(device.accountId)) {
                Map<String, Object> json = obj("me", device.udid.equals(call.udid), "id", device.udid,
                        "model", device.model, "name", device.model, "battery", 0, "timestamp", 0);
                if (!device.coordinates.isEmpty()) {
                    Coordinate last = device.coordinates.get(device.coordinates.size() - 1);
                    json.putAll(obj("address", address(last.latitude, last.longitude),
                            "city", city(last.latitude, last.longitude), "battery", last.battery,
                            "latitude", last.latitude, "longitude", last.longitude, "timestamp", last.timestamp));
                }
                list.add(json);
            }
        }
        return list;
    }

    /** PlaceItem. */
    private static Map<String, Object> placeJson(Place place, Party party) {
        return obj("isCreate", false, "latitude", place.latitude, "longitude", place.longitude, "radius", place.radius,
                "id", place.id, "icon", place.icon, "address", place.address, "partyId", party.id, "title", place.title);
    }

    /** ClientConfiguration.configuration: what the paywall shows, by country and for invited users. */
    private static Map<String, Object> configuration() {
        Map<String, Object> labels = obj(
                "common", obj("mainProductId", "month_1_",
                        "titleMainBuyBtn", obj("en", "Continue", "ru", "Продолжить"),
                        "titleText", obj("en", "See your family on the map", "ru", "Ваша семья на карте")),
                "deeplink", obj("mainProductId", "week_1_",
                        "titleMainBuyBtn", obj("en", "Join the circle", "ru", "Вступить в круг"),
                        "titleText", obj("en", "Your family is waiting", "ru", "Ваша семья ждёт вас")));
        return obj("locationUpdateRequestInterval", "5", "isSkipSubscriptionBtnVisible", true,
                "subscriptionLabels", obj("ru", labels, "us", labels, "other", labels));
    }

    // ---- helpers

    /** Purchases are never verified here, so no account is subscribed. */
    private static boolean isSubscribed() {
        return false;
    }

    private static List<String> trailRights() {
        return isSubscribed() ? Arrays.asList("getListGrantedTrail", "getListDailyTrail")
                : Arrays.asList("getListRestrictedTrail");
    }

    /** The role as the app reads it (Party.isAdmin compares with "Admin"). */
    private static String role(Party party, String memberId) {
        return party.adminId.equals(memberId) ? "Admin" : "Member";
    }

    private static String photoUrl(Account account, Call call) {
        return account.photo == null ? "" : "http://" + call.host + "/photos/" + account.id + "-" + account.photoVersion + ".jpg";
    }

    private Account accountByLogin(String type, String login) {
        for (Account account : accounts.values()) {
            if (account.type.equals(type) && account.login.equals(login)) {
                return account;
            }
        }
        return null;
    }

    private Party partyByCode(String code) {
        for (Party party : parties.values()) {
            if (party.code.equalsIgnoreCase(code.trim())) {
                return party;
            }
        }
        return null;
    }

    /** An address made of the rounded coordinates, e.g. "43.2389° N, 76.8897° E". */
    private static String address(double latitude, double longitude) {
        return String.format(Locale.US, "%.4f° %s, %.4f° %s", Math.abs(latitude), latitude >= 0 ? "N" : "S",
                Math.abs(longitude), longitude >= 0 ? "E" : "W");
    }

    private static String city(double latitude, double longitude) {
        return String.format(Locale.US, "Area %.1f, %.1f", latitude, longitude);
    }

    private static double meters(Coordinate a, Coordinate b) {
        return meters(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    /** Great-circle distance (haversine). */
    private static double meters(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double h = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double number(String text) {
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private String nextId() {
        return Long.toString(++lastId);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private JsonObject ok(Object data) {
        return envelope(OK, "OK", data);
    }

    private JsonObject fail(int code, String message) {
        return envelope(code, message, null);
    }

    private JsonObject envelope(int code, String message, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("data", gson.toJsonTree(data));
        return envelope;
    }
}
