/*
 * Exercises the SDK's request layer against the shared test server and local sockets: encrypted
 * POSTs through HttpUtil.postPHPRequest, the callback helpers NormalThread, NormalRequestThread
 * and NormalThreadPhp, HttpUtil's handling of broken and error answers, and the UserDao account
 * store with its database file. Tests make accounts through the harness's post and createAccount,
 * then check both the returned JSON and the server's own records. Background requests report
 * through NetBase callbacks that append to lists. await runs the main looper until the expected
 * number of entries has arrived, so each request is followed by an await before its list is read.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.bramebex.sdk.engine.DatabaseContext;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalRequestThread;
import com.bramebex.sdk.net.NormalThread;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The request protocol, the plain request helpers and the local account store. */
public class ProtocolTest extends SdkHarness {

    /**
     * The Robolectric application, used as the Context for the helpers, the DAO and system
     * services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestsAndAnswersLongerThanOneRsaBlockRoundTrip() throws Exception {
        String phone = newPhone();
        // 152 characters with the first two multibyte, so 6 + 150 = 156 bytes in UTF-8; the round
        // trip checks that a long, non-ASCII value reaches the server unchanged and can then log
        // in.
        String password = "密码" + "x".repeat(150);
        post("user/code.html", "phone", phone);
        // Registration needs the code the server just issued for this phone; lastCode reads it
        // from the server's side.
        post("user/phonereg.html", "phone", phone, "code", server.lastCode(phone),
                "password", password);
        // Compares with the server's stored copy, proving the password arrived byte for byte.
        assertEquals(password, server.account(phone).get("password"));

        // The login answer carries the user record as a JSON string in msg, which UserInfo parses.
        JSONObject answer = post("user/login.html", "uid", phone, "pwd", password);
        assertEquals(phone, UserInfo.newUserInfoWithJson(answer.getString("msg")).getUid());

        Map<String, String> wrong = new HashMap<String, String>();
        wrong.put("uid", phone);
        wrong.put("pwd", "nope");
        // Called directly rather than through post, because post asserts status 1 and this answer
        // must be a refusal with status 0.
        JSONObject refused = new JSONObject(
                HttpUtil.postPHPRequest(DataInterface.getURL("user/login.html"), wrong, 10000));
        assertEquals(0, refused.getInt("status"));
        assertEquals("密码错误", refused.getString("message"));
    }

    @Test
    public void plainRequestHelpersReadTheOrderState() throws Exception {
        // resetSdk clears HttpUtil's static ids before each test, so they are set here before the
        // plain helpers read them.
        HttpUtil.appId = "1001";
        HttpUtil.channelId = "1";
        HttpUtil.deviceId = "device";
        Map<String, String> account = createAccount("secret1", false);
        // Creates an order of 6.00 for the account; the order id comes back inside the msg JSON
        // string.
        String order = new JSONObject(post("fcoin/fcoinpay.html", "ucid", account.get("ucid"),
                "uid", account.get("uid"), "fee", "6.00", "vorderid", "g1").getString("msg"))
                .getString("order_id");
        Map<String, String> query = new HashMap<String, String>();
        query.put("sn", order);
        query.put("ucid", account.get("ucid"));
        String url = DataInterface.getURL("order/info");

        // one helper, a GET made an entity and a POST in flight: each answers its own callback
        List<String> answers = new ArrayList<String>();
        List<String> gets = new ArrayList<String>();
        List<String> converted = new ArrayList<String>();
        NormalThread thread = new NormalThread();
        // The GET carries the same sn and ucid as the POST's parameters, built into the query
        // string by hand.
        thread.excute4Get(context, url + "?sn=" + order + "&ucid=" + account.get("ucid"), collect(gets),
                json -> converted.add(json) ? new JSONObject(json) : null);
        // A copy of query is passed, so the helper gets its own map and query stays as built for
        // the requests below.
        thread.excute4Post(context, url, collect(answers), new HashMap<>(query));
        // Both requests run in the background; their callbacks are only seen after await has run
        // the main looper.
        await("NormalThread", () -> answers.size() == 1 && gets.size() == 1);
        // While the order is unpaid the endpoint answers returnCode 1000.
        assertEquals(1000, new JSONObject(answers.get(0)).getInt("returnCode"));
        assertEquals(gets, converted);

        // Marks the order paid on the server, after which the same query answers 1001 and the GET
        // carries the order back in msg.
        server.payOrder(order);
        NormalRequestThread request = new NormalRequestThread();
        request.excute4Get(context, url, new HashMap<>(query), collect(gets));
        request.excutePost(context, url, new HashMap<>(query), collect(answers));
        await("NormalRequestThread", () -> answers.size() == 2 && gets.size() == 2);
        assertEquals(1001, new JSONObject(answers.get(1)).getInt("returnCode"));
        assertEquals(order, new JSONObject(new JSONObject(gets.get(1)).getString("msg"))
                .getString("order_id"));
        // With null parameters the endpoint still answers, here with returnCode 999.
        assertEquals(999, new JSONObject(HttpUtil.postRequest(url, null)).getInt("returnCode"));
    }

    @Test
    public void aBrokenAnswerThrowsAndAnErrorAnswerClosesItsConnection() throws Exception {
        // Port 0 picks a free port, with a backlog of 1 on loopback; each answerOnce accepts
        // exactly one connection, so it is started before the request it answers.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/order/info";
            Map<String, String> none = new HashMap<String, String>();
            HttpUtil.appId = HttpUtil.channelId = HttpUtil.deviceId = "1";
            // The chunked header announces a chunk of 0x80 = 128 bytes, but only two bytes follow
            // before the server shuts its output, so reading the body fails.
            answerOnce(socket, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n80\r\n0a");
            assertThrows(IOException.class, () -> HttpUtil.postRequest(url, none, 5000));
            Future<Boolean> closed = answerOnce(socket, "HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror");
            // A 500 status yields null instead of a body.
            assertNull(HttpUtil.postRequest(url, none, 5000));
            // answerOnce returns true only if the client closed its side within two seconds, so
            // the error path must close the connection.
            assertTrue("connection closed", closed.get());
        }
    }

    @Test
    public void normalThreadPhpReportsEachStatus() throws Exception {
        // Port 0 picks a free port; a backlog of 0 lets the system choose its default.
        HttpServer answers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answers.createContext("/", exchange -> {
            // getQuery returns the decoded query, so a URL-encoded JSON text comes back as that
            // JSON text, letting each test URL choose its own answer.
            byte[] body = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The longer path wins for /gone, which answers 404 with a short body.
        answers.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, 4);
            exchange.getResponseBody().write("gone".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        answers.start();
        // Ends in /? so the JSON can be appended as the query; replacing /? with /gone addresses
        // the 404 context.
        String base = "http://127.0.0.1:" + answers.getAddress().getPort() + "/?";
        // each GET is answered with its own (decoded) query: one answer a status
        List<String> calls = new ArrayList<String>();
        // Each get waits for its own callback before the next starts, so calls fills in order;
        // stopping in finally frees the port even if a wait times out.
        try {
            get(base.replace("/?", "/gone"), calls); // a 404 leaves the later GETs working
            get(base + URLEncoder.encode("{\"status\":1,\"message\":\"ok\",\"msg\":\"payload\"}", "utf-8"), calls);
            get(base + URLEncoder.encode("{\"status\":1,\"message\":\"ok\",\"data\":\"other\"}", "utf-8"), calls);
            get(base + URLEncoder.encode("{\"status\":0,\"message\":\"refused\"}", "utf-8"), calls);
            get(base + URLEncoder.encode("{\"status\":7,\"message\":\"odd\"}", "utf-8"), calls);
            get("http://127.0.0.1:1/", calls);
        } finally {
            answers.stop(0);
        }
        // Both the 404 and the refused connection to port 1 end in fail with code 0 and the same
        // empty-answer reason.
        assertEquals("fail 0 返回内容为空", calls.get(0));
        assertEquals("success ok payload", calls.get(1));
        // With no msg field, the success data is taken from the data field.
        assertEquals("success ok other", calls.get(2));
        assertEquals("fail 0 refused", calls.get(3));
        // A status other than 0 or 1 fails with code -1 while still passing the message on.
        assertEquals("fail -1 odd", calls.get(4));
        assertEquals("fail 0 返回内容为空", calls.get(5));

        // one helper, two requests in flight: each answer reaches its own callback
        NormalThreadPhp php = new NormalThreadPhp(context);
        List<String> first = new ArrayList<String>();
        // A fresh valid phone makes the server send a code, while the phone 1 below is refused by
        // format; each answer must land in its own list.
        php.excute4Post(DataInterface.getURL("user/code.html"), Map.of("phone", newPhone()), statuses(first));
        php.excute4Post(DataInterface.getURL("user/code.html"), Map.of("phone", "1"), statuses(calls));
        // calls already holds six entries from the GETs, so seven means the refused request has
        // answered.
        await("both answers", () -> first.size() == 1 && calls.size() == 7);
        assertEquals("success 验证码已发送 ", first.get(0));
        assertEquals("fail 0 手机号格式不正确", calls.get(6));

        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        // With no active network, the helper shows a toast and fails with code 0 and an empty
        // reason.
        shadowOf(network).setActiveNetworkInfo(null);
        new NormalThreadPhp(context).excute4Get(context, base, statuses(calls), null);
        awaitToast("网络异常");
        assertEquals("fail 0 ", calls.get(7));
    }

    @Test
    public void accountStoreKeepsOneCurrentUserEncrypted() throws Exception {
        // A singleton, cleared by resetSdk before each test.
        UserDao dao = UserDao.getInstance(context);
        dao.insertUser(new UserInfo("alice", "pw-a"));
        // The user inserted last becomes the current one.
        dao.insertUser(new UserInfo("bob", "pw-b"));
        assertEquals("bob", dao.getCurrentUser().uid);
        assertEquals("pw-b", dao.getCurrentUser().password);
        assertEquals(2, dao.getAllUserInfo().size());

        // Inserting an existing uid updates its password and makes it current without adding a
        // row, so the count stays 2.
        dao.insertUser(new UserInfo("alice", "pw-a2"));
        assertEquals("alice", dao.getCurrentUser().uid);
        assertEquals("pw-a2", dao.getCurrentUser().password);
        assertEquals(2, dao.getAllUserInfo().size());
        assertTrue(dao.findUserByLoginName("bob"));

        // DatabaseContext decides where the store's file lives; the test opens that same file
        // directly.
        String file = new DatabaseContext(context).getDatabasePath(UserDao.DB_NAME).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, 0);
                Cursor rows = db.rawQuery("select name, sid from user", null)) {
            while (rows.moveToNext()) {
                // Every row is checked: the stored name never contains the plain uid and the sid
                // never contains the plain password.
                assertFalse(rows.getString(0).contains("bob") || rows.getString(1).contains("pw-"));
            }
        }

        // Removing the current user leaves no current user, while the other account can still be
        // found.
        dao.removeUser("alice");
        assertFalse(dao.findUserByLoginName("alice"));
        assertNull(dao.getCurrentUser());
        assertEquals("bob", dao.findOneUser().uid);
    }

    @Test
    public void aFailedCopyOfTheBundledStoreDeletesNothingElse() throws Exception {
        // The folder holding the store's file; a neighbouring file placed there must outlive
        // checkUserDBFile.
        File dir = new DatabaseContext(context).getDatabasePath(UserDao.DB_NAME).getParentFile();
        File other = new File(dir, "other");
        assertTrue(other.createNewFile());
        UserDao.getInstance(context).checkUserDBFile(); // there is no bundled store to copy
        assertTrue(other.exists());
    }

    /** Writes one answer on a raw socket and ends it; true once the client has closed the connection. */
    private static Future<Boolean> answerOnce(ServerSocket socket, String answer) {
        // Runs on its own thread so the test thread is free to send the request that this accept
        // waits for.
        FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
            try (Socket client = socket.accept()) {
                client.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
                // Half-closes the socket, so the client sees the end of the answer while this side
                // can still read.
                client.shutdownOutput();
                client.setSoTimeout(2000);
                // Drains until the client closes and read returns -1; if nothing closes within the
                // 2000 ms timeout, the result is false.
                while (client.getInputStream().read() != -1) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            }
        });
        new Thread(closed).start();
        return closed;
    }

    private static void get(String url, List<String> calls) throws Exception {
        // Counts entries before the call, so the wait ends after exactly this request's callback.
        int before = calls.size();
        new NormalThreadPhp(RuntimeEnvironment.getApplication()).excute4Get(
                RuntimeEnvironment.getApplication(), url, statuses(calls), null);
        await(url, () -> calls.size() == before + 1);
    }

    /** NormalThreadPhp's callbacks, one line each. */
    private static NetBase statuses(List<String> calls) {
        return new NetBase() {
            @Override
            public void success(String message, String data) {
                // Records message and data, producing lines such as success ok payload.
                calls.add("success " + message + " " + data);
            }

            @Override
            public void fail(String sourceUrl, int errorCode, String reason) {
                // The source URL is dropped, so failures read as fail, code, reason.
                calls.add("fail " + errorCode + " " + reason);
            }
        };
    }

    /** The plain helpers' answers as they arrive. */
    private static NetBase collect(List<String> answers) {
        // Only success is overridden; an answer delivered through fail is not added, and a test
        // waiting on the list then times out.
        return new NetBase() {
            @Override
            public void success(String sourceUrl, String json) {
                answers.add(json);
            }
        };
    }
}
