// Stand-in for the station's server: one raw HTTPS/1.1 server on 127.0.0.1:443 for every station host, state in memory.
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import javax.net.ssl.*;

public final class StationServer {
    record Track(String id, String title, String artist, String genre, int seconds, boolean fresh, boolean staffPick) {}
    record Play(Track track, long start) {}
    record Reply(int status, Object body, String cookie) {}
    static final class Channel {
        final String mode; int index; long startedAt; final LinkedList<Play> history = new LinkedList<>();
        Channel(String mode, int index, long startedAt) { this.mode = mode; this.index = index; this.startedAt = startedAt; }
    }
    static final class Listener { String mode = "live", device = ""; int skips; Channel custom; }
    static final class Account { String email, name, salt, hash, role; }

    static final List<Track> TRACKS = List.of(
        new Track("t01", "Harbor Lights", "The Tidewaters", "rock", 34, false, false),
        new Track("t02", "Dust Road Home", "Callie Mae Brooks", "country", 28, true, false),
        new Track("t03", "Concrete Verse", "MC Lantern", "rap", 31, false, false),
        new Track("t04", "Northbound", "Glass Foxes", "rock", 26, false, true),
        new Track("t05", "Porch Light Waltz", "Hollis Greer", "country", 33, false, true),
        new Track("t06", "Night Shift Flow", "Deja Cole", "rap", 29, true, false),
        new Track("t07", "Static Summer", "Neon Parade", "pop", 27, true, false),
        new Track("t08", "Open Highway", "The Milestones", "rock", 30, true, true));
    static final List<Map<String, Object>> SCHEDULE = List.of(
        obj("time", "06:00", "title", "Morning Drive", "description", "New music and requests"),
        obj("time", "12:00", "title", "Staff Picks", "description", "Chosen by the station team"),
        obj("time", "18:00", "title", "Country Roads", "description", "Country until late"));
    static final Set<String> MODES = Set.of("live", "new", "requests", "staff", "country", "rock", "rap");
    static final String LATEST_VERSION = "1.3.0";
    static final int RATE = 16000, BYTE_RATE = RATE * 2, METAINT = 8000;
    static final long STARTED = System.currentTimeMillis();

    static final Map<String, Channel> channels = new HashMap<>();
    static final Map<String, Listener> listeners = new HashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Set<String> disabled = new HashSet<>();
    static final Map<String, Map<String, String>> votes = new HashMap<>();
    static final Map<String, Integer> requestCounts = new HashMap<>();
    static final List<Map<String, Object>> requests = new ArrayList<>(), events = new ArrayList<>();
    static final Map<String, Object> pushDevices = new LinkedHashMap<>();
    static final List<String> resetRequests = new ArrayList<>();
    static int streamsOpen, peakStreams;
    static long listeningMs;

    public static void main(String[] args) throws Exception {
        String storeFile = args.length > 0 ? args[0] : "target/server.p12";
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("station server listening on 127.0.0.1:443");
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> serve(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = requestLine[0];
            URI uri = new URI(requestLine[1]);
            String path = uri.getPath();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (path.equals("/radio/stream.mp3")) { stream(out, query, "1".equals(headers.get("icy-metadata"))); return; }
            if (path.startsWith("/radio/tracks/")) {
                Track track = track(path.substring("/radio/tracks/".length()));
                if (track != null) { sendBytes(out, "audio/wav", replayAudio(track), headers.get("range")); return; }
            }
            if (path.equals("/downloads/radio.apk") && Files.exists(Path.of("target/app.ap_"))) {
                sendBytes(out, "application/vnd.android.package-archive", Files.readAllBytes(Path.of("target/app.ap_")), headers.get("range"));
                return;
            }
            Object parsed = body.length == 0 ? null : new Json(new String(body, StandardCharsets.UTF_8)).value();
            Map<String, Object> json = parsed instanceof Map<?, ?> m ? cast(m) : new HashMap<>();
            Reply reply;
            synchronized (StationServer.class) {
                reply = api(method, path, query, json, session(headers.get("cookie")), "https://" + headers.getOrDefault("host", "radio-service.example"));
            }
            byte[] bytes = Json.write(reply.body()).getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + reply.status() + (reply.status() < 400 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + (reply.cookie() == null ? "" : "\r\nSet-Cookie: " + reply.cookie()) + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    static Reply api(String method, String path, Map<String, String> q, Map<String, Object> b, String token, String base) {
        Account user = token == null ? null : accounts.get(sessions.get(token));
        if (path.startsWith("/api/admin/radio/tracks/") && method.equals("PATCH")) {
            Reply denied = staffOnly(user);
            if (denied != null) return denied;
            Track track = track(path.substring("/api/admin/radio/tracks/".length()));
            if (track == null) return error(404, "Unknown track.");
            String status = str(b, "status");
            if (!status.equals("disabled") && !status.equals("active")) return error(400, "Status must be active or disabled.");
            if (status.equals("disabled")) disabled.add(track.id()); else disabled.remove(track.id());
            return ok(obj("ok", true, "track", trackJson(track)));
        }
        switch (path) {
            case "/api/radio/now-playing": {
                if ("replay".equals(q.get("mode"))) {
                    Track track = track(q.getOrDefault("trackId", ""));
                    return track == null ? error(404, "Unknown track.") : ok(obj("mode", "replay", "currentTrack", trackJson(track)));
                }
                String listenerId = q.getOrDefault("listenerId", "");
                Listener listener = listenerId.isEmpty() ? null : listener(listenerId);
                if (listener != null && q.containsKey("mode")) listener.mode = mode(q.get("mode"));
                boolean custom = "custom".equals(q.get("listenerMode"));
                Channel channel = custom && listener != null && listener.custom != null ? listener.custom : channel(mode(q.get("mode")));
                long delayMs = (long) (Double.parseDouble(q.getOrDefault("delaySeconds", "0")) * 1000);
                Track track = at(channel, System.currentTimeMillis() - delayMs);
                return ok(obj("mode", channel.mode, "listenerMode", channel == channel(channel.mode) ? "station" : "custom",
                        "listenerStateExpired", custom && channel == channel(channel.mode),
                        "currentTrack", trackJson(track), "upNext", upNext(channel, 3)));
            }
            case "/api/radio/summary": {
                Channel channel = channel(mode(q.get("mode")));
                List<Object> all = new ArrayList<>(), recent = new ArrayList<>(), top = new ArrayList<>();
                for (Track t : TRACKS) all.add(trackJson(t));
                for (Play p : channel.history.subList(0, Math.min(10, channel.history.size()))) {
                    Map<String, Object> t = trackJson(p.track());
                    t.put("playedAt", Instant.ofEpochMilli(p.start()).toString());
                    recent.add(t);
                }
                List<Track> charted = new ArrayList<>();
                for (Track t : TRACKS) if (count(t, "up") > 0 || requestCounts.getOrDefault(t.title().toLowerCase(Locale.ROOT), 0) > 0) charted.add(t);
                charted.sort(Comparator.comparingInt((Track t) -> -count(t, "up")).thenComparingInt(t -> -requestCounts.getOrDefault(t.title().toLowerCase(Locale.ROOT), 0)));
                for (Track t : charted) {
                    Map<String, Object> song = trackJson(t);
                    song.put("votes", obj("up", count(t, "up"), "down", count(t, "down")));
                    song.put("requests", requestCounts.getOrDefault(t.title().toLowerCase(Locale.ROOT), 0));
                    top.add(song);
                }
                Map<String, Integer> devices = new TreeMap<>();
                for (Listener l : listeners.values()) if (!l.device.isEmpty()) devices.merge(l.device, 1, Integer::sum);
                List<Object> deviceList = new ArrayList<>();
                devices.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).forEach(e -> deviceList.add(obj("device", e.getKey(), "count", e.getValue())));
                String quality = "PCM 16-bit " + RATE / 1000 + " kHz mono";
                return ok(obj("mode", channel.mode, "trackCount", TRACKS.size() - disabled.size(), "tracks", all, "upNext", upNext(channel, 3),
                        "recentTracks", recent, "charts", obj("topSongs", top), "listenerCount", streamsOpen,
                        "listenerDashboard", obj("current", streamsOpen, "peak", peakStreams, "listeningMinutes", listeningMs / 60000, "devices", deviceList),
                        "schedule", SCHEDULE, "requestCount", requests.size(), "quality", quality,
                        "health", obj("status", "operational", "quality", quality, "uptimeSeconds", (System.currentTimeMillis() - STARTED) / 1000)));
            }
            case "/api/radio/request": {
                String song = str(b, "song").trim();
                if (song.isEmpty()) return error(400, "A song title is required.");
                Map<String, Object> request = new LinkedHashMap<>(b);
                request.put("id", requests.size() + 1);
                request.put("requestedAt", Instant.now().toString());
                requests.add(request);
                int songCount = requestCounts.merge(song.toLowerCase(Locale.ROOT), 1, Integer::sum);
                return ok(obj("ok", true, "requestId", request.get("id"), "requestCount", requests.size(), "songRequests", songCount));
            }
            case "/api/radio/skip": {
                String listenerId = str(b, "listenerId");
                if (listenerId.isEmpty()) return error(400, "A listenerId is required.");
                Listener listener = listener(listenerId);
                if (!str(b, "device").isEmpty()) listener.device = str(b, "device");
                if (listener.skips >= 8) return ok(429, obj("ok", false, "error", "Skip limit reached for this listener.", "remainingSkips", 0));
                if (listener.custom == null) {
                    Channel station = channel(listener.mode);
                    at(station, System.currentTimeMillis());
                    listener.custom = new Channel(station.mode, station.index, station.startedAt);
                }
                Track skipped = at(listener.custom, System.currentTimeMillis());
                Track next = skip(listener.custom);
                listener.skips++;
                return ok(obj("ok", true, "remainingSkips", 8 - listener.skips,
                        "streamUrl", base + "/radio/stream.mp3?listenerId=" + URLEncoder.encode(listenerId, StandardCharsets.UTF_8) + "&listenerMode=custom&fast=1",
                        "skipResult", obj("skippedTrackId", skipped.id(), "nextTrackId", next.id(), "nextTrackTitle", next.title(), "nextTrackArtist", next.artist()),
                        "nextTrack", trackJson(next)));
            }
            case "/api/radio/live": {
                String listenerId = str(b, "listenerId");
                if (!listenerId.isEmpty()) { Listener l = listener(listenerId); l.custom = null; l.mode = "live"; }
                return ok(obj("ok", true, "mode", "live", "streamUrl", base + "/radio/stream.mp3?listenerId="
                        + URLEncoder.encode(listenerId, StandardCharsets.UTF_8) + "&fast=1&live=1&mode=live"));
            }
            case "/api/radio/push-devices": {
                if (str(b, "token").trim().length() < 20) return error(400, "A push token is required.");
                pushDevices.put(str(b, "token"), b);
                return ok(obj("ok", true, "devices", pushDevices.size()));
            }
            case "/api/radio/listeners": {
                String listenerId = str(b, "listenerId");
                if (listenerId.isEmpty()) listenerId = "android_" + UUID.randomUUID().toString().replace("-", "");
                Listener listener = listener(listenerId);
                if (!str(b, "device").isEmpty()) listener.device = str(b, "device");
                return ok(obj("ok", true, "listenerId", listenerId, "listeners", listeners.size()));
            }
            case "/api/radio/vote": {
                Track track = track(str(b, "trackId"));
                String vote = str(b, "vote");
                if (track == null) return error(404, "Unknown track.");
                if (!vote.equals("up") && !vote.equals("down")) return error(400, "Vote must be up or down.");
                votes.computeIfAbsent(track.id(), k -> new HashMap<>()).put(str(b, "listenerId"), vote);
                return ok(obj("ok", true, "trackId", track.id(), "votes", obj("up", count(track, "up"), "down", count(track, "down"))));
            }
            case "/api/radio/events": {
                Map<String, Object> event = new LinkedHashMap<>(b);
                event.put("receivedAt", Instant.now().toString());
                events.add(event);
                return ok(obj("ok", true, "events", events.size()));
            }
            case "/api/app/config":
                return ok(obj("latestVersion", LATEST_VERSION, "apkUrl", base + "/downloads/radio.apk", "required", false));
            case "/api/auth/register": {
                String email = str(b, "email").trim().toLowerCase(Locale.ROOT), password = str(b, "password");
                if (email.isEmpty() || password.length() < 8) return error(400, "Email and an 8+ character password are required.");
                if (accounts.containsKey(email)) return error(409, "An account with that email already exists.");
                Account account = new Account();
                account.email = email;
                account.name = str(b, "name");
                account.salt = UUID.randomUUID().toString();
                account.hash = hash(account.salt, password);
                // Staff: an address at one of the station's own hosts (e.g. dj@radio-service.example).
                account.role = email.matches(".*@(radio-service|listener-portal|broadcast|radio-station|station)\\.example") ? "staff" : "listener";
                accounts.put(email, account);
                return signIn(account, "register");
            }
            case "/api/auth/login": {
                Account account = accounts.get(str(b, "email").trim().toLowerCase(Locale.ROOT));
                if (account == null || !account.hash.equals(hash(account.salt, str(b, "password")))) return error(401, "Invalid email or password.");
                return signIn(account, "login");
            }
            case "/api/auth/request-reset": {
                String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
                if (email.isEmpty()) return error(400, "Enter your email first.");
                if (accounts.containsKey(email)) resetRequests.add(email);
                return ok(obj("ok", true, "message", "If that account exists, a reset email has been sent."));
            }
            case "/api/auth/delete-account": {
                if (user == null) return error(401, "Sign in first.");
                if (!user.hash.equals(hash(user.salt, str(b, "password")))) return error(403, "Password is incorrect.");
                if (!"DELETE".equals(str(b, "confirm"))) return error(400, "Type DELETE to confirm.");
                accounts.remove(user.email);
                sessions.values().removeIf(user.email::equals);
                return new Reply(200, obj("ok", true, "deleted", true), "radio_session=; Path=/; Max-Age=0");
            }
            case "/api/auth/me":
                return ok(obj("signedIn", user != null, "user", user == null ? null : userJson(user)));
            case "/api/auth/logout":
                if (token != null) sessions.remove(token);
                return new Reply(200, obj("ok", true, "signedIn", false), "radio_session=; Path=/; Max-Age=0");
            case "/api/account/subscription":
                return user == null ? ok(obj("signedIn", false, "active", false, "status", "none"))
                        : ok(obj("signedIn", true, "active", false, "status", "none", "email", user.email, "subscriptionCount", 0, "subscriptions", List.of()));
            case "/api/admin/radio/skip": {
                Reply denied = staffOnly(user);
                if (denied != null) return denied;
                Channel live = channel("live");
                Track skipped = at(live, System.currentTimeMillis());
                return ok(obj("ok", true, "skippedTrack", trackJson(skipped), "currentTrack", trackJson(skip(live))));
            }
            default:
                return error(404, "Not found: " + path);
        }
    }

    static Reply signIn(Account account, String source) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.email);
        return new Reply(200, obj("ok", true, "user", userJson(account), "loginSource", source), "radio_session=" + token + "; Path=/; HttpOnly; Secure");
    }

    static Reply staffOnly(Account user) {
        if (user == null) return ok(401, obj("ok", false, "error", "Staff action needs an active staff login."));
        return "staff".equals(user.role) ? null : ok(403, obj("ok", false, "error", "This account has no staff access."));
    }

    static String session(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) if (part.trim().startsWith("radio_session=")) return part.trim().substring("radio_session=".length());
        return null;
    }

    static Map<String, Object> userJson(Account a) { return obj("email", a.email, "name", a.name, "role", a.role); }

    static Map<String, Object> trackJson(Track t) {
        return obj("id", t.id(), "title", t.title(), "artist", t.artist(), "genre", t.genre(), "duration", t.seconds(),
                "status", disabled.contains(t.id()) ? "disabled" : "active");
    }

    static Track track(String id) { for (Track t : TRACKS) if (t.id().equals(id)) return t; return null; }

    static int count(Track t, String vote) {
        return (int) votes.getOrDefault(t.id(), Map.of()).values().stream().filter(vote::equals).count();
    }

    static Listener listener(String id) { return listeners.computeIfAbsent(id, k -> new Listener()); }

    static String mode(String mode) { return mode != null && MODES.contains(mode) ? mode : "live"; }

    static List<Track> rotation(String mode) {
        List<Track> list = new ArrayList<>();
        for (Track t : TRACKS) if (!disabled.contains(t.id()) && (mode.equals("live") || mode.equals("requests") || mode.equals(t.genre())
                || (mode.equals("new") && t.fresh()) || (mode.equals("staff") && t.staffPick()))) list.add(t);
        if (mode.equals("requests")) list.sort(Comparator.comparingInt(t -> -requestCounts.getOrDefault(t.title().toLowerCase(Locale.ROOT), 0)));
        return list.isEmpty() ? new ArrayList<>(TRACKS) : list;
    }

    // Each mode's rotation went on air one full cycle before the server started, so it has a history.
    static Channel channel(String mode) {
        return channels.computeIfAbsent(mode, m -> new Channel(m, 0, STARTED - rotation(m).stream().mapToLong(t -> t.seconds() * 1000L).sum()));
    }

    static Track at(Channel c, long time) {
        List<Track> list = rotation(c.mode);
        long now = System.currentTimeMillis();
        while (now - c.startedAt >= list.get(c.index % list.size()).seconds() * 1000L) {
            c.history.addFirst(new Play(list.get(c.index % list.size()), c.startedAt));
            if (c.history.size() > 20) c.history.removeLast();
            c.startedAt += list.get(c.index++ % list.size()).seconds() * 1000L;
        }
        if (time >= c.startedAt || c.history.isEmpty()) return list.get(c.index % list.size());
        for (Play p : c.history) if (time >= p.start()) return p.track();
        return c.history.getLast().track();
    }

    static Track skip(Channel c) {
        List<Track> list = rotation(c.mode);
        c.history.addFirst(new Play(at(c, System.currentTimeMillis()), c.startedAt));
        c.index++;
        c.startedAt = System.currentTimeMillis();
        return list.get(c.index % list.size());
    }

    static List<Object> upNext(Channel c, int n) {
        List<Track> list = rotation(c.mode);
        at(c, System.currentTimeMillis());
        List<Object> next = new ArrayList<>();
        for (int i = 1; i <= n; i++) next.add(trackJson(list.get((c.index + i) % list.size())));
        return next;
    }

    static void stream(OutputStream out, Map<String, String> q, boolean icy) throws Exception {
        Channel channel;
        synchronized (StationServer.class) {
            String listenerId = q.getOrDefault("listenerId", "");
            Listener listener = listenerId.isEmpty() ? null : listener(listenerId);
            if (listener != null && q.containsKey("mode")) listener.mode = mode(q.get("mode"));
            channel = "custom".equals(q.get("listenerMode")) && listener != null && listener.custom != null ? listener.custom : channel(mode(q.get("mode")));
            peakStreams = Math.max(peakStreams, ++streamsOpen);
        }
        long opened = System.currentTimeMillis(), rewindMs = (long) (Double.parseDouble(q.getOrDefault("rewind", "0")) * 1000);
        try {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\nicy-name: Live Radio\r\nicy-genre: " + channel.mode + "\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] block = new byte[METAINT];
            System.arraycopy(wavHeader(0x7FFF0000), 0, block, 0, 44);
            int fill = 44;
            double phase = 0;
            String lastTitle = null;
            while (true) {
                Track track;
                synchronized (StationServer.class) { track = at(channel, System.currentTimeMillis() - rewindMs); }
                double step = 2 * Math.PI * tone(track) / RATE;
                for (int i = fill; i < METAINT; i += 2) {
                    short sample = (short) (Math.sin(phase) * 6000);
                    phase += step;
                    block[i] = (byte) sample;
                    block[i + 1] = (byte) (sample >> 8);
                }
                fill = 0;
                out.write(block);
                if (icy) {
                    String title = track.artist() + " - " + track.title();
                    byte[] meta = new byte[0];
                    if (!title.equals(lastTitle)) {
                        String url = "https://metadata.example/track?trackId=" + URLEncoder.encode(track.id(), StandardCharsets.UTF_8)
                                + "&title=" + URLEncoder.encode(track.title(), StandardCharsets.UTF_8) + "&artist=" + URLEncoder.encode(track.artist(), StandardCharsets.UTF_8);
                        meta = ("StreamTitle='" + title + "';StreamUrl='" + url + "';").getBytes(StandardCharsets.UTF_8);
                    }
                    lastTitle = title;
                    out.write((meta.length + 15) / 16);
                    out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                }
                out.flush();
            }
        } finally {
            synchronized (StationServer.class) { streamsOpen--; listeningMs += System.currentTimeMillis() - opened; }
        }
    }

    static int tone(Track t) { return 220 + 55 * TRACKS.indexOf(t); }

    static byte[] replayAudio(Track track) {
        int seconds = 3, size = seconds * BYTE_RATE;
        byte[] wav = Arrays.copyOf(wavHeader(size), 44 + size);
        for (int i = 0; i < size / 2; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * tone(track) * i / RATE) * 6000);
            wav[44 + 2 * i] = (byte) sample;
            wav[45 + 2 * i] = (byte) (sample >> 8);
        }
        return wav;
    }

    static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(BYTE_RATE).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return h.array();
    }

    static void sendBytes(OutputStream out, String type, byte[] data, String range) throws IOException {
        int from = range != null && range.matches("bytes=\\d+-\\d*") ? Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-')))) : 0;
        String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (data.length - 1) + "/" + data.length : "HTTP/1.1 200 OK")
                + "\r\nContent-Type: " + type + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (data.length - from) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data, from, data.length - from);
        out.flush();
    }

    static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static Reply ok(Object body) { return new Reply(200, body, null); }
    static Reply ok(int status, Object body) { return new Reply(status, body, null); }
    static Reply error(int status, String message) { return new Reply(status, obj("ok", false, "error", message), null); }
    static String str(Map<String, Object> b, String key) { return b.get(key) == null ? "" : String.valueOf(b.get(key)); }
    @SuppressWarnings("unchecked") static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip(); i++;
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') { list.add(value()); if (skip() == ',') i++; }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { b.append(ch); continue; }
                    ch = s.charAt(++i);
                    if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    else b.append(switch (ch) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> ch; });
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) { case "true" -> true; case "false" -> false; case "null" -> null; default -> Double.parseDouble(word); };
        }

        char skip() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof Collection<?> c) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                c.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v instanceof Double d && d == Math.rint(d) && !d.isInfinite() ? String.valueOf(d.longValue()) : v.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            return b.append('"').toString();
        }
    }
}
