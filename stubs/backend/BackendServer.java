/*
 * Stand-in for the SDK maker's (Dalrodex's) back-end server, which is not rebuilt here.
 *
 * One small HTTP server (JDK com.sun.net.httpserver, 127.0.0.1) that answers each URL the SDK calls
 * with the JSON shape its parsers read. Replies are computed from the data files in
 * stubs/backend/data/ (games, categories, resolutions, missions, notifications, welcome message,
 * remotely controlled vars) and from what clients send; user totals, sessions and tags are kept in
 * memory for the life of the server. The SDK finds the server through its settings:
 * getSettings() gives the keys DalrodexPublicSdk.readSettings reads, getSettingsXml() the external
 * settings file SettingsLoaderImpl reads.
 *
 * Run it by itself: java -cp <classes>:<gson.jar> backend.BackendServer [port] [dataDir]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    /** One request as the server received it. Header names are lower case. */
    public record Request(String method, String path, String query, String body, Map<String, String> headers) {
        /** The decoded value of a query parameter, or null. */
        public String param(String name) {
            return parseQuery(query).get(name);
        }
    }

    /** Default data folder, relative to the project root (the working directory of the build). */
    public static final String DEFAULT_DATA_DIR = "stubs/backend/data";
    public static final int TOKEN_EXPIRATION_MINUTES = 60;
    public static final String SESSION_COOKIE = "MoCookie";

    private static final Set<String> ID_TYPES = Set.of("IMSI", "AndroidId", "GUID");
    private static final String JSON = "application/json; charset=utf-8";
    /** HTTP's IMF-fixdate, e.g. "Sun, 01 Feb 2026 12:00:00 GMT". */
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(JsonElement json) {
            return new Reply(200, JSON, json.toString().getBytes(StandardCharsets.UTF_8), new HashMap<>());
        }
        static Reply status(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("Message", message);
            return new Reply(status, JSON, o.toString().getBytes(StandardCharsets.UTF_8), new HashMap<>());
        }
        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private record Session(String userId, long expiresAtMs) {}

    /** A user's stored totals, keyed by the client user id and its type. */
    private static final class User {
        final String mId;
        final String mIdType;
        final String mClientUserId;
        int mXp;
        int mCoins;
        int mPremiumCoins;
        boolean mTutorialPart1;
        boolean mTutorialPart2;
        /** "AppName|MissionId" (AppName is the game's ExternalId), in unlock order. */
        final Set<String> mUnlockedMissions = new LinkedHashSet<>();
        final Map<String, String> mDevice = new LinkedHashMap<>();

        User(String id, String idType, String clientUserId) {
            mId = id;
            mIdType = idType;
            mClientUserId = clientUserId;
        }
    }

    private final Path mDataDir;
    private final int mRequestedPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private volatile boolean mFailing;
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();

    // The data set, read once from the data folder.
    private final JsonArray mGames;
    private final JsonArray mCategories;
    private final JsonArray mResolutions;
    private final JsonArray mMissions;
    private final JsonObject mNotifications;
    private final JsonObject mWelcome;
    private final JsonObject mRemoteVars;

    // What clients sent. Guarded by "this".
    private final Map<String, User> mUsersByClientId = new HashMap<>();
    private final Map<String, User> mUsersById = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mTags = new HashMap<>();
    private int mNextUserNumber = 100001;

    private final Map<String, byte[]> mPngCache = new ConcurrentHashMap<>();

    /** Data from {@link #DEFAULT_DATA_DIR}, a free port. */
    public BackendServer() throws IOException {
        this(Paths.get(DEFAULT_DATA_DIR), 0);
    }

    /** @param port the port to bind on 127.0.0.1, or 0 for a free one */
    public BackendServer(Path dataDir, int port) throws IOException {
        mDataDir = dataDir;
        mRequestedPort = port;
        mGames = readData("games.json").getAsJsonArray();
        mCategories = readData("categories.json").getAsJsonArray();
        mResolutions = readData("resolutions.json").getAsJsonArray();
        mMissions = readData("missions.json").getAsJsonArray();
        mNotifications = readData("notifications.json").getAsJsonObject();
        mWelcome = readData("welcome.json").getAsJsonObject();
        mRemoteVars = readData("remote_vars.json").getAsJsonObject();
        for (JsonElement m : mMissions) {
            String game = str(m.getAsJsonObject(), "game");
            if (findGame(game) == null)
                throw new IOException("missions.json: unknown game " + game);
        }
    }

    public synchronized void start() throws IOException {
        if (mServer != null)
            return;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mRequestedPort), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer == null)
            return;
        mServer.stop(0);
        mExecutor.shutdownNow();
        mServer = null;
        mExecutor = null;
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash); the server must be started. */
    public synchronized String getBaseUrl() {
        if (mServer == null)
            throw new IllegalStateException("server not started");
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * The settings keys the SDK reads (DalrodexPublicSdk.readSettings), plus
     * RemotelyControlledVarsUrl (DalrodexSdk.Settings.remotelyControlledVarsDownloadUri) and
     * SubscriptionTagsUrl (TagTask), each mapped to this server's URL.
     */
    public Map<String, String> getSettings() {
        String base = getBaseUrl();
        Map<String, String> s = new LinkedHashMap<>();
        s.put("SyncCategoriesUrl", base + "/catalog/categories");
        s.put("SyncResolutionsUrl", base + "/catalog/resolutions");
        s.put("SyncCatalogUrl", base + "/catalog/apps?width=%1$d&height=%2$d");
        s.put("SyncMissionsUrl", base + "/catalog/missions");
        s.put("UserDataLoginUrl", base + "/users/login?clientUserId={clientUserId}&idType={idType}");
        s.put("UserDataUpdateUrl", base + "/users/update");
        s.put("WelcomeNotificationsDownloadUrl", base + "/notifications/welcome");
        s.put("GameNotificationsDownloadUrl", base + "/notifications/games");
        s.put("RemotelyControlledVarsUrl", base + "/vars");
        s.put("SubscriptionTagsUrl", base + "/tags");
        return s;
    }

    /** The settings as the external settings file SettingsLoaderImpl parses. */
    public String getSettingsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : getSettings().entrySet()) {
            sb.append("    <string name=\"").append(e.getKey()).append("\">")
              .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;"))
              .append("</string>\n");
        }
        return sb.append("</resources>\n").toString();
    }

    /** The requests received so far, oldest first (a snapshot). */
    public List<Request> getRequests() {
        return List.copyOf(mRequests);
    }

    public void clearRequests() {
        mRequests.clear();
    }

    /** While true every request (still recorded) gets a 500 reply. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    /** A copy of a user's stored totals, as the update reply's "d" plus ServerUserId, or null. */
    public synchronized JsonObject getUser(String serverUserId) {
        User user = mUsersById.get(serverUserId);
        if (user == null)
            return null;
        JsonObject d = userTotals(user, true, true);
        d.addProperty("ServerUserId", user.mId);
        return d;
    }

    /** A copy of the tag a user (the advertiser id) was last sent under that name ({name, type, value}), or null. */
    public synchronized JsonObject getTag(String userId, String name) {
        Map<String, JsonObject> tags = mTags.get(userId);
        return (tags == null || tags.get(name) == null) ? null : tags.get(name).deepCopy();
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.US), String.join(", ", v)));
            Request request = new Request(method, exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body, Collections.unmodifiableMap(headers));
            mRequests.add(request);

            Reply reply;
            try {
                reply = mFailing ? Reply.status(500, "Server failing (setFailing)") : route(request);
            } catch (RuntimeException e) {
                reply = Reply.status(500, "Server error: " + e);
            }

            reply.headers().forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            boolean noBody = "HEAD".equals(method) || reply.status() == 304 || reply.body().length == 0;
            exchange.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        }
    }

    private Reply route(Request r) {
        String path = r.path();
        boolean read = "GET".equals(r.method()) || "HEAD".equals(r.method());
        boolean post = "POST".equals(r.method());
        switch (path) {
            case "/catalog/categories":
                return read ? categories() : notAllowed();
            case "/catalog/resolutions":
                return read ? resolutions() : notAllowed();
            case "/catalog/apps":
                return read ? catalog(r) : notAllowed();
            case "/catalog/missions":
                return read ? missions(r) : notAllowed();
            case "/users/login":
                return read ? login(r) : notAllowed();
            case "/users/update":
                return post ? update(r) : notAllowed();
            case "/notifications/welcome":
                return read ? Reply.json(mWelcome) : notAllowed();
            case "/notifications/games":
                return read ? gameNotifications(r) : notAllowed();
            case "/vars":
                return read ? remoteVars(r) : notAllowed();
            case "/tags":
                return post ? tag(r) : notAllowed();
            default:
                break;
        }
        if (path.startsWith("/thumbs/"))
            return read ? thumbnail(path.substring("/thumbs/".length())) : notAllowed();
        if (path.startsWith("/icons/"))
            return read ? missionIcon(path.substring("/icons/".length())) : notAllowed();
        return Reply.status(404, "No such endpoint: " + path);
    }

    private static Reply notAllowed() {
        return Reply.status(405, "Method not allowed");
    }

    // Catalog --------------------------------------------------------------------------------------

    private Reply categories() {
        return Reply.json(wrapD(mCategories.deepCopy()));
    }

    private Reply resolutions() {
        return Reply.json(wrapD(mResolutions.deepCopy()));
    }

    /** Games changed after ?timestamp (epoch ms; 0 or absent: all), for ?width and ?height. */
    private Reply catalog(Request r) {
        int[] size = resolution(r.param("width"), r.param("height"));
        if (size == null)
            return Reply.status(404, "No catalog for width=" + r.param("width") + " height=" + r.param("height"));
        Long since = timestamp(r);
        if (since == null)
            return Reply.status(400, "Bad timestamp: " + r.param("timestamp"));
        String base = getBaseUrl();
        JsonArray apps = new JsonArray();
        for (JsonElement e : mGames) {
            JsonObject game = e.getAsJsonObject();
            long updated = millis(str(game, "updated"));
            if (updated <= since)
                continue;
            JsonObject app = new JsonObject();
            for (String key : new String[] {"ExternalId", "Name", "Package", "Description"})
                app.addProperty(key, str(game, key));
            app.addProperty("ThumnailUrl", base + "/thumbs/" + size[0] + "x" + size[1] + "/" + str(game, "ExternalId") + ".png");
            // Only items changed since the client's timestamp are sent, so their images changed too.
            app.addProperty("IsUpdated", since > 0);
            apps.add(app);
        }
        return Reply.json(wrapD(apps));
    }

    /** Missions created or changed after ?timestamp (epoch ms; 0 or absent: all). "game" is the game's ExternalId. */
    private Reply missions(Request r) {
        Long since = timestamp(r);
        if (since == null)
            return Reply.status(400, "Bad timestamp: " + r.param("timestamp"));
        String base = getBaseUrl();
        JsonArray out = new JsonArray();
        for (JsonElement e : mMissions) {
            JsonObject m = e.getAsJsonObject();
            // "updated" (when a mission was changed) defaults to its creation "date".
            if (millis(str(m, m.has("updated") ? "updated" : "date")) <= since)
                continue;
            JsonObject mission = new JsonObject();
            for (String key : new String[] {"badge", "title", "before", "after", "date",
                                            "awardTitle", "awardSubtitle", "awardDescription"})
                mission.addProperty(key, str(m, key));
            mission.addProperty("game", str(findGame(str(m, "game")), "ExternalId"));
            for (String key : new String[] {"xp", "coins", "sort"})
                mission.addProperty(key, m.get(key).getAsInt());
            mission.addProperty("deprecated", m.get("deprecated").getAsBoolean());
            mission.addProperty("IsUpdated", since > 0);
            mission.addProperty("icon", base + "/icons/" + str(m, "badge") + ".png");
            out.add(mission);
        }
        return Reply.json(wrapD(out));
    }

    /** /thumbs/{w}x{h}/{ExternalId}.png: the game's colour, w/3 by w/6 pixels. */
    private Reply thumbnail(String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[1].endsWith(".png"))
            return Reply.status(404, "No such thumbnail");
        String[] wh = parts[0].split("x");
        int[] size = wh.length == 2 ? resolution(wh[0], wh[1]) : null;
        JsonObject game = findGame(parts[1].substring(0, parts[1].length() - 4));
        if (size == null || game == null)
            return Reply.status(404, "No such thumbnail: " + rest);
        return png(str(game, "color"), size[0] / 3, size[0] / 6);
    }

    /** /icons/{badge}.png: the mission's colour, 48 by 48 pixels. */
    private Reply missionIcon(String file) {
        if (file.endsWith(".png")) {
            String badge = file.substring(0, file.length() - 4);
            for (JsonElement e : mMissions) {
                if (badge.equals(str(e.getAsJsonObject(), "badge")))
                    return png(str(e.getAsJsonObject(), "color"), 48, 48);
            }
        }
        return Reply.status(404, "No such icon: " + file);
    }

    private Reply png(String color, int width, int height) {
        byte[] bytes = mPngCache.computeIfAbsent(color + "/" + width + "x" + height, key -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(color).getRGB();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/png", bytes, new HashMap<>());
    }

    // Users ----------------------------------------------------------------------------------------

    /**
     * ?clientUserId &idType (IMSI, AndroidId or GUID), plus the device ids the SDK adds (device,
     * userImsi, userAndroidId). Finds or creates the user, opens a session and sets its cookie.
     */
    private synchronized Reply login(Request r) {
        String clientUserId = r.param("clientUserId");
        String idType = r.param("idType");
        if (clientUserId == null || clientUserId.isEmpty())
            return envelope("System.ArgumentException", "clientUserId is missing");
        if (idType == null || !ID_TYPES.contains(idType))
            return envelope("System.ArgumentException", "Unknown idType: " + idType);

        User user = mUsersByClientId.get(idType + ":" + clientUserId);
        if (user == null) {
            user = new User(Integer.toString(mNextUserNumber++), idType, clientUserId);
            mUsersByClientId.put(idType + ":" + clientUserId, user);
            mUsersById.put(user.mId, user);
        }
        for (String key : new String[] {"device", "userImsi", "userAndroidId"}) {
            if (r.param(key) != null)
                user.mDevice.put(key, r.param(key));
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, new Session(user.mId, System.currentTimeMillis() + TOKEN_EXPIRATION_MINUTES * 60_000L));

        JsonObject d = new JsonObject();
        d.addProperty("ServerUserId", user.mId);
        d.addProperty("Token", token);
        d.addProperty("TokenExpirationTimeInMinutes", TOKEN_EXPIRATION_MINUTES);
        return Reply.json(wrapD(d)).header("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
    }

    /**
     * POST {userId, xpToAdd, coinsToAdd, premiumCoinsToAdd, timestamp, appName, tutorialPart1,
     * tutorialPart2, missionsToUnlock:[{AppName, MissionId}], facebookData?} with the session
     * cookie. Adds the amounts and the known missions to the user's totals and returns them; a
     * spend beyond the balance changes nothing and answers IsCoinsUpdateValid false.
     */
    private synchronized Reply update(Request r) {
        String token = cookie(r.headers().get("cookie"), SESSION_COOKIE);
        if (token == null)
            return envelope("System.Security.Authentication.AuthenticationException", "No session cookie " + SESSION_COOKIE);
        Session session = mSessions.get(token);
        if (session == null || session.expiresAtMs() < System.currentTimeMillis())
            return envelope("System.Security.Authentication.AuthenticationException", "Unknown or expired session");

        JsonObject in;
        try {
            in = JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            return envelope("System.ArgumentException", "Body is not a JSON object");
        }
        String userId = in.has("userId") && !in.get("userId").isJsonNull() ? in.get("userId").getAsString() : null;
        User user = userId == null ? null : mUsersById.get(userId);
        if (user == null)
            return envelope("System.Collections.Generic.KeyNotFoundException", "Unknown user: " + userId);
        if (!user.mId.equals(session.userId()))
            return envelope("System.UnauthorizedAccessException", "The session does not belong to user " + userId);

        int xpToAdd, coinsToAdd, premiumCoinsToAdd;
        try {
            xpToAdd = intOrZero(in, "xpToAdd");
            coinsToAdd = intOrZero(in, "coinsToAdd");
            premiumCoinsToAdd = intOrZero(in, "premiumCoinsToAdd");
        } catch (RuntimeException e) {
            return envelope("System.FormatException", "Bad amount: " + e.getMessage());
        }
        boolean coinsValid = user.mCoins + coinsToAdd >= 0;
        boolean premiumValid = user.mPremiumCoins + premiumCoinsToAdd >= 0;
        if (coinsValid && premiumValid) {
            user.mCoins += coinsToAdd;
            user.mPremiumCoins += premiumCoinsToAdd;
            user.mXp = Math.max(0, user.mXp + xpToAdd);
            user.mTutorialPart1 |= in.has("tutorialPart1") && in.get("tutorialPart1").getAsBoolean();
            user.mTutorialPart2 |= in.has("tutorialPart2") && in.get("tutorialPart2").getAsBoolean();
            if (in.has("missionsToUnlock") && in.get("missionsToUnlock").isJsonArray()) {
                for (JsonElement e : in.getAsJsonArray("missionsToUnlock")) {
                    JsonObject m = e.getAsJsonObject();
                    String appName = str(m, "AppName");
                    String missionId = str(m, "MissionId");
                    // Only missions the server knows are kept: AppName is the game's ExternalId.
                    if (hasMission(appName, missionId))
                        user.mUnlockedMissions.add(appName + "|" + missionId);
                }
            }
        }
        return Reply.json(wrapD(userTotals(user, coinsValid, premiumValid)));
    }

    private JsonObject userTotals(User user, boolean coinsValid, boolean premiumValid) {
        JsonObject d = new JsonObject();
        d.addProperty("IsCoinsUpdateValid", coinsValid);
        d.addProperty("IsPremiumCoinsUpdateValid", premiumValid);
        JsonArray unlocked = new JsonArray();
        for (String entry : user.mUnlockedMissions) {
            String[] parts = entry.split("\\|", 2);
            JsonObject m = new JsonObject();
            m.addProperty("AppName", parts[0]);
            m.addProperty("MissionId", parts[1]);
            unlocked.add(m);
        }
        d.add("UnlockedMissions", unlocked);
        d.addProperty("TutorialPart1", user.mTutorialPart1);
        d.addProperty("TutorialPart2", user.mTutorialPart2);
        d.addProperty("Coins", user.mCoins);
        d.addProperty("PremiumCoins", user.mPremiumCoins);
        d.addProperty("Xp", user.mXp);
        return d;
    }

    /** The fault envelope UserDataSyncAdapterBase reads when a reply has no "d"; status 200 so the body reaches it. */
    private static Reply envelope(String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ExceptionDetail", type + ": " + message);
        o.addProperty("ExceptionType", type);
        o.addProperty("Message", message);
        return Reply.json(o);
    }

    // Notifications, vars, tags ----------------------------------------------------------------------

    /**
     * {config, notifications} for the game named by ?gn (a notification listing "games" goes only
     * to those) at version ?gv (one with "minGameVersion" only to that version or newer). Carries
     * Last-Modified; a GET with If-Modified-Since not older than it gets 304, HEAD only headers.
     */
    private Reply gameNotifications(Request r) {
        long lastModified = millis(str(mNotifications, "updated"));
        String lastModifiedText = HTTP_DATE.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC));
        String since = r.headers().get("if-modified-since");
        if (since != null) {
            try {
                if (lastModified / 1000 <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond())
                    return new Reply(304, JSON, new byte[0], new HashMap<>()).header("Last-Modified", lastModifiedText);
            } catch (DateTimeParseException e) {
                // an unreadable date is ignored, as HTTP says
            }
        }
        String gn = r.param("gn");
        String gv = r.param("gv");
        JsonArray out = new JsonArray();
        for (JsonElement e : mNotifications.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            JsonElement games = n.remove("games");
            JsonElement minVersion = n.remove("minGameVersion");
            if (games != null && (gn == null || !games.getAsJsonArray().contains(new JsonPrimitive(gn))))
                continue;
            if (minVersion != null && (gv == null || compareVersions(gv, minVersion.getAsString()) < 0))
                continue;
            out.add(n);
        }
        JsonObject reply = new JsonObject();
        reply.add("config", mNotifications.get("config").deepCopy());
        reply.add("notifications", out);
        return Reply.json(reply).header("Last-Modified", lastModifiedText);
    }

    /**
     * ?timestamp=0&gameId= (ExternalId, package or short package name): {"d":[{Name, Value}]} with an
     * ETag; 304 when If-None-Match carries it.
     */
    private Reply remoteVars(Request r) {
        String gameId = r.param("gameId");
        JsonObject game = gameId == null ? null : findGame(gameId);
        if (game == null)
            return Reply.status(404, "Unknown game: " + gameId);
        JsonElement vars = mRemoteVars.get(str(game, "ExternalId"));
        Reply reply = Reply.json(wrapD(vars == null ? new JsonArray() : vars.deepCopy()));
        String etag = '"' + sha1(reply.body()) + '"';
        String ifNoneMatch = r.headers().get("if-none-match");
        if (ifNoneMatch != null && Arrays.stream(ifNoneMatch.split(","))
                .map(String::trim).anyMatch(t -> t.equals(etag) || ('"' + t + '"').equals(etag)))
            return new Reply(304, JSON, new byte[0], new HashMap<>()).header("ETag", etag);
        return reply.header("ETag", etag);
    }

    /** POST {userId, name, type, value}: records the tag for the user, replies {"status":true}. */
    private synchronized Reply tag(Request r) {
        JsonObject in;
        try {
            in = JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            return tagStatus(false, "Body is not a JSON object");
        }
        String userId = str(in, "userId");
        String name = str(in, "name");
        String type = str(in, "type");
        JsonElement value = in.get("value");
        if (userId == null || userId.isEmpty() || name == null || name.isEmpty() || type == null || value == null)
            return tagStatus(false, "userId, name, type and value are required");
        if ("BOOL".equals(type) && !(value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()))
            return tagStatus(false, "A BOOL tag needs a boolean value");
        JsonObject stored = new JsonObject();
        stored.addProperty("name", name);
        stored.addProperty("type", type);
        stored.add("value", value);
        mTags.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(name, stored);
        return tagStatus(true, null);
    }

    private static Reply tagStatus(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (message != null)
            o.addProperty("message", message);
        return Reply.json(o);
    }

    // Helpers --------------------------------------------------------------------------------------

    private JsonElement readData(String name) throws IOException {
        return JsonParser.parseString(Files.readString(mDataDir.resolve(name), StandardCharsets.UTF_8));
    }

    private static JsonObject wrapD(JsonElement d) {
        JsonObject o = new JsonObject();
        o.add("d", d);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOrZero(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** A game by ExternalId, package, or short package name (the "gn" form), or null. */
    private JsonObject findGame(String id) {
        for (JsonElement e : mGames) {
            JsonObject g = e.getAsJsonObject();
            String pkg = str(g, "Package");
            if (id.equals(str(g, "ExternalId")) || id.equals(pkg) || id.equals(pkg.substring(pkg.lastIndexOf('.') + 1)))
                return g;
        }
        return null;
    }

    private boolean hasMission(String externalId, String badge) {
        for (JsonElement e : mMissions) {
            JsonObject m = e.getAsJsonObject();
            if (badge != null && badge.equals(str(m, "badge")) && externalId != null
                    && externalId.equals(str(findGame(str(m, "game")), "ExternalId")))
                return true;
        }
        return false;
    }

    /** {w, h} when it is one of the served resolutions, else null. */
    private int[] resolution(String width, String height) {
        for (JsonElement e : mResolutions) {
            JsonObject res = e.getAsJsonObject();
            if (res.get("w").getAsString().equals(width) && res.get("h").getAsString().equals(height))
                return new int[] {res.get("w").getAsInt(), res.get("h").getAsInt()};
        }
        return null;
    }

    /** ?timestamp as epoch milliseconds (0 when absent), or null when it is not a number. */
    private static Long timestamp(Request r) {
        String t = r.param("timestamp");
        try {
            return t == null ? 0L : Long.parseLong(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A data date, "yyyy-MM-dd'T'HH:mm:ss" in UTC (DateUtils' format), as epoch milliseconds. */
    private static long millis(String date) {
        return LocalDateTime.parse(date).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseIntOrZero(pa[i]) : 0;
            int y = i < pb.length ? parseIntOrZero(pb[i]) : 0;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String cookie(String header, String name) {
        if (header == null)
            return null;
        for (String part : header.split("[;,]")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(name))
                return kv[1].trim();
        }
        return null;
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty())
            return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            params.putIfAbsent(key, kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** Runs until killed: java backend.BackendServer [port] [dataDir]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        BackendServer server = new BackendServer(dataDir, port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Back-end stand-in listening on " + server.getBaseUrl());
        for (Map.Entry<String, String> e : server.getSettings().entrySet())
            System.out.println(e.getKey() + "=" + e.getValue());
        System.out.println();
        System.out.print(server.getSettingsXml());
        System.out.flush();
        Thread.currentThread().join();
    }
}
