/*
 * Stands in for the app's own REST server (Consts.API.getDomain() + path, see reference/api.md) and for the
 * hosts it fetches files from: uploaded movies and thumbnails, icons, album covers, the stamp zips
 * (stamps2/), the ticket art (ticketDownload/), the music zips (musics/) and the support pages (support/),
 * and for Twitter's API (twitter/1.1/statuses/update.json, where twitter4j.properties points twitter4j).
 * A small working replacement on the JDK's com.sun.net.httpserver, port 18080, state in memory,
 * uploaded files in a temporary folder. Every answer is computed from the stored state and the request;
 * placeholder art (PNG/JPEG/MP3) is generated in code.
 */
package com.brividex.mechikaboola.stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class AppServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT;

    /** Stamp categories of StampCategoryData: zip name : file count (pairs n-1.png/n-2.png) [: ticket id]. */
    private static final String STAMPS = "heart2:72 star:144 mechika2:72 heart:108 frame2:120 frame3:132 comic:162"
            + " baby:108 costume:178 alphabet:422 animal:48 mechika:108 dx:60 hakase:60 hayama:60:2003 kirise:60:2004"
            + " pop:72 monotone:72 doll:36 fall:138 frame:58 ascii-art:36 message:90 party:60 flower:162 summer:108"
            + " food:72 arrow:48 feel:72 balloon:36 natural:72 sports:72 foodstuff:36 cookware:36 coocking:30"
            + " newyear:66 christmas:102 halloween:66";

    private static AppServer sInstance;

    // ---- state (public model classes so tests can read it) ----

    public static class User {
        public final int id;
        public String name, password, mail, url = "", profile = "", icon = "", locale, version;
        public String fbToken, twToken, twSecret;
        public int ticket, pushmode;
        public final Set<Integer> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>(),
                blocked = new LinkedHashSet<>(), purchases = new LinkedHashSet<>();
        public final Set<String> gcm = new LinkedHashSet<>();
        /** What was posted to Twitter with the Twitter token this user linked, oldest first. */
        public final List<String> tweets = new ArrayList<>();

        User(int id) { this.id = id; }
    }

    public static class Movie {
        public final int id, owner;
        public final long created;
        public String title, detail;
        public int privacy, views, sec, cnt;
        public List<String> tags;
        public final Set<Integer> viewers = new LinkedHashSet<>(), albums = new LinkedHashSet<>();
        public final Map<Integer, Long> shares = new LinkedHashMap<>();

        Movie(int id, int owner, long created) { this.id = id; this.owner = owner; this.created = created; }
    }

    public static class Comment {
        public final int id, movie, user;
        public final String text;
        public final long created;

        Comment(int id, int movie, int user, String text, long created) {
            this.id = id; this.movie = movie; this.user = user; this.text = text; this.created = created;
        }
    }

    public static class Album {
        public final int id;
        public String name, detail, cover = "", thumbnail = "";
        public int notification;
        public final Set<Integer> members = new LinkedHashSet<>(), movies = new LinkedHashSet<>();

        Album(int id) { this.id = id; }
    }

    public static class Note {
        public final int id, to, type, actor, movie;
        public final String message;
        public final long updated;
        public boolean read;

        Note(int id, int to, int type, int actor, int movie, String message, long updated) {
            this.id = id; this.to = to; this.type = type; this.actor = actor; this.movie = movie;
            this.message = message; this.updated = updated;
        }
    }

    private final Map<Integer, User> mUsers = new TreeMap<>();
    private final Map<Integer, Movie> mMovies = new TreeMap<>();
    private final Map<Integer, Comment> mComments = new TreeMap<>();
    private final Map<Integer, Album> mAlbums = new TreeMap<>();
    private final Map<Integer, Note> mNotes = new TreeMap<>();
    /** token -> {user id, device id} */
    private final Map<String, String[]> mTokens = new HashMap<>();
    /** device_id -> what the device sent (locale, version, model, maker, os, gcm_token, user) */
    private final Map<String, Map<String, String>> mDevices = new HashMap<>();
    public final List<String> reports = new ArrayList<>();
    public final List<Map<String, String>> bugReports = new ArrayList<>();
    public final List<String> resetRequests = new ArrayList<>();
    /** While not 0, every API call answers this status, as the real server does in maintenance (503) or to force an update (505). */
    public volatile int outage;
    /** The server's curated tags, offered before any movie uses them (the app ships the same as its offline fallback). */
    private final List<String> mTagTable = Arrays.asList("funny", "cat", "dog", "food", "travel", "music", "friends", "family", "sports");
    private int mSeq;

    private final HttpServer mServer;
    private final Path mDir;
    private final Map<String, byte[]> mZips = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    // ---- entry points ----

    public static synchronized AppServer start() {
        if (sInstance == null) {
            try {
                sInstance = new AppServer();
            } catch (IOException e) {
                throw new IllegalStateException("AppServer could not start on port " + PORT, e);
            }
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance == null) return;
        sInstance.mServer.stop(0);
        try (var files = Files.walk(sInstance.mDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
        sInstance = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AppServer: " + BASE + "/api/  (files in " + sInstance.mDir + ")");
        Thread.currentThread().join();
    }

    private AppServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        mDir = Files.createTempDirectory("appserver");
        mServer = HttpServer.create(new InetSocketAddress(PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
        mServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppServer::stop));
    }

    // ---- accessors for tests ----

    public synchronized User user(String name) {
        return byName(name);
    }

    public synchronized User makeUser(String name, String password) {
        User u = byName(name);
        return u != null ? u : newUser(name, password, name + "@example.com");
    }

    /** Issues a login token for the user, as a login would. */
    public synchronized String token(String name) {
        return issue(byName(name), new Req());
    }

    public synchronized void setTicket(String name, int count) {
        byName(name).ticket = count;
    }

    public synchronized Movie movie(int id) {
        return mMovies.get(id);
    }

    /** Stores a public movie of the user as an upload would, made `ago` seconds back (timestamp paging tells seconds apart). */
    public synchronized Movie addMovie(String name, String detail, int ago) throws IOException {
        Movie m = new Movie(++mSeq, byName(name).id, now() - ago);
        m.title = "";
        m.detail = detail;
        m.tags = tags(detail);
        save("movie/" + m.id + ".mp4.jpg", image(320, 180, m.id, "jpg", false));
        mMovies.put(m.id, m);
        return m;
    }

    /** The user's movies, newest first. */
    public synchronized List<Movie> moviesOf(String name) {
        User u = byName(name);
        List<Movie> l = new ArrayList<>();
        for (Movie m : mMovies.values()) if (m.owner == u.id) l.add(0, m);
        return l;
    }

    /** The albums the user is a member of, newest first. */
    public synchronized List<Album> albumsOf(String name) {
        User u = byName(name);
        List<Album> l = new ArrayList<>();
        for (Album a : mAlbums.values()) if (a.members.contains(u.id)) l.add(0, a);
        return l;
    }

    /** The notifications sent to the user, newest first. */
    public synchronized List<Note> notesOf(String name) {
        User u = byName(name);
        List<Note> l = new ArrayList<>();
        for (Note n : mNotes.values()) if (n.to == u.id) l.add(0, n);
        return l;
    }

    // ---- HTTP plumbing ----

    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** Request params: the query string and the form or multipart body; uploaded parts in files. */
    private static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String p(String k) { return p.get(k); }

        String p(String k, String def) { String v = p.get(k); return v == null ? def : v; }

        int i(String k, int def) {
            String v = p.get(k);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, k + " is not a number");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                Req r = new Req();
                parseForm(ex.getRequestURI().getRawQuery(), r);
                parseBody(ex, r);
                String[] seg = path.substring(5).split("/");
                for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
                Object body;
                int code = 200;
                try {
                    if (outage != 0) throw new Fail(outage, "server unavailable");
                    synchronized (this) {
                        body = api(method, seg, r);
                    }
                } catch (Fail f) {
                    code = f.code;
                    body = o("error", f.getMessage());
                }
                send(ex, code, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/twitter/1.1/statuses/update.json") && method.equals("POST")) {
                tweet(ex);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(ex, path);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) ex.getResponseBody().write(data);
    }

    private static void parseForm(String raw, Req r) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            r.p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseBody(HttpExchange ex, Req r) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || body.length == 0) return;
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (b.find()) parseMultipart(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), r);
        }
    }

    private static void parseMultipart(byte[] body, byte[] delim, Req r) {
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        byte[] next = new byte[delim.length + 2];
        next[0] = '\r';
        next[1] = '\n';
        System.arraycopy(delim, 0, next, 2, delim.length);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) r.files.put(name.group(1), data);
                else r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON ----

    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(v, sb);
        return sb.toString();
    }

    private static void json(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            for (Object e : (Collection<?>) v) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                json(e, sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static String date(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(sec * 1000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static <T> List<T> page(List<T> l, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), l.size());
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + Math.max(limit, 0))));
    }

    private static List<Integer> ids(String csv) {
        List<Integer> l = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (s.trim().matches("\\d+")) l.add(Integer.parseInt(s.trim()));
        return l;
    }

    // ---- routes ----

    private Object api(String method, String[] seg, Req r) throws IOException {
        if (seg.length == 3 && seg[0].equals("movie") && seg[1].equals("tag") && method.equals("GET")) return tagTimeline(seg[2], r);
        List<Integer> n = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < seg.length; i++) {
            if (i > 0) key.append('/');
            if (seg[i].matches("\\d{1,9}")) {
                n.add(Integer.parseInt(seg[i]));
                key.append("{}");
            } else {
                key.append(seg[i]);
            }
        }
        int id = n.isEmpty() ? 0 : n.get(0);
        switch (key.toString()) {
            case "POST login": return login(r);
            case "POST logout": return logout(r);
            case "POST signup": return signup(r);
            case "POST twitter": return social(r, false);
            case "POST facebook": return social(r, true);
            case "POST update": return update(r);
            case "POST clear": return clear(r);
            case "POST password-reset-request": return resetRequest(r);
            case "GET special": return special(r);
            case "POST bug-report": return bugReport(r);
            case "POST me/profile": return meProfile(r);
            case "GET {}/profile":
            case "GET abc/user/{}": return profile(id, r);
            case "GET user/me/services": return services(r);
            case "GET user/me/pushmode": return o("pushmode", need(r).pushmode);
            case "POST user/me/pushmode": return postPushMode(r);
            case "POST user/{}/follow": return follow(need(r), target(id), true);
            case "POST user/{}/unfollow": return follow(need(r), target(id), false);
            case "POST user/{}/block": return block(need(r), target(id), true);
            case "POST user/{}/unblock": return block(need(r), target(id), false);
            case "POST user/{}/warning": return report("user", target(id).id, need(r));
            case "GET user/{}/follower": return userRows(target(id).followers, r, 21);
            case "GET user/{}/following": return userRows(target(id).following, r, 21);
            case "GET user/recommended": return recommended(r);
            case "GET user/search": return searchUsers(r);
            case "GET user/me/both/friends": return socialFriends(r, true, true);
            case "GET user/me/facebook/friends": return socialFriends(r, true, false);
            case "GET user/me/twitter/friends": return socialFriends(r, false, true);
            case "GET user/me/notification": return notifications(r);
            case "GET user/me/notification/count": return o("count", unread(need(r)));
            case "GET user/me/notification/clear": return clearNotifications(r);
            case "GET user/me/ticket/count": return o("count", need(r).ticket);
            case "POST user/me/ticket/{}/consume": return consume(id, r);
            case "GET home": return home(r);
            case "GET public": return publicTimeline(r);
            case "GET movie/hot":
            case "GET abc/hot": return hotTimeline(r);
            case "GET movie/search": return searchTimeline(r);
            case "GET movie/{}": return tl(visibleMovie(id, auth(r)), null, auth(r));
            case "POST movie/new":
            case "POST abc/movie/new": return newMovie(r);
            case "POST movie/{}/delete": return deleteMovie(id, r);
            case "POST movie/{}/warning": return report("movie", visibleMovie(id, auth(r)).id, need(r));
            case "POST movie/{}/privacy": return privacy(id, r);
            case "GET movie/{}/album": return movieAlbums(id, r);
            case "POST movie/{}/album/add": return linkAlbums(id, r, true);
            case "POST movie/{}/album/remove": return linkAlbums(id, r, false);
            case "POST movie/{}/share": return share(id, r, true);
            case "POST movie/{}/unshare": return share(id, r, false);
            case "GET movie/{}/share": return sharers(id, r);
            case "POST movie/{}/view": return view(id, r);
            case "GET movie/{}/view": return viewers(id, r);
            case "GET movie/{}/comment": return comments(id, r);
            case "POST movie/{}/comment": return postComment(id, r);
            case "POST comment/{}/delete": return deleteComment(id, r);
            case "POST comment/{}/warning": return report("comment", comment(id).id, need(r));
            case "POST album/new": return newAlbum(r);
            case "GET album/{}": return albumDetail(id, r);
            case "POST album/{}": return updateAlbum(id, r);
            case "GET album/{}/info": return albumInfo(id);
            case "GET album/{}/member": return userRows(album(id).members, r, 21);
            case "POST album/{}/invite": return invite(id, r);
            case "POST album/{}/leave": return leave(id, r);
            default: throw new Fail(404, "no such endpoint: " + key);
        }
    }

    // ---- users, tokens, devices ----

    private User byName(String name) {
        for (User u : mUsers.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private User byMail(String mail) {
        for (User u : mUsers.values()) if (u.mail != null && u.mail.equalsIgnoreCase(mail)) return u;
        return null;
    }

    private User newUser(String name, String password, String mail) {
        User u = new User(++mSeq);
        u.name = name;
        u.password = password;
        u.mail = mail;
        mUsers.put(u.id, u);
        return u;
    }

    /** The token's user, null without a token; an unknown token is a 401. */
    private User auth(Req r) {
        String t = r.p("token");
        if (blank(t)) return null;
        String[] tok = mTokens.get(t);
        if (tok == null) throw new Fail(401, "unknown token");
        return mUsers.get(Integer.parseInt(tok[0]));
    }

    private User need(Req r) {
        User u = auth(r);
        if (u == null) throw new Fail(401, "login required");
        return u;
    }

    private User target(int id) {
        User u = mUsers.get(id);
        if (u == null) throw new Fail(404, "no user " + id);
        return u;
    }

    private String issue(User u, Req r) {
        byte[] b = new byte[20];
        mRandom.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        mTokens.put(t.toString(), new String[] {"" + u.id, r.p("device_id")});
        registerDevice(u, r.p("device_id"), r);
        return t.toString();
    }

    private void registerDevice(User u, String deviceId, Req r) {
        String gcm = r.p("gcm_token");
        if (!blank(gcm)) u.gcm.add(gcm);
        if (r.p("locale") != null) u.locale = r.p("locale");
        if (r.p("version") != null) u.version = r.p("version");
        if (blank(deviceId)) return;
        Map<String, String> d = mDevices.computeIfAbsent(deviceId, k -> new HashMap<>());
        for (String k : new String[] {"locale", "version", "model", "maker", "os", "gcm_token"}) {
            if (r.p(k) != null) d.put(k, r.p(k));
        }
        d.put("user", "" + u.id);
    }

    private Map<String, Object> userJson(User u, User me) {
        return o("id", u.id, "name", u.name, "icon", u.icon, "profile", u.profile, "url", u.url,
                "mail", me != null && me.id == u.id ? u.mail : null,
                "is_followed", me != null && me.following.contains(u.id),
                "is_blocked", me != null && me.blocked.contains(u.id));
    }

    private List<Object> rows(Collection<Integer> userIds, User me) {
        List<Object> l = new ArrayList<>();
        for (int id : userIds) if (mUsers.containsKey(id)) l.add(o("user", userJson(mUsers.get(id), me)));
        return l;
    }

    /** A user list, newest first, paged by offset/limit. */
    private List<Object> userRows(Collection<Integer> ids, Req r, int defLimit) {
        List<Integer> l = new ArrayList<>(ids);
        Collections.reverse(l);
        return rows(page(l, r.i("offset", 0), r.i("limit", defLimit)), auth(r));
    }

    private Object loginBody(User u, Req r) {
        return o("token", issue(u, r), "user", userJson(u, u), "ticket", u.ticket);
    }

    private Object login(Req r) {
        String name = r.p("name", "");
        User u = byName(name);
        if (u == null) u = byMail(name);
        if (u == null || !u.password.equals(r.p("password"))) throw new Fail(400, "name or password wrong");
        return loginBody(u, r);
    }

    private Object logout(Req r) {
        User u = need(r);
        String[] tok = mTokens.remove(r.p("token"));
        Map<String, String> d = tok[1] == null ? null : mDevices.get(tok[1]);
        if (d != null) {
            if (d.get("gcm_token") != null) u.gcm.remove(d.get("gcm_token"));
            d.remove("user");
        }
        return o();
    }

    private Object signup(Req r) throws IOException {
        String name = r.p("name"), password = r.p("password"), mail = r.p("mail"), refer = r.p("refer");
        if (blank(name) || blank(password) || blank(mail) || !mail.contains("@")) throw new Fail(400, "input mismatch");
        if (byName(name) != null || byMail(mail) != null) throw new Fail(409, "user exists");
        User referrer = blank(refer) ? null : byName(refer.trim());
        if (!blank(refer) && referrer == null) throw new Fail(404, "no invite id " + refer);
        User u = newUser(name, password, mail);
        if (r.files.get("pic") != null) u.icon = save("icon/" + u.id + "-" + (++mSeq) + ".jpg", r.files.get("pic"));
        if (!blank(r.p("fb_token"))) {
            u.fbToken = r.p("fb_token");
        } else if (!blank(r.p("tw_token")) && !blank(r.p("tw_secret"))) {
            u.twToken = r.p("tw_token");
            u.twSecret = r.p("tw_secret");
        }
        if (referrer != null) {
            referrer.ticket++;
            u.ticket++;
        }
        return o("id", u.id, "token", issue(u, r), "icon", u.icon, "ticket", u.ticket);
    }

    /** Twitter/Facebook pre-check: "login" for an account linked to these credentials, else "register". */
    private Object social(Req r, boolean fb) {
        String token = r.p(fb ? "fb_token" : "tw_token"), secret = r.p("tw_secret");
        if (blank(token) || (!fb && blank(secret))) throw new Fail(400, "credentials missing");
        for (User u : mUsers.values()) {
            if (fb ? token.equals(u.fbToken) : token.equals(u.twToken) && secret.equals(u.twSecret)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) loginBody(u, r);
                body.put("status", "login");
                return body;
            }
        }
        int seed = token.hashCode() & 0xfffff;
        String candidate = (fb ? "fb" : "tw") + seed;
        for (int i = 2; byName(candidate) != null; i++) candidate = (fb ? "fb" : "tw") + seed + "_" + i;
        return o("status", "register", "candidate", candidate, "icon", BASE + "/avatar/" + seed + ".png");
    }

    private Object update(Req r) {
        User u = need(r);
        if (!blank(r.p("fb_token"))) u.fbToken = r.p("fb_token");
        if (!blank(r.p("tw_token")) && !blank(r.p("tw_secret"))) {
            u.twToken = r.p("tw_token");
            u.twSecret = r.p("tw_secret");
        }
        registerDevice(u, mTokens.get(r.p("token"))[1], r);
        return o();
    }

    /**
     * Twitter's statuses/update.json: the access token of the OAuth header names the user who linked that Twitter
     * token (sign-up or update), who gets the status. TwitterActivity links a new sign-in while it posts, so an
     * unknown token is looked for again for up to 5 s before the 401.
     */
    private void tweet(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseBody(ex, r);
        // Only the access token is read from the OAuth header, and the signature and consumer key
        // go unchecked, while Twitter verifies them before posting.
        Matcher auth = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String token = auth.find() ? URLDecoder.decode(auth.group(1), StandardCharsets.UTF_8) : "";
        // A missing status is posted as empty text and there is no length limit, while Twitter
        // rejects an empty or overlong status.
        String text = r.p("status", "");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            synchronized (this) {
                for (User u : mUsers.values()) {
                    if (!token.equals(u.twToken)) continue;
                    // A repeated text is stored again, while Twitter refuses a duplicate status.
                    u.tweets.add(text);
                    SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The id is the user id times 100000 plus the user's tweet count, so user 3's
                    // second tweet is 300002, while Twitter's ids have no link to the user;
                    // screen_name is the app's user name, not a Twitter handle.
                    Object status = o("id", (long) u.id * 100000 + u.tweets.size(), "text", text, "created_at", f.format(new Date()),
                            "user", o("id", u.id, "name", u.name, "screen_name", u.name));
                    send(ex, 200, "application/json; charset=utf-8", json(status).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        send(ex, 401, "application/json; charset=utf-8", json(o("errors", List.of(o("code", 89, "message", "Invalid or expired token")))).getBytes(StandardCharsets.UTF_8));
    }

    private Object clear(Req r) {
        String gcm = r.p("gcm_token");
        if (blank(gcm)) throw new Fail(400, "gcm_token missing");
        for (User u : mUsers.values()) u.gcm.remove(gcm);
        for (Map<String, String> d : mDevices.values()) if (gcm.equals(d.get("gcm_token"))) d.remove("gcm_token");
        return o();
    }

    private Object resetRequest(Req r) {
        String mail = r.p("mail");
        if (blank(mail)) throw new Fail(400, "mail missing");
        // The answer is the same for an unknown address; only a known one is queued for a mail.
        if (byMail(mail.trim()) != null) resetRequests.add(mail.trim());
        return o();
    }

    private Object special(Req r) {
        User u = auth(r);
        return o("locale", r.p("locale", ""), "ticket", u == null ? null : u.ticket);
    }

    private Object bugReport(Req r) {
        User u = auth(r);
        Map<String, String> b = new LinkedHashMap<>();
        b.put("os", r.p("os", ""));
        b.put("device", r.p("device", ""));
        b.put("content", r.p("content", ""));
        b.put("user", u == null ? "" : "" + u.id);
        bugReports.add(b);
        return o();
    }

    private Object meProfile(Req r) throws IOException {
        User u = need(r);
        if (r.p("password") != null || r.p("current_password") != null) {
            if (!u.password.equals(r.p("current_password"))) throw new Fail(403, "current password wrong");
            if (blank(r.p("password"))) throw new Fail(400, "password missing");
            u.password = r.p("password");
            return o();
        }
        String name = r.p("name"), mail = r.p("mail");
        if (name != null && blank(name) || mail != null && !mail.contains("@")) throw new Fail(400, "input mismatch");
        User other = name == null ? null : byName(name);
        User otherMail = mail == null ? null : byMail(mail);
        if (other != null && other != u || otherMail != null && otherMail != u) throw new Fail(409, "user exists");
        if (name != null) u.name = name;
        if (mail != null) u.mail = mail;
        if (r.p("url") != null) u.url = r.p("url");
        if (r.p("profile") != null) u.profile = r.p("profile");
        if (r.files.get("pic") == null) return o();
        // A new icon gets a new URL: the app caches icons by URL.
        u.icon = save("icon/" + u.id + "-" + (++mSeq) + ".jpg", r.files.get("pic"));
        return o("icon", u.icon);
    }

    private Object profile(int id, Req r) {
        User t = target(id), me = auth(r);
        List<Movie> l = new ArrayList<>();
        for (Movie m : newestFirst()) if (m.owner == t.id && visible(m, me)) l.add(m);
        List<Object> movies = new ArrayList<>();
        for (Movie m : page(l, r.i("offset", 0), 20)) movies.add(movieJson(m));
        return o("user", userJson(t, me), "number_movie", l.size(), "number_following", t.following.size(),
                "number_follower", t.followers.size(), "movies", movies);
    }

    private Object services(Req r) {
        User u = need(r);
        return o("facebook", u.fbToken != null, "twitter", u.twToken != null);
    }

    private Object postPushMode(Req r) {
        User u = need(r);
        int v = r.i("value", -1);
        if (v < 0 || v > 6560) throw new Fail(400, "value out of range");
        u.pushmode = v;
        if (!blank(r.p("gcm_token"))) u.gcm.add(r.p("gcm_token"));
        return o("pushmode", v);
    }

    private Object follow(User me, User t, boolean on) {
        if (me == t) throw new Fail(400, "cannot follow oneself");
        if (!on) {
            me.following.remove(t.id);
            t.followers.remove(me.id);
        } else if (me.following.add(t.id)) {
            t.followers.add(me.id);
            note(t, 1, me, null, "{{" + me.name + "}} started following you.");
        }
        return o();
    }

    private Object block(User me, User t, boolean on) {
        if (me == t) throw new Fail(400, "cannot block oneself");
        if (on && me.blocked.add(t.id)) {
            follow(me, t, false);
            follow(t, me, false);
        } else if (!on) {
            me.blocked.remove(t.id);
        }
        return o();
    }

    private Object report(String kind, int id, User by) {
        reports.add(kind + " " + id + " by " + by.id);
        return o();
    }

    private Object recommended(Req r) {
        User me = auth(r);
        List<User> l = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (me == null || u != me && !me.following.contains(u.id) && !me.blocked.contains(u.id)) l.add(u);
        }
        l.sort(Comparator.comparingInt((User u) -> -u.followers.size()).thenComparingInt(u -> -u.id));
        List<Integer> ids = new ArrayList<>();
        for (User u : page(l, 0, 20)) ids.add(u.id);
        return rows(ids, me);
    }

    private Object searchUsers(Req r) {
        String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
        List<Integer> ids = new ArrayList<>();
        for (User u : mUsers.values()) if (!q.isEmpty() && u.name.toLowerCase(Locale.ROOT).contains(q)) ids.add(u.id);
        return rows(page(ids, r.i("offset", 0), r.i("limit", 20)), auth(r));
    }

    /**
     * Social friends: this replacement can't ask Facebook/Twitter, so the caller's friends are the other users
     * linked to the same service. auto_follow=true follows the ones returned.
     */
    private Object socialFriends(Req r, boolean fb, boolean tw) {
        User me = need(r);
        if (fb && !blank(r.p("fb_token"))) me.fbToken = r.p("fb_token");
        if (tw && !blank(r.p("tw_token")) && !blank(r.p("tw_secret"))) {
            me.twToken = r.p("tw_token");
            me.twSecret = r.p("tw_secret");
        }
        List<User> l = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u != me && !me.blocked.contains(u.id)
                    && (fb && me.fbToken != null && u.fbToken != null || tw && me.twToken != null && u.twToken != null)) l.add(u);
        }
        List<Integer> ids = new ArrayList<>();
        for (User u : page(l, r.i("offset", 0), 20)) {
            if ("true".equals(r.p("auto_follow"))) follow(me, u, true);
            ids.add(u.id);
        }
        return o("socialfriends", rows(ids, me));
    }

    private Object consume(int ticketId, Req r) {
        User u = need(r);
        if (!Pattern.compile(":\\d+:" + ticketId + "\\b").matcher(STAMPS).find()) throw new Fail(404, "no ticket item " + ticketId);
        if (u.ticket < 1) throw new Fail(403, "not enough tickets");
        u.ticket--;
        u.purchases.add(ticketId);
        return o("count", u.ticket);
    }

    // ---- notifications ----

    private void note(User to, int type, User actor, Movie m, String message) {
        if (to == actor) return;
        int id = ++mSeq;
        mNotes.put(id, new Note(id, to.id, type, actor == null ? 0 : actor.id, m == null ? 0 : m.id, message, now()));
    }

    private int unread(User u) {
        int c = 0;
        for (Note n : mNotes.values()) if (n.to == u.id && !n.read) c++;
        return c;
    }

    private Object notifications(Req r) {
        User u = need(r);
        int lastId = r.i("last_id", 0), limit = r.i("limit", 21);
        List<Object> l = new ArrayList<>();
        List<Note> notes = new ArrayList<>(mNotes.values());
        Collections.reverse(notes);
        for (Note n : notes) {
            if (n.to != u.id || lastId > 0 && n.id >= lastId) continue;
            if (l.size() >= limit) break;
            User actor = mUsers.get(n.actor);
            Movie m = mMovies.get(n.movie);
            l.add(o("id", n.id, "type", n.type, "updated_at", date(n.updated), "message", n.message,
                    "user", actor == null ? null : userJson(actor, u),
                    "movie", m == null ? null : o("id", m.id, "created_at", date(m.created), "title", m.title, "path", path(m))));
        }
        return l;
    }

    private Object clearNotifications(Req r) {
        User u = need(r);
        for (Note n : mNotes.values()) if (n.to == u.id) n.read = true;
        return o("count", 0);
    }

    // ---- movies ----

    private static String path(Movie m) {
        return BASE + "/files/movie/" + m.id + ".mp4";
    }

    private List<Movie> newestFirst() {
        List<Movie> l = new ArrayList<>(mMovies.values());
        l.sort(Comparator.comparingLong((Movie m) -> -m.created).thenComparingInt(m -> -m.id));
        return l;
    }

    private static boolean visible(Movie m, User me) {
        return m.privacy == 0 || me != null && me.id == m.owner;
    }

    /** Shown in lists: visible, and not from a user the caller blocked. */
    private static boolean listed(Movie m, User me) {
        return visible(m, me) && (me == null || !me.blocked.contains(m.owner));
    }

    private Movie visibleMovie(int id, User me) {
        Movie m = mMovies.get(id);
        if (m == null || !visible(m, me)) throw new Fail(404, "no movie " + id);
        return m;
    }

    private Movie ownMovie(int id, User me) {
        Movie m = visibleMovie(id, me);
        if (m.owner != me.id) throw new Fail(403, "not your movie");
        return m;
    }

    private Map<String, Object> movieJson(Movie m) {
        return o("id", m.id, "created_at", date(m.created), "title", m.title, "detail", m.detail,
                "url", BASE + "/m/" + m.id, "path", path(m));
    }

    private List<Comment> commentsOf(Movie m) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : mComments.values()) if (c.movie == m.id) l.add(0, c);
        return l;
    }

    private Map<String, Object> commentJson(Comment c, User me) {
        return o("id", c.id, "user", userJson(mUsers.get(c.user), me), "text", c.text, "created_at", date(c.created));
    }

    /** A timeline row (Tl). */
    private Map<String, Object> tl(Movie m, User sharer, User me) {
        Map<String, Object> j = movieJson(m);
        List<Object> comments = new ArrayList<>();
        for (Comment c : page(commentsOf(m), 0, 5)) comments.add(commentJson(c, me));
        j.putAll(o("privacy", m.privacy, "number_share", m.shares.size(), "view", m.views, "tags", m.tags,
                "is_shared", me != null && m.shares.containsKey(me.id), "user", userJson(mUsers.get(m.owner), me),
                "comments", comments, "sharer", sharer == null ? null : userJson(sharer, me)));
        return j;
    }

    private record Ev(Movie m, User sharer, long t) {}

    /** Timestamp paging: from the newest (timestamp 0) or older than timestamp, 10 a page, never splitting a second. */
    private Object byTimestamp(List<Ev> events, Req r, User me) {
        int ts = r.i("timestamp", 0);
        events.sort(Comparator.comparingLong((Ev e) -> -e.t).thenComparingInt(e -> -e.m.id));
        List<Object> rows = new ArrayList<>();
        long last = ts;
        for (Ev e : events) {
            if (ts > 0 && e.t >= ts) continue;
            if (rows.size() >= 10 && e.t != last) break;
            rows.add(tl(e.m, e.sharer, me));
            last = e.t;
        }
        return o("movies", rows, "timestamp", (int) last);
    }

    private Object byOffset(List<Movie> l, Req r, User me) {
        List<Object> rows = new ArrayList<>();
        for (Movie m : page(l, r.i("offset", 0), 10)) rows.add(tl(m, null, me));
        return o("movies", rows);
    }

    /** My movies, the movies of the people I follow and the movies they shared (with the sharer). */
    private Object publicTimeline(Req r) {
        User me = need(r);
        Map<Integer, Ev> byMovie = new HashMap<>();
        for (Movie m : mMovies.values()) {
            if (!listed(m, me)) continue;
            if (m.owner == me.id || me.following.contains(m.owner)) byMovie.put(m.id, new Ev(m, null, m.created));
            for (Map.Entry<Integer, Long> s : m.shares.entrySet()) {
                Ev old = byMovie.get(m.id);
                if (me.following.contains(s.getKey()) && (old == null || s.getValue() > old.t)) {
                    byMovie.put(m.id, new Ev(m, mUsers.get(s.getKey()), s.getValue()));
                }
            }
        }
        return byTimestamp(new ArrayList<>(byMovie.values()), r, me);
    }

    private Object searchTimeline(Req r) {
        User me = auth(r);
        String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
        List<Ev> l = new ArrayList<>();
        for (Movie m : mMovies.values()) {
            String text = (m.title + "\n" + m.detail + "\n" + String.join("\n", m.tags)).toLowerCase(Locale.ROOT);
            if (listed(m, me) && text.contains(q)) l.add(new Ev(m, null, m.created));
        }
        return byTimestamp(l, r, me);
    }

    /** Popular movies: shares, comments and views, then the newest. */
    private Object hotTimeline(Req r) {
        User me = auth(r);
        List<Movie> l = new ArrayList<>();
        for (Movie m : newestFirst()) if (listed(m, me) && m.privacy == 0) l.add(m);
        l.sort(Comparator.comparingInt((Movie m) -> -(m.shares.size() * 3 + commentsOf(m).size() * 2 + m.views)));
        return byOffset(l, r, me);
    }

    private Object tagTimeline(String tag, Req r) {
        User me = auth(r);
        List<Movie> l = new ArrayList<>();
        for (Movie m : newestFirst()) if (listed(m, me) && m.tags.contains(tag.replaceFirst("^[#＃]", ""))) l.add(m);
        return byOffset(l, r, me);
    }

    /** The known tag names: the curated table and every tag in use. */
    private Set<String> knownTags() {
        Set<String> known = new LinkedHashSet<>(mTagTable);
        for (Movie m : mMovies.values()) known.addAll(m.tags);
        return known;
    }

    /** Tags of a description: its #hashtags (without the #), and the known tag names standing as words in it. */
    private List<String> tags(String detail) {
        List<String> tags = new ArrayList<>();
        Matcher h = Pattern.compile("[#＃]([^\\s#＃]+)").matcher(detail);
        while (h.find()) if (!tags.contains(h.group(1))) tags.add(h.group(1));
        List<String> words = Arrays.asList(detail.split("\\s+"));
        for (String t : knownTags()) if (!tags.contains(t) && words.contains(t)) tags.add(t);
        return tags;
    }

    private Object newMovie(Req r) throws IOException {
        User u = need(r);
        byte[] video = r.files.get("movie");
        if (video == null || video.length == 0) throw new Fail(400, "movie missing");
        Movie m = new Movie(++mSeq, u.id, now());
        m.title = r.p("title", "");
        m.detail = r.p("detail", "");
        m.privacy = r.i("privacy", 0);
        m.sec = r.i("sec", 0);
        m.cnt = r.i("cnt", 0);
        m.tags = tags(m.detail);
        save("movie/" + m.id + ".mp4", video);
        byte[] pic = r.files.get("pic");
        save("movie/" + m.id + ".mp4.jpg", pic != null ? pic : image(320, 180, m.id, "jpg", false));
        mMovies.put(m.id, m);
        for (int a : ids(r.p("album_ids"))) {
            Album al = mAlbums.get(a);
            if (al != null && al.members.contains(u.id)) link(m, al, true);
        }
        return o("url", BASE + "/m/" + m.id, "id", m.id);
    }

    private Object deleteMovie(int id, Req r) {
        Movie m = ownMovie(id, need(r));
        mMovies.remove(m.id);
        mComments.values().removeIf(c -> c.movie == m.id);
        mNotes.values().removeIf(n -> n.movie == m.id);
        for (Album a : mAlbums.values()) a.movies.remove(m.id);
        mDir.resolve("movie/" + m.id + ".mp4").toFile().delete();
        mDir.resolve("movie/" + m.id + ".mp4.jpg").toFile().delete();
        return o();
    }

    private Object privacy(int id, Req r) {
        Movie m = ownMovie(id, need(r));
        int v = r.i("value", -1);
        if (v < 0 || v > 2) throw new Fail(400, "privacy out of range");
        m.privacy = v;
        return o("privacy", v);
    }

    private Object share(int id, Req r, boolean on) {
        User me = need(r);
        Movie m = visibleMovie(id, me);
        if (!on) {
            m.shares.remove(me.id);
        } else if (!m.shares.containsKey(me.id)) {
            m.shares.put(me.id, now());
            note(mUsers.get(m.owner), 2, me, m, "{{" + me.name + "}} liked your movie.");
        }
        return o("number_share", m.shares.size());
    }

    private Object sharers(int id, Req r) {
        return userRows(visibleMovie(id, auth(r)).shares.keySet(), r, 21);
    }

    private Object view(int id, Req r) {
        User me = auth(r);
        Movie m = visibleMovie(id, me);
        m.views++;
        if (me != null && me.id != m.owner) {
            m.viewers.remove(me.id);
            m.viewers.add(me.id);
        }
        return o("view", m.views);
    }

    private Object viewers(int id, Req r) {
        ownMovie(id, need(r));
        return o("viewer", userRows(mMovies.get(id).viewers, r, 200));
    }

    private Object comments(int id, Req r) {
        User me = auth(r);
        List<Object> l = new ArrayList<>();
        for (Comment c : page(commentsOf(visibleMovie(id, me)), r.i("offset", 0), r.i("limit", 21))) l.add(commentJson(c, me));
        return l;
    }

    private Object postComment(int id, Req r) {
        User me = need(r);
        Movie m = visibleMovie(id, me);
        String text = r.p("text", "").trim();
        if (text.isEmpty() || text.length() > 150) throw new Fail(400, "text must be 1-150 characters");
        Comment c = new Comment(++mSeq, m.id, me.id, text, now());
        mComments.put(c.id, c);
        note(mUsers.get(m.owner), 2, me, m, "{{" + me.name + "}} commented on your movie: " + text);
        return o("id", c.id);
    }

    private Comment comment(int id) {
        Comment c = mComments.get(id);
        if (c == null) throw new Fail(404, "no comment " + id);
        return c;
    }

    private Object deleteComment(int id, Req r) {
        User me = need(r);
        Comment c = comment(id);
        if (c.user != me.id && mMovies.get(c.movie).owner != me.id) throw new Fail(403, "not your comment");
        mComments.remove(id);
        return o();
    }

    // ---- albums ----

    private Album album(int id) {
        Album a = mAlbums.get(id);
        if (a == null) throw new Fail(404, "no album " + id);
        return a;
    }

    private Album memberAlbum(int id, User me) {
        Album a = album(id);
        if (!a.members.contains(me.id)) throw new Fail(403, "not a member");
        return a;
    }

    private void link(Movie m, Album a, boolean on) {
        if (on) {
            a.movies.add(m.id);
            m.albums.add(a.id);
        } else {
            a.movies.remove(m.id);
            m.albums.remove(a.id);
        }
    }

    private Map<String, Object> albumEntry(Album a) {
        return o("type", "album", "id", a.id, "name", a.name, "path", a.cover, "thumbnail", a.thumbnail);
    }

    private Object home(Req r) {
        String mode = r.p("mode", "all");
        if (mode.equals("public")) {
            Map<String, Integer> count = new LinkedHashMap<>();
            for (String t : mTagTable) count.put(t, 0);
            for (Movie m : mMovies.values()) if (m.privacy == 0) for (String t : m.tags) count.merge(t, 1, Integer::sum);
            List<String> names = new ArrayList<>(count.keySet());
            names.sort(Comparator.comparingInt(t -> -count.get(t)));
            List<Object> l = new ArrayList<>();
            for (String t : names) l.add(o("type", "tag", "name", t));
            return o("public", l);
        }
        User me = need(r);
        List<Object> mine = new ArrayList<>(), friend = new ArrayList<>();
        List<Album> albums = new ArrayList<>(mAlbums.values());
        Collections.reverse(albums);
        for (Album a : albums) {
            if (!a.members.contains(me.id)) continue;
            (a.members.size() == 1 ? mine : friend).add(albumEntry(a));
        }
        int offset = r.i("offset", 0);
        return o("mine", mode.equals("friend") ? null : page(mine, offset, 21),
                "friend", mode.equals("mine") ? null : page(friend, offset, 21));
    }

    private void images(Album a, Req r) throws IOException {
        byte[] cover = r.files.get("cover"), thumb = r.files.get("thumbnail");
        int n = ++mSeq;
        if (cover != null) a.cover = save("album/" + a.id + "-" + n + "-cover.jpg", cover);
        if (thumb != null) a.thumbnail = save("album/" + a.id + "-" + n + "-thumbnail.jpg", thumb);
    }

    private void albumFields(Album a, Req r) {
        String name = r.p("album_name", "").trim(), detail = r.p("detail", "");
        if (name.isEmpty() || name.length() > 150 || detail.length() > 150) throw new Fail(400, "album_name/detail 1-150 characters");
        a.name = name;
        a.detail = detail;
        a.notification = r.i("notification", 0);
    }

    private void invite(Album a, User by, List<Integer> ids) {
        for (int id : ids) {
            User u = mUsers.get(id);
            if (u != null && a.members.add(id)) note(u, 5, by, null, "{{" + by.name + "}} invited you to the album \"" + a.name + "\".");
        }
    }

    private Object newAlbum(Req r) throws IOException {
        User me = need(r);
        Album a = new Album(++mSeq);
        albumFields(a, r);
        a.members.add(me.id);
        mAlbums.put(a.id, a);
        invite(a, me, ids(r.p("member_ids")));
        images(a, r);
        return o("id", a.id);
    }

    private Object albumDetail(int id, Req r) {
        Album a = album(id);
        User me = auth(r);
        List<Movie> l = new ArrayList<>();
        for (Movie m : newestFirst()) if (a.movies.contains(m.id) && listed(m, me)) l.add(m);
        List<Object> movies = new ArrayList<>();
        for (Movie m : page(l, r.i("offset", 0), r.i("limit", 20))) movies.add(movieJson(m));
        Map<String, Object> j = albumEntry(a);
        j.putAll(o("member_count", a.members.size(), "detail", a.detail, "movies", movies));
        return j;
    }

    private Object updateAlbum(int id, Req r) throws IOException {
        Album a = memberAlbum(id, need(r));
        albumFields(a, r);
        images(a, r);
        return o("id", a.id);
    }

    private Object albumInfo(int id) {
        Album a = album(id);
        return o("name", a.name, "detail", a.detail, "notification", a.notification, "path", a.cover);
    }

    private Object invite(int id, Req r) {
        User me = need(r);
        invite(memberAlbum(id, me), me, ids(r.p("member_ids")));
        return o("member_count", mAlbums.get(id).members.size());
    }

    private Object leave(int id, Req r) {
        User me = need(r);
        Album a = album(id);
        a.members.remove(me.id);
        if (a.members.isEmpty()) {
            for (int m : a.movies) if (mMovies.containsKey(m)) mMovies.get(m).albums.remove(a.id);
            mAlbums.remove(a.id);
        }
        return o();
    }

    private Object movieAlbums(int id, Req r) {
        User me = auth(r);
        List<Object> l = new ArrayList<>();
        for (int a : visibleMovie(id, me).albums) if (me == null || mAlbums.get(a).members.contains(me.id)) l.add(a);
        return l;
    }

    private Object linkAlbums(int id, Req r, boolean on) {
        User me = need(r);
        Movie m = ownMovie(id, me);
        for (int a : ids(r.p("album_ids"))) {
            Album al = mAlbums.get(a);
            if (al != null && al.members.contains(me.id)) link(m, al, on);
        }
        return o();
    }

    // ---- files ----

    private String save(String rel, byte[] data) throws IOException {
        Path p = mDir.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        return BASE + "/files/" + rel;
    }

    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        String[] s = path.substring(1).split("/");
        String name = s.length == 2 && s[1].endsWith(".zip") ? s[1].substring(0, s[1].length() - 4) : "";
        Matcher m;
        if (s[0].equals("files") && s.length > 1) {
            Path p = mDir.resolve(path.substring("/files/".length())).normalize();
            if (p.startsWith(mDir) && Files.isRegularFile(p)) {
                sendFile(ex, p.toFile());
                return;
            }
        } else if (s[0].equals("stamps2") && !name.isEmpty() && stamp(name) != null) {
            send(ex, 200, "application/zip", mZips.computeIfAbsent("s/" + name, k -> stampZip(name)));
            return;
        } else if (s[0].equals("musics") && !name.isEmpty()) {
            send(ex, 200, "application/zip", mZips.computeIfAbsent("m/" + name, k -> musicZip(name)));
            return;
        } else if (s.length == 3 && s[0].equals("ticketDownload") && s[1].equals("stamp")
                && (m = Pattern.compile("([A-Za-z0-9-]+?)(_sample)?\\.png").matcher(s[2])).matches()
                && stamp(m.group(1).toLowerCase(Locale.ROOT)) != null) {
            boolean sample = m.group(2) != null;
            send(ex, 200, "image/png", image(sample ? 320 : 120, sample ? 180 : 120, m.group(1).hashCode(), "png", !sample));
            return;
        } else if (s.length == 2 && s[0].equals("avatar") && (m = Pattern.compile("(\\d+)\\.png").matcher(s[1])).matches()) {
            send(ex, 200, "image/png", image(128, 128, Integer.parseInt(m.group(1)), "png", true));
            return;
        } else if (s.length == 3 && s[0].equals("support") && Arrays.asList("tou", "pp", "company").contains(s[2])) {
            send(ex, 200, "text/html; charset=utf-8", supportPage(s[1], s[2]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A stored file, with Range support (the movie player asks for parts of the mp4). */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        String name = f.getName();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        long len = f.length(), start = 0, end = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", "" + count);
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        } catch (IOException ignored) {
            // the player closed the connection
        }
    }

    /** {file count, ticket id} of a stamp category (zip name in lower case), or null. */
    private static int[] stamp(String name) {
        Matcher m = Pattern.compile("(?:^| )" + Pattern.quote(name) + ":(\\d+)(?::(\\d+))?").matcher(STAMPS);
        return m.find() ? new int[] {Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2))} : null;
    }

    /** Pairs {n}-1.png/{n}-2.png for n = 1..count/2; frames are outlines, other stamps solid circles. */
    private static byte[] stampZip(String name) {
        int pairs = stamp(name)[0] / 2;
        boolean frame = name.startsWith("frame");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bo)) {
            for (int n = 1; n <= pairs; n++) {
                for (int k = 1; k <= 2; k++) {
                    zip.putNextEntry(new ZipEntry(n + "-" + k + ".png"));
                    zip.write(frame ? frameImage(n * 7 + k) : image(96, 96, n * 7 + k, "png", true));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /** {file}15.mp3 and {file}27.mp3: silent MP3s of 15 and 27 seconds. */
    private static byte[] musicZip(String file) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bo)) {
            for (int sec : new int[] {15, 27}) {
                zip.putNextEntry(new ZipEntry(file + sec + ".mp3"));
                zip.write(silentMp3(sec));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /**
     * MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: frames of 1152 samples with empty granules (silence), 104 bytes
     * or 105 with the padding bit, so the stream keeps exactly 32 kbit/s.
     */
    private static byte[] silentMp3(int sec) {
        int frames = (int) Math.ceil(sec * 44100 / 1152.0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (long i = 0; i < frames; i++) {
            int size = (int) ((i + 1) * 144 * 32000 / 44100 - i * 144 * 32000 / 44100);
            byte[] f = new byte[size];
            f[0] = (byte) 0xFF;
            f[1] = (byte) 0xFB;
            f[2] = (byte) (size == 105 ? 0x12 : 0x10);
            f[3] = (byte) 0xC4;
            b.write(f, 0, size);
        }
        return b.toByteArray();
    }

    /** A placeholder: one solid shape whose colour follows seed (a circle on clear PNG, a block on grey JPEG). */
    private static byte[] image(int w, int h, int seed, String format, boolean circle) {
        boolean png = format.equals("png");
        BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (!png) {
            g.setColor(new Color(0xDDDDDD));
            g.fillRect(0, 0, w, h);
        }
        g.setColor(new Color(Color.HSBtoRGB((seed * 0.137f) % 1f, 0.7f, 0.85f)));
        int side = Math.min(w, h) * 3 / 4;
        if (circle) g.fillOval((w - side) / 2, (h - side) / 2, side, side);
        else g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.dispose();
        return encode(img, format);
    }

    private static byte[] frameImage(int seed) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((seed * 0.137f) % 1f, 0.7f, 0.85f)));
        g.setStroke(new BasicStroke(12));
        g.drawRect(6, 6, 148, 108);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, bo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    private static String supportPage(String locale, String kind) {
        String title = kind.equals("tou") ? "Terms of Use" : kind.equals("pp") ? "Privacy Policy" : "Company";
        String lang = locale.replace('_', '-').replaceAll("[^A-Za-z0-9-]", "");
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>Mechikaboola " + title + " (" + lang + ").</p></body></html>";
    }
}
