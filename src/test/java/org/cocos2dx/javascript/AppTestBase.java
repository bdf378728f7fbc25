/*
 * Base for the app tests: each test gets a fresh local HTTP server and cleared singletons before
 * it runs, and reset sign-in and ad-failure flags after it. Tests put bodies into served, build
 * URLs with url(), start the launcher with startApp() and poll with waitFor(), reading bridge
 * replies through replies() and replied(). The port is chosen when the server starts, so url()
 * works only after startServer.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.sun.net.httpserver.HttpServer;
import com.umeng.socialize.UMShareAPI;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.ad.AdManager;
import org.cocos2dx.javascript.update.UpdateManager;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its launcher does, with a small HTTP server on 127.0.0.1 for the version file,
 * APKs and head pictures; reads what JS would get from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Path to body, from a "Range: bytes=N-" offset on; any other path answers 404 with a short body. */
    protected final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Static state outlives a test here: a new test has a new external storage folder, so
        // FileProvider's cached roots, UpdateManager's activity and AdManager are dropped.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field ads = AdManager.class.getDeclaredField("instance");
        ads.setAccessible(true);
        ads.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // All non-digits are stripped, so "bytes=100000-" gives 100000 and "bytes=0-" gives 0,
            // which is a plain 200. Without a body the offset stays 0, so body.length is never
            // read on a 404.
            int from = body == null || range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) {
                // Example: an offset of 100,000 into 300,000 bytes gives "bytes
                // 100000-299999/300000", status 206 and the last 200,000 bytes.
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                body = Arrays.copyOfRange(body, from, body.length);
            }
            // 9 is the length of "not found".
            exchange.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? 9 : body.length);
            exchange.getResponseBody().write(body == null ? "not found".getBytes() : body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once; the flags below are static and would otherwise carry into the next test.
        server.stop(0);
        UMShareAPI.setSignedInProfile(null);
        TTAdNative.setFailLoads(false);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The launcher's start, with the version file read from /version.json here. */
    protected AppActivity startApp() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // The version URL is set on the singleton before setup, because setup runs onCreate, which
        // starts the update check.
        UpdateManager.getInstance(controller.get()).setVersionUrl(url("/version.json"));
        return controller.setup().get();
    }

    /** Runs the main looper, its clock included, until done holds or about 20 s have passed. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 100 ms of looper time give the 20 s; the real 20 ms sleep lets the server
        // and other threads make progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold.
        assertTrue(done.getAsBoolean());
    }

    /** The replies JS got through window["cc.native"].nativeCallBack. */
    protected static List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            // Takes the text between the first '(' and the last character, which is the JSON
            // argument.
            replies.add(new JSONObject(item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1)));
        }
        return replies;
    }

    protected static boolean replied(String type, int status) {
        try {
            for (JSONObject reply : replies()) {
                if (type.equals(reply.getString("type")) && reply.getInt("status") == status) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // The exception is wrapped as unchecked because this runs inside waitFor lambdas,
            // which can't throw checked exceptions.
            throw new AssertionError(e);
        }
    }
}
