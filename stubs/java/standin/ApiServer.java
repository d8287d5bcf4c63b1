// Stand-in for the app's API server: a small HTTP server on 127.0.0.1 that keeps accounts,
// sessions and store purchase records in memory and reads its data files from a directory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final long THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static class Account {
        String email;
        String password;
        String userId;
        String inviteCode;
        String planType = "0";
        String expireDate = "0";
        String data = "1024 MB";
        String subscriptionId = "null";
        Set<String> usedInvites = new HashSet<>();
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<String> reminders = new ArrayList<>();

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/download/", this::handleDownload);
        server.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port, see port()). */
    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer apiServer = new ApiServer(port, dataDir);
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stands in for the store's purchase records; only tests call it. */
    public synchronized void registerPurchase(String sku, String purchaseToken) {
        purchases.add(sku + "\n" + purchaseToken);
    }

    /** The feedback texts received so far. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The emails a password reminder was sent to so far. */
    public synchronized List<String> reminders() {
        return new ArrayList<>(reminders);
    }

    // ---- HTTP plumbing ----

    private void handleApi(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            answer = answer(name, new JSONObject(body));
        } catch (JSONException e) {
            answer = failure("400", "Bad request");
        } catch (IOException e) {
            answer = failure("500", "Server error: " + e.getMessage());
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(dataDir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject success(Object info) throws JSONException {
        return new JSONObject().put("status", "200").put("info", info);
    }

    private static JSONObject failure(String status, String msg) {
        try {
            return new JSONObject().put("status", status).put("info", new JSONObject().put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject msg(String msg) throws JSONException {
        return new JSONObject().put("msg", msg);
    }

    // ---- endpoints ----

    private synchronized JSONObject answer(String name, JSONObject request) throws JSONException, IOException {
        switch (name) {
            case "servers":
                return success(new JSONArray(readData("servers.json")));
            case "signup":
                return signup(request.optString("email"), request.optString("password"));
            case "signin":
                return signin(request.optString("email"), request.optString("password"));
            case "forgot":
                return forgot(request.optString("email"));
            case "change_password":
                return changePassword(request.optString("token"), request.optString("old_pwd"),
                        request.optString("new_pwd"));
            case "logout":
                sessions.remove(request.optString("token"));
                return success(msg("Logged out"));
            case "account":
                return account(request.optString("token"));
            case "plans":
                return plans(request.optString("token"));
            case "plan_prices":
                return planPrices();
            case "app_state":
                return appState(request.optString("version"));
            case "verify_purchase":
                return verifyPurchase(request.optString("token"), request.optString("sku"),
                        request.optString("purchaseToken"));
            case "feedback":
                return feedback(request.optString("content"));
            case "invite_code":
                return inviteCode(request.optString("token"));
            case "submit_invite":
                return submitInvite(request.optString("token"), request.optString("code"));
            default:
                return failure("404", "Unknown API call: " + name);
        }
    }

    private JSONObject signup(String email, String password) throws JSONException {
        if (email.isEmpty() || password.isEmpty()) {
            return failure("400", "Email and password must not be empty");
        }
        if (accountsByEmail.containsKey(email)) {
            return failure("409", "This email is already registered");
        }
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.userId = UUID.randomUUID().toString();
        account.inviteCode = newInviteCode();
        accountsByEmail.put(email, account);
        return success(msg("Account created"));
    }

    private JSONObject signin(String email, String password) throws JSONException {
        Account account = accountsByEmail.get(email);
        if (account == null || !account.password.equals(password)) {
            return failure("401", "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return success(new JSONObject().put("userId", account.userId).put("token", token).put("email", email));
    }

    private JSONObject forgot(String email) throws JSONException {
        if (!accountsByEmail.containsKey(email)) {
            return failure("404", "No account with this email");
        }
        reminders.add(email);
        return success(msg("A reminder was sent to " + email));
    }

    private JSONObject changePassword(String token, String oldPassword, String newPassword) throws JSONException {
        Account account = sessions.get(token);
        if (account == null) {
            return unknownToken();
        }
        if (!account.password.equals(oldPassword)) {
            return failure("403", "Wrong password");
        }
        account.password = newPassword;
        return success(msg("Password changed"));
    }

    private JSONObject account(String token) throws JSONException {
        Account account = sessions.get(token);
        if (account == null) {
            return unknownToken();
        }
        return success(new JSONObject()
                .put("email", account.email)
                .put("planType", account.planType)
                .put("expireDate", account.expireDate)
                .put("data", account.data)
                .put("subscriptionId", account.subscriptionId));
    }

    private JSONObject plans(String token) throws JSONException, IOException {
        Account account = sessions.get(token);
        String subscriptionId = account == null ? "null" : account.subscriptionId;
        return success(new JSONObject()
                .put("subscriptionId", subscriptionId)
                .put("plans", new JSONArray(readData("plans.json"))));
    }

    private JSONObject planPrices() throws JSONException, IOException {
        JSONArray plans = new JSONArray(readData("plans.json"));
        JSONObject prices = new JSONObject();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            prices.put(plan.getString("Name"), plan.getString("Total Price"));
        }
        return success(new JSONObject().put("plan", prices));
    }

    private JSONObject appState(String version) throws JSONException, IOException {
        JSONObject app = new JSONObject(readData("app.json"));
        String newestVersion = app.getString("newestVersion");
        String updateFile = app.getString("updateFile");
        byte[] update = Files.readAllBytes(new File(dataDir, updateFile).toPath());
        return success(new JSONObject()
                .put("newVersion", newestVersion)
                .put("updateUrl", "http://127.0.0.1:" + port() + "/download/" + updateFile)
                .put("checksum", sha256Hex(update))
                .put("activeFlag", app.getString("active"))
                .put("promptFlag", isNewer(newestVersion, version) ? "0" : "1"));
    }

    private JSONObject verifyPurchase(String token, String sku, String purchaseToken) throws JSONException {
        if (!purchases.contains(sku + "\n" + purchaseToken)) {
            return failure("400", "Invalid purchase");
        }
        Account account = sessions.get(token);
        if (account != null) {
            account.planType = "1";
            account.expireDate = String.valueOf(System.currentTimeMillis() + THIRTY_DAYS_MS);
            account.subscriptionId = sku;
        }
        return success(msg("Purchase verified"));
    }

    private JSONObject feedback(String content) throws JSONException {
        if (content.isEmpty()) {
            return failure("400", "Feedback must not be empty");
        }
        feedback.add(content);
        return success(msg("Thank you for your feedback"));
    }

    private JSONObject inviteCode(String token) throws JSONException {
        Account account = sessions.get(token);
        if (account == null) {
            return unknownToken();
        }
        return success(new JSONObject().put("code", account.inviteCode));
    }

    private JSONObject submitInvite(String token, String code) throws JSONException {
        Account account = sessions.get(token);
        if (account == null) {
            return unknownToken();
        }
        if (code.isEmpty()) {
            // Refused without a message: the app shows its own default hint.
            return new JSONObject().put("status", "400").put("info", new JSONObject());
        }
        Account inviter = null;
        for (Account candidate : accountsByEmail.values()) {
            if (candidate.inviteCode.equals(code)) {
                inviter = candidate;
            }
        }
        if (inviter == null || inviter == account || account.usedInvites.contains(code)) {
            return failure("400", "Invalid invite code");
        }
        account.usedInvites.add(code);
        return success(msg("Invite accepted"));
    }

    // ---- helpers ----

    private static JSONObject unknownToken() {
        return failure("401", "Please sign in again");
    }

    private String readData(String fileName) throws IOException {
        return Files.readString(new File(dataDir, fileName).toPath());
    }

    private String newInviteCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            boolean taken = false;
            for (Account account : accountsByEmail.values()) {
                taken |= account.inviteCode.equals(code.toString());
            }
            if (!taken) {
                return code.toString();
            }
        }
    }

    /** True when version a is newer than b, comparing dot-separated numbers. */
    private static boolean isNewer(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return l > r;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
