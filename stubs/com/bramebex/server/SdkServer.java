// A stand-in for the SDK's account and payment server, for the example and tests.
// Not the real service: a small in-memory server (JDK HttpServer on 127.0.0.1) that speaks the
// SDK's RSA protocol (see net/HttpUtil) and does the real work of each path the SDK calls:
// accounts, quick names, SMS codes (printed, readable by tests), phone bind/unbind, real-name
// records, coin balances, orders (unpaid until payOrder), roles, notices, messages, config,
// plus the U8 server's /user/upserveruser. State lives in memory while it runs.
package com.bramebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import javax.crypto.Cipher;

public class SdkServer {

    /** Public half of the SDK client's key pair (Rsa.pridecode holds the private half). */
    private static final String CLIENT_PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCJfesqhH6JzwASsM2xgurTkil1MJwTB+Ibo2vPlAnj8wV56WZa/seySAHnSzHZiaoblgMOPBufa19I9kiuXpQsAYimh9/S6mz7jDO5m4PSE0eE2CE6H4TkgGgnGUiF3aVPvOwvbj3uBb94ZSr20M/KZgrJV2JcG3Q8p1K5Gfp37QIDAQAB";
    private static final String ORDER_INFO = "order/info";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private final HttpServer http;
    private final KeyPair keys;
    private final PublicKey clientKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Map<String, String>, Reply>> routes = new HashMap<>();

    // ---- state (guarded by this) ----
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // uid -> account
    private final Set<String> quickNames = new HashSet<>();        // reserved, no password yet
    private final Map<String, Code> codes = new HashMap<>();         // phone -> last code sent
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final List<Map<String, String>> u8Roles = new ArrayList<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private String payFlags = "1,1,0";
    private final List<Map<String, Object>> notices = new ArrayList<>();
    private final Map<Integer, Map<String, String>> messages = new LinkedHashMap<>();
    private int nextUcid = 10001, nextNotice = 1, nextMessage = 1, orderSeq = 0;

    private static final class Code {
        final String code; final long expires; boolean used;
        Code(String code, long expires) { this.code = code; this.expires = expires; }
    }

    /** One answer: status (returnCode for order/info), the text shown to the player, the payload string. */
    private static final class Reply {
        final int code; final String message; final String msg;
        Reply(int code, String message, String msg) { this.code = code; this.message = message; this.msg = msg; }
    }

    private SdkServer(int port) throws IOException {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            keys = gen.generateKeyPair();
            clientKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(CLIENT_PUBLIC_KEY)));
        } catch (Exception e) {
            throw new IOException("RSA unavailable", e);
        }
        config.put("is_verified", "false");
        config.put("service_phone", "4001234567");
        config.put("service_qq", "800800800");
        config.put("service_qq_group", "123456789");
        config.put("is_gift", "false");
        config.put("is_service", "true");

        routes.put("setting/config.html", p -> ok("获取成功", obj(configFields())));
        routes.put("setting/configpay.html", p -> ok("获取成功", payFlags));
        routes.put("user/quickregistration.html", this::quickRegistration);
        routes.put("user/rapidlogin.html", this::rapidLogin);
        routes.put("user/login.html", this::login);
        routes.put("user/code.html", this::sendCode);
        routes.put("user/phonereg.html", this::phoneRegister);
        routes.put("user/resetpassword.html", this::resetPassword);
        routes.put("user/authphone.html", this::bindPhone);
        routes.put("user/removephone.html", this::unbindPhone);
        routes.put("bind/exist.html", this::realNameExists);
        routes.put("bind/validateidcard.html", this::validateIdCard);
        routes.put("user/payvc.html", this::balance);
        routes.put("fcoin/getorder.html", p -> createOrder(p, "recharge"));
        routes.put("fcoin/fcoinpay.html", p -> createOrder(p, "game"));
        routes.put("fcoin/pay.html", this::payWithCoins);
        routes.put("Wxpay/createorder.html", this::wechatCreate);
        routes.put("wxpay/getorder.html", this::wechatQuery);
        routes.put("alipay/createorder.html", this::alipayCreate);
        routes.put(ORDER_INFO, this::orderInfo);
        routes.put("user/role.html", this::role);
        routes.put("user/announcement.html", this::announcements);
        routes.put("api/message/readmessage", this::readMessage);
        routes.put("api/message/delmessage", this::deleteMessage);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SdkServer start() throws IOException {
        return new SdkServer(0);
    }

    public String baseUrl() { return u8Url() + "/"; }

    public String u8Url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public String publicKey() { return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); }

    public void useAsSdkServer() {
        System.setProperty("bramebex.base_url", baseUrl());
        System.setProperty("bramebex.server_key", publicKey());
    }

    public void stop() { http.stop(0); }

    /** Runs on its own until killed; an optional argument fixes the port (default: a free one). */
    public static void main(String[] args) {
        try {
            SdkServer s = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
            System.out.println("base_url=" + s.baseUrl());
            System.out.println("server_key=" + s.publicKey());
            System.out.println("-Dbramebex.base_url=" + s.baseUrl() + " -Dbramebex.server_key=" + s.publicKey());
            System.out.flush();
            new CountDownLatch(1).await();
        } catch (IOException e) {
            System.err.println("cannot start: " + e);
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ test surface

    public synchronized String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code;
    }

    public synchronized void payOrder(String orderId) {
        Map<String, String> o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if ("paid".equals(o.get("status"))) return;
        Map<String, String> a = accountByUcid(o.get("ucid"));
        if (a != null) {
            BigDecimal coins = money(a.get("fmoney"));
            if ("recharge".equals(o.get("kind"))) {
                coins = coins.add(money(o.get("fee")));
            } else {
                BigDecimal usef = money(o.get("usef"));
                if (usef.compareTo(coins) > 0) throw new IllegalStateException("余额不足: order " + orderId);
                coins = coins.subtract(usef);
            }
            a.put("fmoney", coins.toPlainString());
        }
        o.put("status", "paid");
    }

    public synchronized Map<String, String> account(String uid) {
        Map<String, String> a = accounts.get(uid);
        return a == null ? null : new LinkedHashMap<>(a);
    }

    public synchronized void setBalance(String uid, String fmoney) {
        Map<String, String> a = accounts.get(uid);
        if (a == null) throw new IllegalArgumentException("no account " + uid);
        a.put("fmoney", money(fmoney).toPlainString());
    }

    public synchronized Map<String, String> order(String orderId) {
        Map<String, String> o = orders.get(orderId);
        return o == null ? null : new LinkedHashMap<>(o);
    }

    public synchronized List<Map<String, String>> roles() { return copies(roles); }

    public synchronized List<Map<String, String>> u8Roles() { return copies(u8Roles); }

    public synchronized void setConfig(String key, String value) { config.put(key, value); }

    public synchronized void setPayFlags(String flags) { payFlags = flags; }

    public synchronized int addNotice(String html, int alwaysShow, int closeApp) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", nextNotice);
        n.put("announcement", html);
        n.put("alwaysShow", alwaysShow);
        n.put("closeApp", closeApp);
        notices.add(n);
        return nextNotice++;
    }

    public synchronized void clearNotices() { notices.clear(); }

    public synchronized int addMessage(String ucid, String title, String content) {
        int id = nextMessage++;
        messages.put(id, fields("id", String.valueOf(id), "ucid", ucid == null ? "" : ucid,
                "title", title == null ? "" : title, "content", content == null ? "" : content, "is_read", "0"));
        return id;
    }

    public synchronized Map<String, String> message(int id) {
        Map<String, String> m = messages.get(id);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("user/upserveruser")) {               // the U8 server
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                synchronized (this) { u8Roles.add(p); }
                send(ex, 200, "application/json", "{\"state\":1}");
                return;
            }
            if (path.equals("wxpay/h5")) {
                String sn = form(ex.getRequestURI().getRawQuery()).getOrDefault("sn", "");
                Map<String, String> o = order(sn);
                String text = o == null ? "订单不存在" : "paid".equals(o.get("status")) ? "订单已支付"
                        : "订单等待支付：" + html(o.get("subject")) + "，金额 " + html(o.get("fee")) + " 元";
                send(ex, o == null ? 404 : 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>微信支付（模拟）</title></head><body><h3>微信支付（模拟）</h3><p>订单号 "
                        + html(sn) + "</p><p>" + text + "</p></body></html>");
                return;
            }
            Function<Map<String, String>, Reply> route = routes.get(path);
            if (route == null) {
                send(ex, 404, "text/plain", "404 not found: /" + path);
                return;
            }
            Map<String, String> params;
            Reply reply;
            try {
                params = post ? decodeRequest(new String(body, StandardCharsets.US_ASCII))
                        : form(ex.getRequestURI().getRawQuery());
            } catch (Exception e) {
                params = null;
            }
            if (params == null) {
                reply = path.equals(ORDER_INFO) ? new Reply(999, "请求无法解密", "") : fail("请求无法解密");
            } else {
                synchronized (this) { reply = route.apply(params); }
            }
            String json = obj(fields(path.equals(ORDER_INFO) ? "returnCode" : "status", reply.code,
                    "message", reply.message, "msg", reply.msg));
            if (!post) {
                send(ex, 200, "application/json", json);
            } else if (path.equals(ORDER_INFO)) {
                send(ex, 200, "text/plain", encrypt(json, keys.getPrivate()));
            } else {
                send(ex, 200, "text/plain", encrypt(json, clientKey));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "500 " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** hex of 128-byte RSA blocks -> server private key -> "k=v&..." -> map (values URL-decoded if they decode). */
    private Map<String, String> decodeRequest(String hex) throws Exception {
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 256 != 0) throw new IllegalArgumentException("not whole RSA blocks");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 128) plain.write(c.doFinal(data, i, 128));
        Map<String, String> p = new LinkedHashMap<>();
        String text = plain.toString(StandardCharsets.UTF_8);
        if (text.isEmpty()) return p;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
        return p;
    }

    /** UTF-8 in 117-byte chunks, each RSA/ECB/PKCS1Padding-encrypted with key, lowercase hex concatenated. */
    private static String encrypt(String text, Key key) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 117) {
            for (byte b : c.doFinal(data, i, Math.min(117, data.length - i))) hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A query string's parameters, URL-decoded. */
    private static Map<String, String> form(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
        return p;
    }

    // ------------------------------------------------------------------ paths (called with the lock held)

    private Reply quickRegistration(Map<String, String> p) {
        String name;
        do {
            name = String.format("bb%06d", random.nextInt(1_000_000));
        } while (accounts.containsKey(name) || quickNames.contains(name));
        quickNames.add(name);
        return ok("账号已生成", obj(fields("username", name)));
    }

    private Reply rapidLogin(Map<String, String> p) {
        String uid = arg(p, "uid"), pwd = arg(p, "pwd");
        Map<String, String> a = accounts.get(uid);
        if (a != null) {
            return a.get("password").equals(pwd) ? ok("登录成功", userJson(a)) : fail("密码错误");
        }
        if (!quickNames.contains(uid)) return fail("账号不存在");
        if (pwd.length() < 6) return fail("密码不能少于6位");
        quickNames.remove(uid);
        return ok("注册成功，已登录", userJson(newAccount(uid, pwd, "")));
    }

    private Reply login(Map<String, String> p) {
        String uid = arg(p, "uid");
        Map<String, String> a = accounts.containsKey(uid) ? accounts.get(uid) : accountByPhone(uid);
        if (a == null) return fail("账号不存在");
        if (!a.get("password").equals(arg(p, "pwd"))) return fail("密码错误");
        return ok("登录成功", userJson(a));
    }

    private Reply sendCode(Map<String, String> p) {
        String phone = arg(p, "phone");
        if (!isPhone(phone)) return fail("手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        System.out.println("[SMS] " + phone + ": " + code);
        return ok("验证码已发送", "");
    }

    private Reply phoneRegister(Map<String, String> p) {
        String phone = arg(p, "phone"), pwd = arg(p, "password");
        if (!isPhone(phone)) return fail("手机号格式不正确");
        if (!codeOk(phone, arg(p, "code"))) return fail("验证码错误或已过期");
        if (accounts.containsKey(phone) || accountByPhone(phone) != null) return fail("该手机号已注册");
        if (pwd.length() < 6) return fail("密码不能少于6位");
        useCode(phone);
        return ok("注册成功", userJson(newAccount(phone, pwd, phone)));
    }

    private Reply resetPassword(Map<String, String> p) {
        String pwd = arg(p, "password");
        if (p.containsKey("pwd")) {                       // change by old password
            Map<String, String> a = accounts.get(arg(p, "uid"));
            if (a == null) return fail("账号不存在");
            if (!a.get("password").equals(arg(p, "pwd"))) return fail("原密码错误");
            if (pwd.length() < 6) return fail("新密码不能少于6位");
            a.put("password", pwd);
            return ok("密码修改成功", "");
        }
        String phone = arg(p, "phone"), uid = arg(p, "uid");  // reset by phone code
        if (!isPhone(phone)) return fail("手机号格式不正确");
        if (!codeOk(phone, arg(p, "code"))) return fail("验证码错误或已过期");
        Map<String, String> a = accountByPhone(phone);
        if (a == null) return fail("该手机号未绑定账号");
        if (!uid.isEmpty() && !uid.equals(a.get("uid"))) return fail("该手机号不是此账号绑定的手机号");
        if (pwd.length() < 6) return fail("密码不能少于6位");
        useCode(phone);
        a.put("password", pwd);
        return ok("密码重置成功", "");
    }

    private Reply bindPhone(Map<String, String> p) {
        Map<String, String> a = caller(p);
        String phone = arg(p, "phone");
        if (a == null) return fail("账号不存在");
        if (!isPhone(phone)) return fail("手机号格式不正确");
        if (!codeOk(phone, arg(p, "code"))) return fail("验证码错误或已过期");
        Map<String, String> holder = accountByPhone(phone);
        if (holder != null && holder != a) return fail("该手机号已绑定其他账号");
        if (!a.get("phone").isEmpty()) return fail("该账号已绑定手机，请先解绑");
        useCode(phone);
        a.put("phone", phone);
        return ok("绑定成功", userJson(a));
    }

    private Reply unbindPhone(Map<String, String> p) {
        Map<String, String> a = caller(p);
        String phone = arg(p, "phone");
        if (a == null) return fail("账号不存在");
        if (!codeOk(phone, arg(p, "code"))) return fail("验证码错误或已过期");
        if (a.get("phone").isEmpty() || !a.get("phone").equals(phone)) return fail("该手机号不是此账号绑定的手机号");
        useCode(phone);
        a.put("phone", "");
        return ok("解绑成功", userJson(a));
    }

    private Reply realNameExists(Map<String, String> p) {
        Map<String, String> a = caller(p);
        if (a == null) return fail("账号不存在");
        if (a.get("idcard_num").isEmpty()) return fail("未实名认证");
        return ok("已实名认证", obj(fields("name", a.get("idcard_name"), "num", a.get("idcard_num"))));
    }

    private Reply validateIdCard(Map<String, String> p) {
        Map<String, String> a = caller(p);
        String name = arg(p, "name").trim(), num = arg(p, "num").trim().toUpperCase();
        if (a == null) return fail("账号不存在");
        if (name.isEmpty()) return fail("姓名不能为空");
        if (!validIdNumber(num)) return fail("身份证号码不正确");
        a.put("idcard_name", name);
        a.put("idcard_num", num);
        return ok("实名认证成功", obj(fields("name", name, "num", num)));
    }

    private Reply balance(Map<String, String> p) {
        Map<String, String> a = caller(p);
        if (a == null) return fail("账号不存在");
        return ok("查询成功", obj(fields("payfee", a.get("fmoney"))));
    }

    private Reply createOrder(Map<String, String> p, String kind) {
        Map<String, String> a = caller(p);
        if (a == null) return fail("账号不存在");
        BigDecimal fee = moneyOrNull(arg(p, "fee"));
        if (fee == null || fee.signum() <= 0) return fail("金额不正确");
        String id = String.format("BB%d%04d", System.currentTimeMillis(), ++orderSeq);
        Map<String, String> o = fields("order_id", id, "kind", kind, "uid", a.get("uid"), "ucid", a.get("ucid"),
                "vid", arg(p, "vid"), "vorderid", arg(p, "vorderid"), "subject", arg(p, "subject"),
                "body", arg(p, "body"), "fee", fee.toPlainString(), "usef", "0.00",
                "pay_type_id", arg(p, "pay_type_id"), "channel_id", arg(p, "channel_id"),
                "notify_url", arg(p, "notify_url"), "rid", arg(p, "rid"), "status", "unpaid");
        orders.put(id, o);
        return ok("订单创建成功", "recharge".equals(kind)
                ? obj(fields("order_id", id, "ucid", a.get("ucid"))) : obj(fields("order_id", id)));
    }

    private Reply payWithCoins(Map<String, String> p) {
        Map<String, String> o = ownOrder(p, arg(p, "sn"));
        if (o == null) return fail("订单不存在");
        if ("paid".equals(o.get("status"))) return fail("订单已支付");
        Map<String, String> a = accountByUcid(o.get("ucid"));
        BigDecimal coins = money(a.get("fmoney")), fee = money(o.get("fee"));
        if (coins.compareTo(fee) < 0) return fail("余额不足");
        a.put("fmoney", coins.subtract(fee).toPlainString());
        o.put("usef", fee.toPlainString());
        o.put("status", "paid");
        return ok("支付成功", obj(fields("order_id", o.get("order_id"), "payfee", a.get("fmoney"))));
    }

    private Reply wechatCreate(Map<String, String> p) {
        String sn = arg(p, "sn");
        String error = recordCoinsToUse(p, sn);
        if (error != null) return fail(error);
        String url = baseUrl() + "wxpay/h5?sn=" + sn;
        return ok("下单成功", obj(fields("mweb_url", url, "pay_url", url)));
    }

    private Reply alipayCreate(Map<String, String> p) {
        String sn = arg(p, "sn");
        String error = recordCoinsToUse(p, sn);
        if (error != null) return fail(error);
        Map<String, String> o = orders.get(sn);
        BigDecimal rest = money(o.get("fee")).subtract(money(o.get("usef")));
        return ok("下单成功", "out_trade_no=" + sn + "&total_amount=" + rest.toPlainString()
                + "&subject=" + o.get("subject"));
    }

    /** Checks order sn can take an outside payment and records usef (coins to use); null or the reason it cannot. */
    private String recordCoinsToUse(Map<String, String> p, String sn) {
        Map<String, String> o = ownOrder(p, sn);
        if (o == null) return "订单不存在";
        if ("paid".equals(o.get("status"))) return "订单已支付";
        BigDecimal usef = moneyOrNull(p.getOrDefault("usef", "0"));
        if (usef == null || usef.signum() < 0 || usef.compareTo(money(o.get("fee"))) > 0) return "抵扣金额不正确";
        if (usef.compareTo(money(accountByUcid(o.get("ucid")).get("fmoney"))) > 0) return "余额不足";
        o.put("usef", usef.toPlainString());
        return null;
    }

    private Reply wechatQuery(Map<String, String> p) {
        String id = arg(p, "vorderid");
        Map<String, String> o = ownOrder(p, id);
        for (Map<String, String> x : orders.values()) {    // else the game's own order id
            if (o == null && !id.isEmpty() && x.get("vorderid").equals(id)) o = ownOrder(p, x.get("order_id"));
        }
        if (o == null) return fail("订单不存在");
        boolean paid = "paid".equals(o.get("status"));
        return ok(paid ? "订单已支付" : "订单待支付", obj(fields("vorderid", id, "status", paid ? 1 : 2)));
    }

    private Reply orderInfo(Map<String, String> p) {
        Map<String, String> o = ownOrder(p, arg(p, "sn"));
        if (o == null) return new Reply(999, "订单不存在", "");
        boolean paid = "paid".equals(o.get("status"));
        return new Reply(paid ? 1001 : 1000, paid ? "订单已支付" : "订单待支付", obj(o));
    }

    private Reply role(Map<String, String> p) {
        if (arg(p, "role_id").isEmpty()) return fail("角色信息不完整");
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : new String[]{"ucid", "vid", "role_id", "role_name", "role_level", "zone_id", "zone_name"}) {
            r.put(k, arg(p, k));
        }
        roles.add(r);
        return ok("角色信息已保存", "");
    }

    private Reply announcements(Map<String, String> p) {
        StringBuilder list = new StringBuilder("[");
        for (Map<String, Object> n : notices) list.append(list.length() > 1 ? "," : "").append(obj(n));
        return ok("获取成功", obj(fields("status", 1, "msg", list.append("]").toString())));
    }

    private Reply readMessage(Map<String, String> p) {
        Map<String, String> m = ownMessage(arg(p, "user_id"), arg(p, "id"));
        if (m == null) return fail("消息不存在");
        m.put("is_read", "1");
        return ok("已读", obj(m));
    }

    private Reply deleteMessage(Map<String, String> p) {
        Map<String, String> m = ownMessage(arg(p, "user_id"), arg(p, "msg_id"));
        if (m == null) return fail("消息不存在");
        messages.remove(Integer.valueOf(m.get("id")));
        return ok("删除成功", "");
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, String> newAccount(String uid, String password, String phone) {
        Map<String, String> a = fields("uid", uid, "uuid", UUID.randomUUID().toString(),
                "ucid", String.valueOf(nextUcid++), "password", password, "phone", phone,
                "idcard_name", "", "idcard_num", "", "fmoney", "0.00");
        accounts.put(uid, a);
        return a;
    }

    private static String userJson(Map<String, String> a) {
        Map<String, Object> u = new LinkedHashMap<>();
        for (String k : new String[]{"uid", "uuid", "ucid", "phone", "idcard_name", "idcard_num", "fmoney"}) {
            u.put(k, a.get(k));
        }
        return obj(u);
    }

    /** The calling account: by ucid when the caller sends one, else by uid. */
    private Map<String, String> caller(Map<String, String> p) {
        String ucid = arg(p, "ucid");
        return ucid.isEmpty() ? accounts.get(arg(p, "uid")) : accountByUcid(ucid);
    }

    private Map<String, String> accountByUcid(String ucid) {
        for (Map<String, String> a : accounts.values()) if (a.get("ucid").equals(ucid)) return a;
        return null;
    }

    private Map<String, String> accountByPhone(String phone) {
        if (phone.isEmpty()) return null;
        for (Map<String, String> a : accounts.values()) if (a.get("phone").equals(phone)) return a;
        return null;
    }

    /** Order id, if it exists and (when the caller sends a ucid) belongs to that caller. */
    private Map<String, String> ownOrder(Map<String, String> p, String id) {
        Map<String, String> o = orders.get(id);
        String ucid = arg(p, "ucid");
        return o == null || (!ucid.isEmpty() && !ucid.equals(o.get("ucid"))) ? null : o;
    }

    private Map<String, String> ownMessage(String ucid, String id) {
        try {
            Map<String, String> m = messages.get(Integer.valueOf(id.trim()));
            return m != null && m.get("ucid").equals(ucid) ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean codeOk(String phone, String code) {
        Code c = codes.get(phone);
        return c != null && !c.used && System.currentTimeMillis() < c.expires && c.code.equals(code.trim());
    }

    private void useCode(String phone) { codes.get(phone).used = true; }

    private static boolean isPhone(String s) { return s.matches("1\\d{10}"); }

    /** GB 11643: 17 digits and a check digit. */
    private static boolean validIdNumber(String num) {
        if (!num.matches("\\d{17}[0-9X]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (num.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == num.charAt(17);
    }

    private Map<String, Object> configFields() {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : config.entrySet()) {
            String v = e.getValue();
            c.put(e.getKey(), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
        }
        return c;
    }

    private static BigDecimal money(String s) {
        BigDecimal m = moneyOrNull(s);
        if (m == null) throw new IllegalArgumentException("not an amount: " + s);
        return m;
    }

    private static BigDecimal moneyOrNull(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String arg(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v;
    }

    private static Reply ok(String message, String payload) { return new Reply(1, message, payload); }

    private static Reply fail(String message) { return new Reply(0, message, ""); }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> fields(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static List<Map<String, String>> copies(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** A flat JSON object: numbers and booleans as they are, anything else as a string (null as ""). */
    private static String obj(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            sb.append(v instanceof Number || v instanceof Boolean ? v.toString() : quote(v == null ? "" : v.toString()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
