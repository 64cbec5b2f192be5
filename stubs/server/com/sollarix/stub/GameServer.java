// Stand-in for the game's server (the real one is not rebuilt here), for the tests and the example: it keeps its state
// in memory and answers from what it is sent.
package com.sollarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class GameServer {

    // PKCS#8 private key of the pair whose public half is RsaUtil.PUBLIC_KEY (1024 bits).
    private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAILROq67FfeJ3+wtN3kjT+RfRXgJQmoCvYVtvYwfbzy6qNZr"
            + "gKhxrlmdxWQajdxoOJw8kER4RHcJacRQDb9BjO80COAqeXV2s7LSz8hNOJ51J79lzmE/VDOcQnkr+tdmerN87FJLwQYuO9kl"
            + "RGOTE6HFnQ13ntptPss1KsXT6XQpAgMBAAECgYARuB93vXWbQvyms/U4nlTa/SCewrpRO6/KG/Q5v6REmI/4AzW5GzTfhKRR"
            + "C9u9SAyq9PUhoRy89vRxl9pU1p8tMcdxPYn2bh1pTitMqXjuDoFNxQbfAA+wtUlI0QZJHqy5Mmo+9EEGWoTAT9o5c5Qunko2"
            + "1ofGbJroPM6Blm3ZtQJBAL1TTXgQ18r70yRMSMIitAtTCh27ylzn1zDAExSQy3JjOL/wm6SZUlEbaxhg2/08taCXO1kIrOJm"
            + "FENWYK1joQsCQQCw4xvLx97fX2nqxNKMG1JzTvJo5rmjC4caCmYGXiHX1Z2oYTbw+4Ee/a8t5Ltp9TJ/Q3HzQN/tQ1XaelIl"
            + "0WgbAkA29EolUsZAfi5AeAAakdYu/1CNZugLZaRZ2zbunkTflBtx41ZaRcLWFh5U+jCA5jFWRu+MHW+JW9X/4b+4NJYXAkBr"
            + "5k1pVAV+ymwImoE4l94GmozCMqPgckK6PseXcMpCJ3shYBOski5kYij+3Lz52GkyOkkDMnql92IigGUlzoQrAkB2inZ9WzD0"
            + "o7Ppbm0toFXjkGzDBYV3lW7pCz1kRWSrbc4N2p/Ga6ZW3Ul6mH4unSaLMjzzKZYwhaAn3hPAMS7C";

    private static final String JSON = "application/json; charset=utf-8";
    /** GET url() + DOWNLOAD_PATH serves the bytes given to setDownload. */
    public static final String DOWNLOAD_PATH = "/download/game.apk";

    private final String packageName;
    private HttpServer server;
    private JSONObject initConfig;
    private int initFailureCode;
    private String initFailureMsg;
    private int nextUid = 10001;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tourists = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> ftokens = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<String> paidOrders = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> violations = new ArrayList<>();
    private String popupUrl = "";
    /** The cashier page's path; null when the server has none and orders carry no page. */
    private String orderPage = "/page/order";
    private int available;
    private int awardNum;
    private byte[] download = new byte[0];

    private static class User {
        String uid, account, password, nickName, tel;
        int age;

        User(String uid, String account, String password, String nickName, String tel, int age) {
            this.uid = uid;
            this.account = account;
            this.password = password;
            this.nickName = nickName;
            this.tel = tel;
            this.age = age;
        }
    }

    private GameServer(String packageName) {
        this.packageName = packageName;
        users.add(new User(String.valueOf(nextUid++), "adult", "123456", "Adult", "13800138000", 30));
        users.add(new User(String.valueOf(nextUid++), "kid", "123456", "Kid", "", 12));
    }

    public static GameServer start(String packageName) throws IOException {
        GameServer gameServer = new GameServer(packageName);
        gameServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gameServer.server.createContext("/", gameServer::handle);
        String url = gameServer.url();
        gameServer.initConfig = json("customerQQ", "800012345", "customerURL", url + "/page/customer",
                "customerTEL", "400-800-1234", "wxOfficeNo", "sollarix", "wxAppId", "wx5f0c2a1b3d4e6f70",
                "areaCode", new JSONArray(Arrays.asList("+86", "+852", "+853", "+886")), "activeTime", 0,
                "tourist", 0, "touristAutoLogin", 0, "touristProtocol", 0, "popupUrl", "",
                "protocolUrl", url + "/page/protocol");
        gameServer.server.start();
        return gameServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live init config: changes show in the next "/fsdk/init" answer. */
    public JSONObject initConfig() {
        return initConfig;
    }

    /** A code other than 0 makes "/fsdk/init" answer that code and msg; 0 answers the config again. */
    public synchronized void setInitFailure(int code, String msg) {
        initFailureCode = code;
        initFailureMsg = msg;
    }

    public synchronized void markPaid(String orderNo) {
        paidOrders.add(orderNo);
    }

    /** Created orders: orderNo to the create request's params, oldest first. */
    public synchronized Map<String, JSONObject> orders() {
        return new LinkedHashMap<>(orders);
    }

    public synchronized void setOrderPage(String orderPage) {
        this.orderPage = orderPage;
    }

    public synchronized void setPopupUrl(String popupUrl) {
        this.popupUrl = popupUrl;
    }

    public synchronized void setAvailable(int available) {
        this.available = available;
    }

    public synchronized void setAwardNum(int awardNum) {
        this.awardNum = awardNum;
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<JSONObject> violations() {
        return new ArrayList<>(violations);
    }

    public synchronized void setDownload(byte[] bytes) {
        download = bytes;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                if (DOWNLOAD_PATH.equals(path)) {
                    serveDownload(exchange);
                } else {
                    String page = "<html><head><title>" + path + "</title></head><body><p>" + path + "</p></body></html>";
                    send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject params = new JSONObject(decrypt(body.getString("content")));
            if ("/report/c/r".equals(path)) {
                send(exchange, 200, JSON, report(body, params).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = answer(path, params);
            if (answer == null) {
                send(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String content = json("content", encrypt(answer.toString())).toString();
            send(exchange, 200, JSON, content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, JSONObject params) {
        switch (path) {
            case "/fsdk/init":
                return initFailureCode != 0 ? result(initFailureCode, initFailureMsg, null) : result(0, "ok", initConfig);
            case "/fuser/login/account":
                for (User user : users) {
                    if (user.account.equals(params.optString("account")) && user.password.equals(params.optString("password"))) {
                        return login(user);
                    }
                }
                return result(1, "wrong account or password", null);
            case "/fuser/login/tourist": {
                String idfa = params.optString("idfa");
                if (!tourists.containsKey(idfa)) {
                    String uid = String.valueOf(nextUid++);
                    tourists.put(idfa, new User(uid, "tourist" + uid, "", "Tourist" + uid, "", 18));
                }
                return login(tourists.get(idfa));
            }
            case "/fuser/login/token": {
                String token = params.optString("token");
                User user = tokens.get(token);
                return user == null ? result(2, "login expired, please log in again", null) : result(0, "ok", userJson(user, token));
            }
            case "/fuser/login/verify": {
                User user = tokens.get(params.optString("token"));
                if (user == null || !user.uid.equals(params.optString("uid"))) {
                    return result(2, "login verify failed", null);
                }
                String ftoken = newId();
                ftokens.put(ftoken, user);
                return result(0, "ok", json("ftoken", ftoken));
            }
            case "/forder/sdk/create":
                return createOrder(params);
            case "/forder/sdk/query": {
                String orderNo = params.optString("orderNo");
                return paidOrders.contains(orderNo) ? result(0, "ok", json("orderNo", orderNo)) : result(1, "unpaid", null);
            }
            case "/fuser/popup/info":
                return result(0, "ok", json("popupUrl", popupUrl));
            case "/fuser/red/state":
                return result(0, "ok", json("participation", 1));
            case "/fuser/red/available":
                return result(0, "ok", json("available", available));
            case "/fuser/award/query":
                return result(0, "ok", json("awardNum", awardNum));
            case "/fuser/role/violation/report":
                violations.add(params);
                return result(0, "ok", null);
            default:
                return null;
        }
    }

    private JSONObject login(User user) {
        String token = newId();
        tokens.put(token, user);
        return result(0, "ok", userJson(user, token));
    }

    private JSONObject userJson(User user, String token) {
        return json("uid", user.uid, "token", token, "nickName", user.nickName, "tel", user.tel, "age", user.age,
                "accountUrl", url() + "/page/account?uid=" + user.uid);
    }

    private JSONObject createOrder(JSONObject params) {
        User user = ftokens.get(params.optString("ftoken"));
        if (user == null) {
            String msg = "login expired, please log in again";
            return result(3, msg, json("popupMsg", initConfig.optString("popupMsg", msg),
                    "customerURL", initConfig.optString("customerURL")));
        }
        if (user.age < 8) {
            return result(1, "players under 8 cannot pay", null);
        }
        if (user.age < 18 && params.optInt("amount") > 5000) {
            return result(2, "anti-addiction: players under 18 cannot pay more than 50 yuan at a time", null);
        }
        String orderNo = newId();
        orders.put(orderNo, params);
        return result(0, "ok", json("orderNo", orderNo, "orderUrl", orderPage == null ? "" : url() + orderPage + "?orderNo=" + orderNo));
    }

    private JSONObject report(JSONObject body, JSONObject params) {
        // SDK id 1002 signs its reports: "sec" = MD5 hex of the content followed by the package name.
        if (params.optInt("sdkTypeId") == 1002 && !md5(body.optString("content") + packageName).equals(body.optString("sec"))) {
            return result(5, "sign error", null);
        }
        reports.add(params);
        return result(0, "ok", json("adtType", params.optInt("type") > 2 ? 1 : 0));
    }

    private void serveDownload(HttpExchange exchange) throws IOException {
        byte[] bytes = download;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/vnd.android.package-archive", bytes);
            return;
        }
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        send(exchange, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(bytes, from, bytes.length));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JSONObject result(int code, String msg, JSONObject data) {
        return json("code", code, "msg", msg, "data", data);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            try {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return json;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The server's side of RsaUtil: the same blocks (117 plain / 128 cipher bytes), with the private key.
    private static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), 117));
    }

    private static String decrypt(String text) throws Exception {
        return new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text), 128), StandardCharsets.UTF_8);
    }

    private static byte[] rsa(int mode, byte[] data, int blockSize) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

}
