// Stands in for the blackjack game's HTTP server, which can't be had: accounts, friends, alerts,
// awards, tables (see BlackjackTable), gifts, chips and pictures, all kept in memory. It answers
// every path that the client in src/main calls, on JDK's HttpServer, under <base>/blackjack/.
// Run it by itself with a port argument (see README.md), or in-process with start().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the whole game from memory through one JDK HttpServer. Under this object's monitor, route
 * first advances every table to the current time. It then answers the calls that need no account.
 * Any other call resolves its caller from an "<id>.<privateID>" combo, whose place in the request
 * depends on the call. The type of the reply object decides the HTTP answer: JSON, PNG bytes, an
 * HTML page, or 404 for null.
 */
public final class GameServer implements HttpHandler {
    static final int START_CASH = 1000, DAILY_CHIPS = 500, ONLINE_MILLIS = 60000;
    /** Buy-in options: id, minimum bet, and the table's buy-in (which unlocks gifts). */
    static final int[][] BUY_INS = {{1, 10, 100}, {2, 50, 500}, {3, 100, 1000}, {4, 500, 5000}, {5, 2000, 20000}};
    /** The award catalogue; the first three are earned at FRIEND_AWARDS friends, the last by winning with a blackjack. */
    static final String AWARDS = "[{\"name\":\"First Friend\",\"description\":\"Make your first friend.\",\"icon\":\"award_addfriend1\"},"
            + "{\"name\":\"Social Circle\",\"description\":\"Make four friends.\",\"icon\":\"award_addfriend4\"},"
            + "{\"name\":\"Popular\",\"description\":\"Make seven friends.\",\"icon\":\"award_addfriend7\"},"
            + "{\"name\":\"Natural\",\"description\":\"Win a hand with a blackjack.\",\"icon\":\"award_natural\"}]";
    static final int[] FRIEND_AWARDS = {1, 4, 7};
    static final String GIFTS = "{\"Drinks\":[{\"id\":1,\"name\":\"Soda\",\"price\":10,\"decoration_id\":\"soda\",\"duration\":300},"
            + "{\"id\":2,\"name\":\"Champagne\",\"price\":200,\"decoration_id\":\"champagne\",\"duration\":0,\"required_buy_in\":1000}],"
            + "\"Flowers\":[{\"id\":3,\"name\":\"Rose\",\"price\":25,\"decoration_id\":\"rose\",\"duration\":0}]}";
    /** Paid chip packs: tag, name, chips, price, icon. Paying is not possible here: they stay unpaid. */
    static final String[][] PACKS = {{"bronze", "Bronze Pack", "10,000", "$1.99", "thumb_bronzepack"},
            {"silver", "Silver Pack", "30,000", "$4.99", "thumb_silverpack"},
            {"gold", "Gold Pack", "70,000", "$9.99", "thumb_goldpack"}};

    /** A player's account. */
    static final class Char {
        final String id, privateID;
        String session, handle = "NewUser", name = "NewUser", device = "";
        int cash = START_CASH, xp, played, blackjacks, won, lost, pushed, giftsSent, giftsReceived;
        LocalDate dailyTaken;
        long lastSeen;
        BlackjackTable table;
        final Set<Char> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), likes = new LinkedHashSet<>(),
                flags = new LinkedHashSet<>();
        final List<JSONObject> alerts = new ArrayList<>();
        final List<String> awards = new ArrayList<>();
        final Map<String, byte[]> avatars = new HashMap<>();

        Char(String id, String privateID) {
            this.id = id;
            this.privateID = privateID;
        }

        int dailyChips() {
            // A null dailyTaken never equals today, so a new account can collect at once.
            return LocalDate.now().equals(dailyTaken) ? 0 : DAILY_CHIPS;
        }
    }

    final Map<String, Char> chars = new LinkedHashMap<>();
    final Map<Integer, BlackjackTable> tables = new LinkedHashMap<>();
    private int nextCharID = 1001, nextTableID = 17, nextSession = 1;
    private final HttpServer http;

    private GameServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on host:port (0 = a free port). */
    public static GameServer start(String host, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        GameServer server = new GameServer(http);
        http.createContext("/", server);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL that the app's ace.server.url setting takes. */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + port() + "/blackjack";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in game server at " + server.url());
    }

    /** Timing settings: system property standin.NAME in seconds, else the default. */
    static long millis(String name, double seconds) {
        return (long) (Double.parseDouble(System.getProperty("standin." + name, String.valueOf(seconds))) * 1000);
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject error(String text) {
        return obj("success", false, "error", text);
    }

    static JSONObject ok() {
        return obj("success", true);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        Object out;
        // The executor runs requests on several threads, but all state sits in plain collections,
        // so every request is served under this single monitor.
        synchronized (this) {
            try {
                out = route(ex.getRequestURI().getRawPath(), in, "http://" + ex.getRequestHeaders().getFirst("Host") + "/blackjack");
            } catch (Exception e) {
                out = error(String.valueOf(e));
            }
        }
        byte[] body;
        String type = "application/json";
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = "image/png";
        } else if (out instanceof String) {
            body = ((String) out).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (out == null) {
            body = "Not found\n".getBytes(StandardCharsets.UTF_8); // 404: no such picture
            type = "text/plain";
        } else {
            body = (out + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // Only null becomes 404. Errors still go out as 200 with success false.
        ex.sendResponseHeaders(out == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Answers one call: a JSONObject/JSONArray, PNG bytes, an HTML page, or null for 404. */
    private Object route(String path, byte[] in, String base) throws Exception {
        if (!path.startsWith("/blackjack/")) {
            return null;
        }
        String[] s = path.substring("/blackjack/".length()).split("/", -1);
        for (int i = 0; i < s.length; i++) {
            s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
        }
        String op = s[0] + "/" + (s.length > 1 ? s[1] : "");
        String at = s.length > 2 ? s[2] : "", next = s.length > 3 ? s[3] : "";
        String form = new String(in, StandardCharsets.UTF_8);
        JSONObject data = form.startsWith("data=")
                ? new JSONObject(URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8)) : new JSONObject();
        long now = System.currentTimeMillis();
        // Iterates over a copy because advance can remove a table from the map.
        for (BlackjackTable table : new ArrayList<>(tables.values())) {
            table.advance(now);
        }
        switch (op) { // calls that need no account
            case "characters/edit":
                return edit(at, data, now);
            case "characters/get": {
                Char c = chars.get(at);
                if (c == null) {
                    return error("Unknown character");
                }
                JSONObject j = character(c, chars.get(next));
                JSONArray recent = new JSONArray();
                // Lists the last three awards, newest first.
                for (int i = c.awards.size() - 1; i >= 0 && i >= c.awards.size() - 3; i--) {
                    recent.put(c.awards.get(i));
                }
                return j.put("recentAwards", recent);
            }
            case "characters/downloadImage": {
                Char c = chars.get(next);
                return c == null ? null : c.avatars.get(at);
            }
            case "img/general":
                return AWARDS.contains("\"" + at + "\"") || at.equals("thumb_bluedaily") || java.util.Arrays.stream(PACKS).anyMatch(p -> p[4].equals(at))
                        ? png(at, 64, 64) : null;
            case "decorations/get": {
                JSONObject gift = gift(g -> g.optString("decoration_id").equals(at));
                return gift == null ? error("Unknown decoration") : obj("params", obj("type", "gift", "width", 60, "height", 60, "numFrames", 1),
                        "imageB64", Base64.getEncoder().encodeToString(png(at, 60, 60)));
            }
            case "alerts/getawardinfo":
                return new JSONArray(AWARDS);
            case "alerts/getawards": {
                Char c = chars.get(at);
                return new JSONArray(c == null ? List.of() : c.awards);
            }
            default:
                for (String[] pack : PACKS) { // the page that a paid pack opens
                    if (s[0].equals("payment") && pack[0].equals(s[1])) {
                        return "<html><body><h2>" + pack[1] + "</h2><p>" + pack[2] + " chips for " + pack[3] + ": unpaid.</p>"
                                + "<p>This stand-in takes no payments, so no chips were added.</p></body></html>";
                    }
                }
        }
        // The combo is the fourth path segment for get and uploadImage, the form's character_id
        // for add, and the third segment for every other call.
        String combo = op.equals("activity_logs/get") || op.equals("characters/uploadImage")
                ? next : op.equals("activity_logs/add") ? data.optString("character_id") : at;
        String[] parts = combo.split("\\.");
        Char me = chars.get(parts[0]);
        if (me == null || parts.length < 2 || !me.privateID.equals(parts[1])) {
            return error("Unknown character");
        }
        me.lastSeen = now;
        switch (op) {
            case "characters/uploadImage":
                return upload(me, at, in);
            case "characters/getpurchaseoptions":
                return chips(me, base, null);
            case "characters/buymorechips":
                if (!next.equals("daily")) {
                    return error("unpaid");
                }
                if (me.dailyChips() == 0) {
                    return error("Daily chips already collected today");
                }
                int daily = me.dailyChips();
                me.cash += daily;
                me.dailyTaken = LocalDate.now();
                return chips(me, base, "You collected " + daily + " free chips!");
            case "characters/invite": {
                Char friend = chars.get(next);
                if (friend == null || me.table == null) {
                    return error(friend == null ? "Unknown character" : "You are not at a table");
                }
                friend.alerts.add(obj("type", "invite", "tableID", me.table.id, "handle", me.handle));
                return ok();
            }
            case "relationships/search":
                return search(me, next, s.length > 4 ? s[4] : "RECENT", now);
            case "relationships/edit":
                return befriend(me, chars.get(next), s.length > 4 ? s[4] : "");
            case "alerts/get": {
                JSONArray out = new JSONArray();
                for (JSONObject alert : me.alerts) {
                    if (!alert.optString("type").equals("award")) {
                        out.put(alert);
                    }
                }
                for (JSONObject alert : me.alerts) { // the client's award popup ends a batch, so awards go last
                    if (alert.optString("type").equals("award")) {
                        out.put(alert);
                    }
                }
                me.alerts.clear();
                return out;
            }
            case "tables/getbuyinoptions": {
                JSONArray options = new JSONArray();
                for (int[] option : BUY_INS) {
                    options.put(obj("id", option[0], "minBet", option[1], "buyIn", option[2]));
                }
                // An empty list is sent when cash is below the smallest minimum bet, 10.
                return obj("totalCash", me.cash, "buyInOptions", me.cash < BUY_INS[0][1] ? new JSONArray() : options);
            }
            case "activity_logs/join":
                return join(me, s, now);
            case "activity_logs/get": {
                BlackjackTable table = tables.get(number(at));
                return table == null ? obj("success", false) : table.poll(me, now);
            }
            case "activity_logs/add": {
                BlackjackTable table = tables.get(number(at));
                return table != null && table.act(me, data.optString("activity_type"), data.optString("activity_value"), now)
                        ? ok() : error("Not at this table");
            }
            case "gifts/get":
                return new JSONObject(GIFTS);
            case "ratings/rate": {
                Char rated = chars.get(next);
                if (rated == null || rated == me) {
                    return error("Can't rate that player");
                }
                int rating = "1".equals(s[4]) ? 1 : s.length > 5 && "1".equals(s[5]) ? -1 : 0;
                if (rating == 1) {
                    rated.likes.add(me);
                } else if (rating == -1) {
                    rated.flags.add(me);
                } else {
                    rated.flags.remove(me);
                }
                return obj("success", true, "rating", rating, "popularity", rated.likes.size());
            }
            default:
                return error("Unknown call " + op);
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** characters/edit: registers a new account (combo new.<privateID>) or updates a known one. */
    private JSONObject edit(String combo, JSONObject data, long now) throws JSONException {
        String[] parts = combo.split("\\.");
        String privateID = parts.length > 1 ? parts[1] : data.optString("privateID");
        if (privateID.isEmpty()) {
            return error("No private ID");
        }
        Char c = chars.get(parts[0]);
        if (c != null && !c.privateID.equals(privateID)) {
            return error("Wrong private ID");
        }
        for (Char known : chars.values()) { // a device that has lost its character ID gets its account back
            if (c == null && known.privateID.equals(privateID)) {
                c = known;
            }
        }
        if (c == null) {
            c = new Char(String.valueOf(nextCharID++), privateID);
            chars.put(c.id, c);
        }
        // Fewer than three dot-separated parts means no session came with the call.
        if (parts.length < 3 || c.session == null) { // a call without a session logs in
            c.session = "s" + nextSession++;
        }
        c.handle = data.optString("handle", "").isEmpty() ? c.handle : data.getString("handle");
        c.name = data.optString("name", "").isEmpty() ? c.handle : data.getString("name");
        c.device = data.optString("device", c.device);
        c.lastSeen = now;
        return character(c, c).put("sessionID", c.session);
    }

    /** A character as the viewer sees it (isFriend and flag are the viewer's). */
    private JSONObject character(Char c, Char viewer) {
        BlackjackTable table = c.table;
        return obj("characterID", c.id, "handle", c.handle, "name", c.name, "totalCash", c.cash, "reservedCash", c.cash,
                "totalXP", c.xp, "xpLevel", 1 + c.xp / 100, "dailyChips", c.dailyChips(), "popularity", c.likes.size(),
                "online", table != null, "tableID", table == null ? -1 : table.id, "playersAtTable", table == null ? 0 : table.seated(),
                "gameType", table == null ? "Lobby" : "Blackjack", "device", c.device,
                "stats", obj("handsPlayed", c.played, "handsBlackjacks", c.blackjacks, "handsWon", c.won, "handsLost", c.lost, "handsPushed", c.pushed),
                "giftPurchases", obj("sent", c.giftsSent, "received", c.giftsReceived),
                "isFriend", c.friends.contains(viewer), "flag", c.flags.contains(viewer),
                "hasAvatarNeutral", c.avatars.containsKey("avatarNeutral"), "hasAvatarPos", c.avatars.containsKey("avatarPos"),
                "hasAvatarNeg", c.avatars.containsKey("avatarNeg"));
    }

    /** relationships/search: friends online or offline (seen in the last minute or not), or requests to me. */
    private JSONObject search(Char me, String type, String filter, long now) {
        List<Char> list = new ArrayList<>();
        int online = 0;
        for (Char friend : me.friends) {
            boolean isOnline = now - friend.lastSeen < ONLINE_MILLIS;
            online += isOnline ? 1 : 0;
            if (type.equals(isOnline ? "online" : "offline")) {
                list.add(friend);
            }
        }
        if (type.equals("pending")) {
            list.addAll(me.requests);
        }
        JSONObject filters = new JSONObject();
        JSONArray result = new JSONArray();
        try {
            for (Char c : list) {
                filters.put(initial(c.handle), true);
            }
            if (filter.equals("RECENT")) {
                list.sort(Comparator.comparingLong((Char c) -> -c.lastSeen));
            } else {
                list.removeIf(c -> !initial(c.handle).equals(filter));
                list.sort(Comparator.comparing((Char c) -> c.handle.toLowerCase()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        for (Char c : list) {
            result.put(character(c, me));
        }
        return obj("result", result, "counts", obj("online", online, "offline", me.friends.size() - online, "pending", me.requests.size()),
                "filters", filters);
    }

    private static String initial(String handle) {
        char first = handle.isEmpty() ? '?' : java.lang.Character.toUpperCase(handle.charAt(0));
        return java.lang.Character.isDigit(first) ? "NUMBER" : String.valueOf(first);
    }

    /** relationships/edit: F sends a request, or accepts the other's; B declines the other's request. */
    private JSONObject befriend(Char me, Char other, String how) {
        if (other == null || other == me) {
            return error(other == null ? "No player has that friend code" : "That is your own friend code");
        }
        if (how.equals("B")) {
            me.requests.remove(other);
        } else if (me.friends.contains(other)) {
            return error("You are already friends");
        } else if (me.requests.remove(other)) {
            me.friends.add(other);
            other.friends.add(me);
            other.alerts.add(obj("type", "message", "title", "New Friend", "text", me.handle + " accepted your friend request."));
            friendAwards(me);
            friendAwards(other);
        } else if (other.requests.add(me)) {
            other.alerts.add(obj("type", "message", "title", "Friend Request", "text", me.handle + " wants to be your friend."));
        }
        return ok();
    }

    private void friendAwards(Char c) {
        try {
            JSONArray catalogue = new JSONArray(AWARDS);
            for (int i = 0; i < FRIEND_AWARDS.length; i++) {
                if (c.friends.size() >= FRIEND_AWARDS[i]) {
                    grant(c, catalogue.getJSONObject(i).getString("name"));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Gives an award once, with an award alert. */
    void grant(Char c, String award) {
        if (!c.awards.contains(award)) {
            c.awards.add(award);
            c.alerts.add(obj("type", "award", "value", award));
        }
    }

    /** activity_logs/join: PLAY (no table), -1/<option> (public), private/<option>, or a table ID. */
    private JSONObject join(Char me, String[] s, long now) {
        String table = s.length > 3 ? s[3] : "";
        int wanted = s.length > 4 ? number(s[4]) : -1;
        int[] option = BUY_INS[0];
        for (int[] o : BUY_INS) {
            // An unknown or missing option falls back to the first buy-in.
            option = o[0] == wanted ? o : option;
        }
        BlackjackTable at = null;
        if (table.isEmpty() || table.equals("-1")) {
            for (BlackjackTable t : tables.values()) { // the user's own table, else the fullest one with a free seat
                // With PLAY, any public table the user can afford fits. With -1, only tables
                // holding the very same BUY_INS row fit, which is compared by identity.
                boolean fits = !t.isPrivate && (table.isEmpty() ? t.option[1] <= me.cash : t.option == option);
                if (fits && me.table == t) {
                    at = t;
                    break;
                }
                if (fits && t.seated() < BlackjackTable.SEATS && (at == null || t.seated() > at.seated())) {
                    at = t;
                }
            }
        } else if (!table.equals("private")) {
            at = tables.get(number(table));
            if (at == null) {
                return error("Table Empty");
            }
        }
        if (at == null) {
            at = new BlackjackTable(this, nextTableID++, option, table.equals("private"));
            tables.put(at.id, at);
        }
        if (me.table != at && at.seated() >= BlackjackTable.SEATS) {
            return error("Table Full");
        }
        if (me.cash < at.option[1]) {
            return error("Insufficient Cash");
        }
        if (me.table != null && me.table != at) {
            me.table.leave(me, now);
        }
        at.seat(me, now);
        return obj("success", true, "tableID", String.valueOf(at.id), "buyInID", at.option[0],
                "buyInOption", obj("id", at.option[0], "minBet", at.option[1]));
    }

    /** The gift in the catalogue that matches, or null. */
    static JSONObject gift(java.util.function.Predicate<JSONObject> match) {
        try {
            JSONObject catalogue = new JSONObject(GIFTS);
            for (java.util.Iterator<String> it = catalogue.keys(); it.hasNext(); ) {
                JSONArray gifts = catalogue.getJSONArray(it.next());
                for (int i = 0; i < gifts.length(); i++) {
                    if (match.test(gifts.getJSONObject(i))) {
                        return gifts.getJSONObject(i);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    /** characters/getpurchaseoptions (and a collected daily bonus): free daily chips and the paid packs. */
    private JSONObject chips(Char me, String base, String splash) {
        int daily = me.dailyChips();
        JSONArray options = new JSONArray().put("FREE CHIPS")
                .put(obj("nameText", "Daily Chips", "chipsText", DAILY_CHIPS + " chips", "costText", "FREE", "iconName", "thumb_bluedaily",
                        "buttonText", "COLLECT", "buttonAction", "buychips", "buttonActionValue", "daily", "enabled", daily > 0))
                .put("CHIP PACKS");
        for (String[] pack : PACKS) {
            options.put(obj("nameText", pack[1], "chipsText", pack[2] + " chips", "costText", pack[3], "iconName", pack[4],
                    "buttonText", "BUY", "buttonAction", "openURL", "buttonActionValue", base + "/payment/" + pack[0]));
        }
        return obj("success", true, "totalCash", me.cash, "dailyChips", daily, "options", options, "splashText",
                splash != null ? splash : daily > 0 ? "Your free daily chips are waiting!" : "Come back tomorrow for more free chips.");
    }

    /** characters/uploadImage: keeps the PNG from the multipart body as the named avatar. */
    private JSONObject upload(Char me, String name, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // Decoding as ISO-8859-1 keeps character indexes equal to byte indexes. The picture runs
        // from the first blank line to the last boundary.
        int start = text.indexOf("\r\n\r\n"), end = text.lastIndexOf("\r\n--");
        if (!name.matches("avatar(Neutral|Pos|Neg)") || start < 0 || end <= start
                || ImageIO.read(new java.io.ByteArrayInputStream(body, start + 4, end - start - 4)) == null) {
            return error("No picture");
        }
        me.avatars.put(name, java.util.Arrays.copyOfRange(body, start + 4, end));
        return ok();
    }

    /** A plain picture: one solid oval in a colour taken from the name. */
    static byte[] png(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The hue comes from the low 8 bits of the name's hash.
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.7f, 0.9f));
        g.fillOval(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
