// A stand-in for the app's PHP backend, which can't be had here. It serves the same paths
// (/api/*.php) over HTTPS on 127.0.0.1:443 (the host is ignored), keeps its state in memory and does
// the work from the requests: users, OTPs, PINs, bids charged per request, deposits, withdrawals,
// guess transactions, results and charts. Seed data comes from backend-seed.json on the classpath.
// What the admin panel and the SMS gateway would do are the public methods below; tests call them,
// and main starts the server by hand and prints every OTP it "sends".
package com.solvinor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** Reads objects as maps, arrays as lists, integral numbers as Long, others as Double; writes nulls. */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static Backend instance;
    private static volatile boolean printSms;

    /** A main market (open/close pannas) or a gali market (two-digit result in {@code jodi}). */
    private static final class Market {
        final int id;
        final String name, open, close;
        String openPanna, closePanna, jodi;

        Market(Map<String, Object> m) {
            id = ((Number) m.get("id")).intValue();
            name = (String) m.get("name");
            open = (String) m.get("open_time");
            close = (String) m.get("close_time");
        }
    }

    private static final class Slot {
        final int id;
        final String time;
        String panna;

        Slot(int id, String time) { this.id = id; this.time = time; }
    }

    private static final class User {
        final String mobile, username, name, pin, token;
        final int id;
        int balance;
        boolean blocked;
        final Map<String, String> bank = new LinkedHashMap<>();

        User(String mobile, String username, String name, String pin, String token, int id, int balance) {
            this.mobile = mobile; this.username = username; this.name = name; this.pin = pin;
            this.token = token; this.id = id; this.balance = balance;
            for (String k : new String[]{"account_number", "ifsc_code", "upi_id", "upi_number"}) bank.put(k, "");
        }
    }

    private static final String[] MAIN_RATES = {"Single Digit", "Jodi Digit", "Single Panna", "Double Panna",
            "Triple Panna", "Half Sangam", "Full Sangam"};
    private static final byte[] QR_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+A8AAQUBAScY42YAAAAASUVORK5CYII=");

    private final Map<String, Object> seed;
    private final Map<String, Object> payment;
    private final List<Market> markets = new ArrayList<>(), galis = new ArrayList<>();
    private final List<Slot> slots = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> smsOutbox = new HashMap<>();
    private final Map<String, String> pendingOtp = new HashMap<>();
    private final List<Map<String, String>> bids = new ArrayList<>(), deposits = new ArrayList<>(),
            withdrawals = new ArrayList<>(), transactions = new ArrayList<>(), chart = new ArrayList<>();
    /** The server's access log: path and query of every request, as a web server writes them. */
    private final List<String> accessLog = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final int minBet;
    private String latestVersion;
    private boolean forceUpdate;
    private int nextId = 1, nextUserId = 1001;

    // ------------------------------------------------------------------ start-up

    @SuppressWarnings("unchecked")
    private Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-seed.json")) {
            if (in == null) throw new IOException("backend-seed.json not on the classpath");
            seed = (Map<String, Object>) GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Object.class);
        }
        payment = (Map<String, Object>) seed.get("payment");
        minBet = ((Number) seed.get("min_bet")).intValue();
        latestVersion = (String) seed.get("latest_version");
        String yesterday = date("dd-MM-yyyy", -1);
        for (Object o : (List<Object>) seed.get("markets")) {
            Market m = new Market((Map<String, Object>) o);
            String[] r = checkMainResult((String) ((Map<String, Object>) o).get("result"));
            m.openPanna = r[0];
            m.closePanna = r[2];
            markets.add(m);
            chartRow(yesterday, m.name, "main", resultText(m));
        }
        for (Object o : (List<Object>) seed.get("gali")) {
            Market g = new Market((Map<String, Object>) o);
            g.jodi = checkJodi((String) ((Map<String, Object>) o).get("result"));
            galis.add(g);
            chartRow(yesterday, g.name, "gali", g.jodi);
        }
        for (Object t : (List<Object>) seed.get("starline")) slots.add(new Slot(slots.size() + 1, (String) t));
    }

    /** Starts the server once per JVM (HTTPS on 127.0.0.1:443) and returns it. */
    public static synchronized Backend start() {
        if (instance != null) return instance;
        try {
            Backend b = new Backend();
            String path = System.getProperty("test.server.keystore", "target/tls/server.p12");
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 100);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", b::handle);
            server.start();
            instance = b;
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    public static void main(String[] args) {
        printSms = true;
        Backend b = start();
        System.out.println("Backend stand-in on https://127.0.0.1:443 (keystore "
                + System.getProperty("test.server.keystore", "target/tls/server.p12") + ")");
        System.out.println("Paths: /api/*.php as the app calls them, plus verify_otp, verify_pin,"
                + " update_bank_details, get_chart; /uploads/qr.png");
        for (Market m : b.markets) System.out.println("  market " + m.id + " " + m.name + " " + m.open + " - " + m.close);
        for (Market g : b.galis) System.out.println("  gali   " + g.id + " " + g.name + " closes " + g.close);
        for (Slot s : b.slots) System.out.println("  starline " + s.id + " " + s.time);
        System.out.println("OTPs sent by SMS are printed below. Ctrl-C to stop.");
    }

    // ------------------------------------------------------------------ HTTP

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        accessLog.add(ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        try {
            if (path.endsWith("/uploads/qr.png")) {
                send(ex, 200, "image/png", QR_PNG);
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) GSON.fromJson(body, Object.class)).entrySet()) {
                    Object v = e.getValue();
                    p.put(e.getKey(), v == null ? "" : v instanceof Number && ((Number) v).doubleValue()
                            == ((Number) v).longValue() ? String.valueOf(((Number) v).longValue()) : v.toString());
                }
            } else {
                parseForm(body, p);
            }
            Map<String, Object> out;
            try {
                synchronized (this) {
                    out = route(path.substring(path.lastIndexOf('/') + 1), p);
                }
            } catch (Refused r) {
                out = fail(r.getMessage());
            }
            if (out == null) send(ex, 404, null, fail("Unknown endpoint " + path));
            else send(ex, 200, null, out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, fail("Server error: " + e));
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object out) throws IOException {
        byte[] bytes = out instanceof byte[] ? (byte[]) out : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> route(String name, Map<String, String> p) {
        switch (name) {
            case "check_user_and_send_otp.php": return checkUserAndSendOtp(p);
            case "send_signup_otp.php": return sendSignupOtp(p);
            case "verify_otp.php": return verifyOtp(p);
            case "verify_pin.php": return verifyPin(p);
            case "check_update.php": return checkUpdate(p);
            case "get_main_games.php": return mainGames();
            case "get_profile.php": return profile(p);
            case "get_game_rates.php": return gameRates();
            case "get_gali_disawar.php": return galiGames();
            case "get_starline.php": return starlineGames();
            case "place_bid.php": return placeBid("main", p);
            case "place_gali_disawar_bid.php": return placeBid("gali", p);
            case "place_starline_bid.php": return placeBid("starline", p);
            case "get_bid_history.php": return bidHistory("main", p);
            case "get_gali_disawar_history.php": return bidHistory("gali", p);
            case "get_starline_history.php": return bidHistory("starline", p);
            case "get_payment_info.php": return paymentInfo();
            case "add_fund.php": return addFund(p);
            case "get_deposit_history.php": return history(deposits, p);
            case "get_user_details.php": return userDetails(p);
            case "update_bank_details.php": return updateBankDetails(p);
            case "withdraw_fund.php": return withdraw(p);
            case "get_withdrawal_history.php": return history(withdrawals, p);
            case "get_guess_fees.php": return ok("fees", seed.get("guess_fees"));
            case "add_transaction.php": return addTransaction(p);
            case "update_guess_result.php": return updateGuessResult(p);
            case "get_chart.php": return chartRows(p.getOrDefault("market", ""));
            default: return null;
        }
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("status", "success");
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("status", "error");
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** First non-empty value among the keys, else "". */
    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    private static int toInt(String s, int def) {
        try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    // ------------------------------------------------------------------ time

    /** "hh:mm a" (English AM/PM) to minutes of the day. */
    private static int minutes(String hhmma) {
        String[] a = hhmma.trim().split("[: ]+");
        int h = Integer.parseInt(a[0]) % 12 + (a[2].equalsIgnoreCase("PM") ? 12 : 0);
        return h * 60 + Integer.parseInt(a[1]);
    }

    /** Minutes of the day now, in the JVM's default time zone. */
    private static int now() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String date(String pattern, int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(c.getTime());
    }

    private static void stamp(Map<String, String> r) {
        Date d = new Date();
        r.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(d));
        r.put("time", new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(d));
        r.put("full_date", r.get("date") + " " + r.get("time"));
        r.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(d));
    }

    // ------------------------------------------------------------------ users, OTP, PIN

    private User user(Map<String, String> p) {
        return users.get(p.getOrDefault("mobile", "").trim());
    }

    /** A refusal: answered as {success:false, message}. */
    private static final class Refused extends RuntimeException {
        Refused(String message) { super(message, null, false, false); }
    }

    /** The user of the request; refused when unknown or blocked. */
    private User activeUser(Map<String, String> p) {
        User u = user(p);
        if (u == null) throw new Refused("User not found");
        if (u.blocked) throw new Refused("Your account is blocked. Please contact support.");
        return u;
    }

    private void sendOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        pendingOtp.put(mobile, otp);
        smsOutbox.computeIfAbsent(mobile, k -> new ArrayList<>()).add(otp);
        if (printSms) System.out.println("[SMS to " + mobile + "] Your Solvinor OTP is " + otp);
    }

    private Map<String, Object> checkUserAndSendOtp(Map<String, String> p) {
        String mobile = first(p, "mobile");
        if (!mobile.matches("\\d{10}")) return fail("Enter a valid 10-digit mobile number");
        User u = users.get(mobile);
        if (u == null) return ok("exists", false, "message", "User not found. Please register.");
        if (u.blocked) return fail("Your account is blocked. Please contact support.");
        sendOtp(mobile);
        return ok("exists", true, "message", "OTP sent");
    }

    private Map<String, Object> sendSignupOtp(Map<String, String> p) {
        String mobile = first(p, "mobile");
        if (!mobile.matches("\\d{10}")) return fail("Enter a valid 10-digit mobile number");
        if (users.containsKey(mobile)) return fail("Mobile number already registered. Please login.");
        sendOtp(mobile);
        return ok("message", "OTP sent to " + mobile);
    }

    private Map<String, Object> session(User u, String message) {
        return ok("message", message, "api_token", u.token, "user_id", u.id, "username", u.username,
                "name", u.name, "full_name", u.name, "mobile", u.mobile, "wallet_balance", u.balance);
    }

    private User newUser(String mobile, String username, String name, String pin, int balance) {
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        User u = new User(mobile, username, name, pin, token.toString(), nextUserId++, balance);
        users.put(mobile, u);
        return u;
    }

    private Map<String, Object> verifyOtp(Map<String, String> p) {
        String mobile = first(p, "mobile"), otp = first(p, "otp");
        String username = first(p, "username"), pin = first(p, "pin");
        String sent = pendingOtp.get(mobile);
        if (sent == null || !sent.equals(otp)) return fail("Invalid OTP");
        User u;
        if (!username.isEmpty() && !pin.isEmpty()) {
            if (users.containsKey(mobile)) return fail("Mobile number already registered. Please login.");
            if (!pin.matches("\\d{4}")) return fail("PIN must be 4 digits");
            u = newUser(mobile, username, first(p, "name", "username"), pin, 0);
        } else {
            u = users.get(mobile);
            if (u == null) return fail("User not found. Please register.");
            if (u.blocked) return fail("Your account is blocked. Please contact support.");
        }
        pendingOtp.remove(mobile);
        return session(u, "Login successful");
    }

    private Map<String, Object> verifyPin(Map<String, String> p) {
        User u = activeUser(p);
        if (!u.pin.equals(first(p, "pin"))) return fail("Incorrect PIN");
        return session(u, "PIN verified");
    }

    private Map<String, Object> profile(Map<String, String> p) {
        User u = user(p);
        if (u == null) return fail("User not found");
        if (u.blocked) {
            Map<String, Object> m = fail("Your account is blocked. Please contact support.");
            m.put("blocked", true);
            return m;
        }
        return ok("blocked", false, "user_id", u.id, "username", u.username, "full_name", u.name, "name", u.name,
                "mobile", u.mobile, "wallet_balance", u.balance);
    }

    private Map<String, Object> checkUpdate(Map<String, String> p) {
        boolean newer = compareVersions(first(p, "version"), latestVersion) < 0;
        return ok("update_available", newer, "force_update", newer && forceUpdate, "latest_version", latestVersion,
                "download_url", seed.get("download_url"),
                "message", newer ? seed.get("update_message") : "You are on the latest version");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.isEmpty() ? new String[]{"0"} : a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? toInt(x[i], 0) : 0, i < y.length ? toInt(y[i], 0) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ------------------------------------------------------------------ markets, rates, results

    private static String digit(String panna) {
        int s = 0;
        for (char c : panna.toCharArray()) s += c - '0';
        return String.valueOf(s % 10);
    }

    private static boolean samePanna(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        char[] x = a.toCharArray(), y = b.toCharArray();
        java.util.Arrays.sort(x);
        java.util.Arrays.sort(y);
        return java.util.Arrays.equals(x, y);
    }

    private static String pannaKind(String panna) {
        long distinct = panna.chars().distinct().count();
        return distinct == 3 ? "Single Panna" : distinct == 2 ? "Double Panna" : "Triple Panna";
    }

    /** "ppp-d" (open declared) or "ppp-dd-ppp" (both): {openPanna, jodi-or-digit, closePanna-or-null}. */
    private static String[] checkMainResult(String result) {
        String[] r = result.trim().split("-");
        boolean ok = (r.length == 2 || r.length == 3) && r[0].matches("\\d{3}") && r[1].startsWith(digit(r[0]))
                && (r.length == 2 ? r[1].length() == 1
                : r[1].matches("\\d{2}") && r[2].matches("\\d{3}") && r[1].substring(1).equals(digit(r[2])));
        if (!ok) throw new IllegalArgumentException("main result must be like 123-6 or 123-68-990: " + result);
        return new String[]{r[0], r[1], r.length == 3 ? r[2] : null};
    }

    private static String checkJodi(String result) {
        if (!result.trim().matches("\\d{2}")) throw new IllegalArgumentException("gali result must be two digits: " + result);
        return result.trim();
    }

    private static String resultText(Market m) {
        if (m.openPanna == null) return "***-**-***";
        return m.openPanna + "-" + digit(m.openPanna) + (m.closePanna == null ? "" : digit(m.closePanna) + "-" + m.closePanna);
    }

    @SuppressWarnings("unchecked")
    private double rate(String kind, String name) {
        for (Object o : (List<Object>) ((Map<String, Object>) seed.get("rates")).get(kind)) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (((String) r.get("name")).toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                return ((Number) r.get("rate")).doubleValue();
        }
        throw new IllegalStateException("no " + kind + " rate " + name);
    }

    private Map<String, Object> mainGames() {
        int now = now();
        List<Object> data = new ArrayList<>();
        for (Market m : markets) {
            data.add(map("id", m.id, "name", m.name, "open_time", m.open, "close_time", m.close,
                    "open_panna", m.openPanna == null ? "***" : m.openPanna,
                    "open_digit", m.openPanna == null ? "*" : digit(m.openPanna),
                    "close_digit", m.closePanna == null ? "*" : digit(m.closePanna),
                    "close_panna", m.closePanna == null ? "***" : m.closePanna,
                    "result", resultText(m), "is_off_day", false,
                    "open_bid_active", now < minutes(m.open), "close_bid_active", now < minutes(m.close),
                    "is_bid_active", now < minutes(m.close)));
        }
        return ok("whatsapp_number", seed.get("whatsapp_number"), "phone_number", seed.get("phone_number"),
                "animate_text", seed.get("animate_text"), "data", data);
    }

    private Map<String, Object> galiGames() {
        int now = now();
        List<Object> data = new ArrayList<>();
        for (Market g : galis) {
            data.add(map("id", g.id, "name", g.name, "open_time", g.open, "close_time", g.close,
                    "result_digit", g.jodi == null ? "--" : g.jodi, "is_bid_active", now < minutes(g.close)));
        }
        return ok("data", data);
    }

    private Map<String, Object> starlineGames() {
        int now = now();
        List<Object> data = new ArrayList<>();
        for (Slot s : slots) {
            data.add(map("id", s.id, "name", "STARLINE " + s.time, "open_time", s.time, "time", s.time,
                    "result_panna", s.panna == null ? "" : s.panna, "result_digit", s.panna == null ? "" : digit(s.panna),
                    "is_bid_active", s.panna == null && now < minutes(s.time)));
        }
        return ok("data", data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> gameRates() {
        Map<String, Object> rates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("rates")).entrySet()) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) e.getValue()) {
                Map<String, Object> r = (Map<String, Object>) o;
                double rate = ((Number) r.get("rate")).doubleValue();
                String display = "10 KA " + Math.round(rate * 10);
                list.add(map("name", r.get("name"), "rate", rate, "display", display, "display_text", display));
            }
            rates.put(e.getKey(), list);
        }
        return ok("rates", rates);
    }

    private void chartRow(String date, String market, String type, String result) {
        for (Map<String, String> r : chart) {
            if (r.get("date").equals(date) && r.get("market").equals(market)) {
                r.put("result", result);
                return;
            }
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("date", date);
        r.put("market", market);
        r.put("type", type);
        r.put("result", result);
        chart.add(r);
    }

    private Map<String, Object> chartRows(String market) {
        List<Object> data = new ArrayList<>();
        for (int i = chart.size() - 1; i >= 0; i--) {
            if (market.isEmpty() || chart.get(i).get("market").equalsIgnoreCase(market.trim())) data.add(chart.get(i));
        }
        return ok("data", data);
    }

    // ------------------------------------------------------------------ bids

    private static boolean requiresOpen(String type) {
        return type.contains("JODI") || type.contains("BRACKET") || type.contains("SANGAM")
                || type.contains("DIGIT PANEL") || type.contains("ODD EVEN");
    }

    private static Market findMarket(List<Market> list, Map<String, String> p) {
        int id = toInt(first(p, "game_id"), -1);
        for (Market m : list) if (m.id == id) return m;
        for (Market m : list) if (m.name.equalsIgnoreCase(first(p, "game_name"))) return m;
        return null;
    }

    private Slot findSlot(Map<String, String> p) {
        int id = toInt(first(p, "game_id"), -1);
        String time = first(p, "game_name").replaceFirst("(?i)^STARLINE\\s*", "");
        for (Slot s : slots) if (s.id == id) return s;
        for (Slot s : slots) if (s.time.equalsIgnoreCase(time)) return s;
        return null;
    }

    private Map<String, Object> placeBid(String kind, Map<String, String> p) {
        String gameType = first(p, "game_type").toLowerCase(Locale.ROOT);
        if (kind.equals("main") && (gameType.equals("gali") || gameType.equals("starline"))) kind = gameType;
        User u = activeUser(p);
        String type = first(p, "bet_type", "bid_type", "type").toUpperCase(Locale.ROOT);
        String number = !first(p, "bet_number").isEmpty() ? first(p, "bet_number")
                : type.contains("PANNA") ? first(p, "panna", "digit") : first(p, "digit", "panna");
        number = number.toUpperCase(Locale.ROOT);
        String session = first(p, "session").toLowerCase(Locale.ROOT);
        if (session.isEmpty()) session = "open";
        int amount = toInt(first(p, "bet_amount", "points"), -1);
        if (amount <= 0) return fail("Invalid bid amount");
        if (amount < minBet) return fail("Minimum bid amount is " + minBet);
        int now = now();
        String gameName;
        int gameId;
        if (kind.equals("main")) {
            Market m = findMarket(markets, p);
            if (m == null) return fail("Invalid market");
            if (now >= minutes(m.close)) return fail("Market is closed for today");
            if ((session.equals("open") || requiresOpen(type)) && now >= minutes(m.open))
                return fail("Open session is closed. Only CLOSE bids are allowed now");
            if (!number.matches("\\d{1,3}|\\d-\\d{3}|\\d{3}-\\d|\\d{3}-\\d{3}|ODD|EVEN"))
                return fail("Invalid bet number");
            gameName = m.name;
            gameId = m.id;
        } else if (kind.equals("gali")) {
            Market g = findMarket(galis, p);
            if (g == null) return fail("Invalid market");
            if (now >= minutes(g.close)) return fail("Market is closed for today");
            if (!number.matches(type.contains("LEFT") || type.contains("RIGHT") ? "\\d" : "\\d{1,2}"))
                return fail("Invalid bet number");
            gameName = g.name;
            gameId = g.id;
            session = "open";
        } else {
            Slot s = findSlot(p);
            if (s == null) return fail("Invalid starline slot");
            if (s.panna != null || now >= minutes(s.time)) return fail("Betting is closed for this slot");
            if (!number.matches("\\d|\\d{3}")) return fail("Invalid bet number");
            gameName = "STARLINE " + s.time;
            gameId = s.id;
        }
        if (u.balance < amount) return fail("Insufficient balance");
        u.balance -= amount;
        Map<String, String> b = new LinkedHashMap<>();
        b.put("id", String.valueOf(nextId++));
        b.put("mobile", u.mobile);
        b.put("game", kind);
        b.put("game_id", String.valueOf(gameId));
        b.put("game_name", gameName);
        b.put("bet_type", type.isEmpty() ? "N/A" : type);
        b.put("bet_number", number);
        b.put("bet_amount", String.valueOf(amount));
        b.put("session", session);
        b.put("status", "PENDING");
        b.put("win_amount", "0");
        stamp(b);
        bids.add(b);
        return ok("message", "Bid placed successfully", "remaining_balance", u.balance, "wallet_balance", u.balance,
                "data", map("bid_id", Integer.parseInt(b.get("id")), "remaining_balance", u.balance,
                        "wallet_balance", u.balance));
    }

    private Map<String, Object> bidHistory(String kind, Map<String, String> p) {
        if (user(p) == null) return fail("User not found");
        List<Object> data = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Map<String, String> b = bids.get(i);
            if (!b.get("mobile").equals(p.get("mobile").trim()) || !b.get("game").equals(kind)) continue;
            Map<String, Object> r = new LinkedHashMap<>(b);
            String n = b.get("bet_number");
            r.put("display_status", b.get("status"));
            r.put("bid_type", b.get("bet_type"));
            r.put("points", b.get("bet_amount"));
            boolean panna = n.matches("\\d{3}");
            r.put("digit", panna ? "" : n);
            r.put("panna", panna ? n : "");
            data.add(r);
        }
        return ok("data", data);
    }

    /** Sets WIN (payout credited) or LOSS on a pending bid. */
    private void settle(Map<String, String> b, int payout) {
        b.put("status", payout > 0 ? "WIN" : "LOSS");
        b.put("win_amount", String.valueOf(payout));
        if (payout > 0) users.get(b.get("mobile")).balance += payout;
    }

    private int pay(String amount, String kind, String rateName) {
        return (int) Math.floor(Integer.parseInt(amount) * rate(kind, rateName));
    }

    /** Payout of a main bid (0 = lost), or -1 while the result it needs is not declared. */
    private int mainPayout(Map<String, String> b, Market m) {
        String n = b.get("bet_number"), amt = b.get("bet_amount"), op = m.openPanna, cp = m.closePanna;
        if (n.contains("-")) {
            if (cp == null) return -1;
            String[] s = n.split("-");
            if (s[0].length() == 1) return s[0].equals(digit(op)) && samePanna(s[1], cp) ? pay(amt, "main", "Half Sangam") : 0;
            if (s[1].length() == 1) return samePanna(s[0], op) && s[1].equals(digit(cp)) ? pay(amt, "main", "Half Sangam") : 0;
            return samePanna(s[0], op) && samePanna(s[1], cp) ? pay(amt, "main", "Full Sangam") : 0;
        }
        if (n.length() == 2) {
            if (cp == null) return -1;
            return n.equals(digit(op) + digit(cp)) ? pay(amt, "main", "Jodi Digit") : 0;
        }
        String panna = "close".equals(b.get("session")) ? cp : op;
        if (panna == null) return -1;
        if (n.equals("ODD") || n.equals("EVEN"))
            return (Integer.parseInt(digit(panna)) % 2 == 1) == n.equals("ODD") ? pay(amt, "main", "Single Digit") : 0;
        if (n.length() == 1) return n.equals(digit(panna)) ? pay(amt, "main", "Single Digit") : 0;
        return samePanna(n, panna) ? pay(amt, "main", pannaKind(n)) : 0;
    }

    private Market byName(List<Market> list, String name) {
        for (Market m : list) if (m.name.equalsIgnoreCase(name.trim())) return m;
        throw new IllegalArgumentException("no market " + name);
    }

    private List<Map<String, String>> pending(String kind, int gameId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : bids) {
            if (b.get("game").equals(kind) && b.get("game_id").equals(String.valueOf(gameId))
                    && b.get("status").equals("PENDING")) out.add(b);
        }
        return out;
    }

    // ------------------------------------------------------------------ funds

    private boolean withdrawalOpen() {
        int now = now();
        return now >= minutes((String) payment.get("withdrawal_open_time"))
                && now < minutes((String) payment.get("withdrawal_close_time"));
    }

    private Map<String, Object> paymentInfo() {
        Map<String, Object> data = new LinkedHashMap<>(payment);
        data.put("withdrawal_is_open", withdrawalOpen());
        data.put("withdrawal_open_time_display", payment.get("withdrawal_open_time"));
        data.put("withdrawal_close_time_display", payment.get("withdrawal_close_time"));
        return ok("data", data);
    }

    private Map<String, Object> addFund(Map<String, String> p) {
        User u = activeUser(p);
        int amount = toInt(first(p, "amount"), -1);
        int min = ((Number) payment.get("min_deposit")).intValue();
        if (amount < min) return fail("Minimum deposit is " + min);
        String utr = first(p, "utr", "txn_id", "transaction_id");
        if (utr.isEmpty()) return fail("Transaction id (UTR) is required");
        for (Map<String, String> d : deposits)
            if (d.get("transaction_id").equalsIgnoreCase(utr)) return fail("This UTR has already been submitted");
        String type = first(p, "type").isEmpty() ? "manual" : first(p, "type").toLowerCase(Locale.ROOT);
        Map<String, String> d = new LinkedHashMap<>();
        d.put("id", String.valueOf(nextId++));
        d.put("mobile", u.mobile);
        d.put("amount", String.valueOf(amount));
        d.put("transaction_id", utr);
        d.put("type", type);
        d.put("method", type.toUpperCase(Locale.ROOT));
        d.put("status", "PENDING");
        stamp(d);
        d.put("updated_at", "---");
        deposits.add(d);
        return ok("message", "Deposit request submitted", "data", map("id", Integer.parseInt(d.get("id")),
                "transaction_id", utr, "status", "PENDING", "wallet_balance", u.balance));
    }

    private Map<String, Object> userDetails(Map<String, String> p) {
        User u = user(p);
        if (u == null) return fail("User not found");
        Map<String, Object> data = new LinkedHashMap<>(u.bank);
        data.put("mobile", u.mobile);
        data.put("username", u.username);
        data.put("name", u.name);
        return ok("data", data);
    }

    private Map<String, Object> updateBankDetails(Map<String, String> p) {
        User u = activeUser(p);
        String acc = first(p, "account_number"), ifsc = first(p, "ifsc_code").toUpperCase(Locale.ROOT);
        String upi = first(p, "upi_id"), upiNo = first(p, "upi_number");
        if ((acc.isEmpty() || ifsc.isEmpty()) && upi.isEmpty() && upiNo.isEmpty())
            return fail("Enter account number and IFSC code, or UPI details");
        u.bank.put("account_number", acc);
        u.bank.put("ifsc_code", ifsc);
        u.bank.put("upi_id", upi);
        u.bank.put("upi_number", upiNo);
        return ok("message", "Bank details updated", "data", new LinkedHashMap<>(u.bank));
    }

    private Map<String, Object> withdraw(Map<String, String> p) {
        User u = activeUser(p);
        if (!withdrawalOpen())
            return fail("Withdrawals are closed now. Timing: " + payment.get("withdrawal_open_time")
                    + " - " + payment.get("withdrawal_close_time"));
        int amount = toInt(first(p, "amount"), -1);
        int min = ((Number) payment.get("min_withdrawal")).intValue();
        int max = ((Number) payment.get("max_withdrawal")).intValue();
        if (amount < min) return fail("Minimum withdrawal is " + min);
        if (amount > max) return fail("Maximum withdrawal is " + max);
        if (amount > u.balance) return fail("Insufficient balance");
        String method = first(p, "payment_method").isEmpty() ? "upi" : first(p, "payment_method").toLowerCase(Locale.ROOT);
        String detail = method.equals("bank") ? first(p, "account_number") : first(p, "upi_id", "upi_number");
        u.balance -= amount;
        Map<String, String> w = new LinkedHashMap<>();
        w.put("id", String.valueOf(nextId++));
        w.put("mobile", u.mobile);
        w.put("amount", String.valueOf(amount));
        w.put("payment_method", method.toUpperCase(Locale.ROOT));
        w.put("detail", detail);
        w.put("ifsc_code", method.equals("bank") ? first(p, "ifsc_code") : "");
        w.put("status", "PENDING");
        w.put("remark", "---");
        stamp(w);
        withdrawals.add(w);
        return ok("message", "Withdrawal request submitted", "remaining_balance", u.balance,
                "data", map("id", Integer.parseInt(w.get("id")), "wallet_balance", u.balance, "remaining_balance", u.balance));
    }

    private Map<String, Object> history(List<Map<String, String>> records, Map<String, String> p) {
        if (user(p) == null) return fail("User not found");
        List<Object> data = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Map<String, String> r = records.get(i);
            if (!r.get("mobile").equals(p.get("mobile").trim())) continue;
            Map<String, Object> row = new LinkedHashMap<>(r);
            row.put("display_status", r.get("status"));
            data.add(row);
        }
        return ok("data", data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> addTransaction(Map<String, String> p) {
        User u = activeUser(p);
        String type = first(p, "type").isEmpty() ? "guess_fee" : first(p, "type");
        Object fee = ((Map<String, Object>) seed.get("guess_fees")).get(first(p, "game_type"));
        int amount = type.equals("guess_fee") && fee != null ? ((Number) fee).intValue() : toInt(first(p, "amount"), -1);
        if (amount <= 0) return fail("Invalid amount");
        if (amount > u.balance) return fail("Insufficient balance");
        u.balance -= amount;
        Map<String, String> t = new LinkedHashMap<>();
        t.put("txn_id", String.valueOf(nextId++));
        t.put("mobile", u.mobile);
        t.put("type", type);
        t.put("amount", String.valueOf(amount));
        for (String k : new String[]{"market", "game_type", "session", "result", "description"}) t.put(k, first(p, k));
        stamp(t);
        transactions.add(t);
        return ok("message", "Rs " + amount + " deducted", "data", map("txn_id", Integer.parseInt(t.get("txn_id")),
                "wallet_balance", u.balance, "remaining_balance", u.balance));
    }

    private Map<String, Object> updateGuessResult(Map<String, String> p) {
        for (Map<String, String> t : transactions) {
            if (t.get("txn_id").equals(first(p, "txn_id"))) {
                t.put("result", first(p, "result"));
                t.put("result_saved", "true");
                return ok("message", "Result saved");
            }
        }
        return fail("Transaction not found");
    }

    // ------------------------------------------------------------------ admin panel / SMS gateway

    /** The OTP last sent by SMS to this mobile (null if none). */
    public synchronized String lastOtp(String mobile) {
        List<String> l = smsOutbox.get(mobile);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Admin creates an account (name defaults to username when null or empty). */
    public synchronized void createUser(String mobile, String username, String name, String pin, int balance) {
        if (users.containsKey(mobile)) throw new IllegalArgumentException("mobile taken: " + mobile);
        newUser(mobile, username, name == null || name.isEmpty() ? username : name, pin, balance);
    }

    public synchronized boolean hasUser(String mobile) { return users.containsKey(mobile); }

    public synchronized String tokenOf(String mobile) { return existing(mobile).token; }

    public synchronized int userIdOf(String mobile) { return existing(mobile).id; }

    public synchronized int balance(String mobile) { return existing(mobile).balance; }

    public synchronized void setBalance(String mobile, int balance) { existing(mobile).balance = balance; }

    public synchronized void blockUser(String mobile) { existing(mobile).blocked = true; }

    public synchronized void setLatestVersion(String version, boolean force) {
        latestVersion = version;
        forceUpdate = force;
    }

    /** Main market result "123-6" (open only) or "123-68-990"; settles the bids it decides. */
    public synchronized void declareResult(String market, String result) {
        Market m = byName(markets, market);
        String[] r = checkMainResult(result);
        m.openPanna = r[0];
        m.closePanna = r[2];
        chartRow(date("dd-MM-yyyy", 0), m.name, "main", resultText(m));
        for (Map<String, String> b : pending("main", m.id)) {
            int payout = mainPayout(b, m);
            if (payout >= 0) settle(b, payout);
        }
    }

    /** Gali result: two digits, e.g. "47" (left digit 4, right digit 7). */
    public synchronized void declareGaliResult(String market, String result) {
        Market g = byName(galis, market);
        g.jodi = checkJodi(result);
        chartRow(date("dd-MM-yyyy", 0), g.name, "gali", g.jodi);
        for (Map<String, String> b : pending("gali", g.id)) {
            String n = b.get("bet_number"), type = b.get("bet_type");
            boolean win = type.contains("RIGHT") ? n.equals(g.jodi.substring(1))
                    : n.length() == 1 ? n.equals(g.jodi.substring(0, 1)) : n.equals(g.jodi);
            settle(b, win ? pay(b.get("bet_amount"), "gali", n.length() == 1 ? "Single Digit" : "Jodi Digit") : 0);
        }
    }

    /** Starline result for a slot (time "10:00 AM" or id "1"): a panna "123" or "123-6". */
    public synchronized void declareStarlineResult(String slot, String result) {
        Slot s = null;
        for (Slot x : slots) if (x.time.equalsIgnoreCase(slot.trim()) || String.valueOf(x.id).equals(slot.trim())) s = x;
        if (s == null) throw new IllegalArgumentException("no starline slot " + slot);
        String panna = result.trim().split("-")[0];
        if (!panna.matches("\\d{3}")) throw new IllegalArgumentException("starline result must be like 123-6: " + result);
        s.panna = panna;
        chartRow(date("dd-MM-yyyy", 0), "STARLINE " + s.time, "starline", panna + "-" + digit(panna));
        for (Map<String, String> b : pending("starline", s.id)) {
            String n = b.get("bet_number");
            boolean win = n.length() == 1 ? n.equals(digit(panna)) : samePanna(n, panna);
            settle(b, win ? pay(b.get("bet_amount"), "starline", n.length() == 1 ? "Single Digit" : pannaKind(n)) : 0);
        }
    }

    /** Admin decides a deposit by its transaction id: "SUCCESS" credits the wallet, "REJECTED" does not. */
    public synchronized void setDepositStatus(String transactionId, String status) {
        for (Map<String, String> d : deposits) {
            if (d.get("transaction_id").equals(transactionId) && d.get("status").equals("PENDING")) {
                d.put("status", status.toUpperCase(Locale.ROOT));
                d.put("updated_at", date("dd-MM-yyyy hh:mm a", 0));
                if (d.get("status").equals("SUCCESS")) users.get(d.get("mobile")).balance += Integer.parseInt(d.get("amount"));
                return;
            }
        }
        throw new IllegalArgumentException("no pending deposit " + transactionId);
    }

    /** Admin decides a withdrawal by its id: "SUCCESS" keeps the money out, "REJECTED" refunds it. */
    public synchronized void setWithdrawalStatus(String id, String status) {
        for (Map<String, String> w : withdrawals) {
            if (w.get("id").equals(id) && w.get("status").equals("PENDING")) {
                w.put("status", status.toUpperCase(Locale.ROOT));
                w.put("remark", date("dd-MM-yyyy hh:mm a", 0));
                if (w.get("status").equals("REJECTED")) users.get(w.get("mobile")).balance += Integer.parseInt(w.get("amount"));
                return;
            }
        }
        throw new IllegalArgumentException("no pending withdrawal " + id);
    }

    /** Every request line logged so far. */
    public List<String> accessLog() {
        synchronized (accessLog) {
            return new ArrayList<>(accessLog);
        }
    }

    /** Bids of the user, oldest first: id, game (main/gali/starline), game_id, game_name, bet_type, bet_number, bet_amount, session, status, win_amount, full_date. */
    public synchronized List<Map<String, String>> bids(String mobile) { return of(bids, mobile); }

    /** Deposits: id, amount, transaction_id, type (manual/auto), method, status, full_date. */
    public synchronized List<Map<String, String>> deposits(String mobile) { return of(deposits, mobile); }

    /** Withdrawals: id, amount, payment_method (UPI/BANK), detail, ifsc_code, status, remark, full_date. */
    public synchronized List<Map<String, String>> withdrawals(String mobile) { return of(withdrawals, mobile); }

    /** add_transaction records: txn_id, type, amount, market, game_type, session, result, description. */
    public synchronized List<Map<String, String>> transactions(String mobile) { return of(transactions, mobile); }

    /** Guess transactions whose result update_guess_result saved. */
    public synchronized List<Map<String, String>> guessResults(String mobile) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> t : of(transactions, mobile)) if ("true".equals(t.get("result_saved"))) out.add(t);
        return out;
    }

    /** account_number, ifsc_code, upi_id, upi_number ("" when unset). */
    public synchronized Map<String, String> bankDetails(String mobile) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(existing(mobile).bank));
    }

    private User existing(String mobile) {
        User u = users.get(mobile);
        if (u == null) throw new IllegalArgumentException("no user " + mobile);
        return u;
    }

    private static List<Map<String, String>> of(List<Map<String, String>> records, String mobile) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records) if (r.get("mobile").equals(mobile)) out.add(new LinkedHashMap<>(r));
        return out;
    }
}
