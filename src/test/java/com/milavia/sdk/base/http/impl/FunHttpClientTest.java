/*
 * Exercises FunHttpHelper against a local GameServer with three routes: /echo returns the
 * request's method, query, Content-Type, X-Tag header and body as JSON, /missing answers 404, and
 * /slow waits 1.5 s before answering. send turns the asynchronous callback into a return value by
 * polling while idling the main looper, so callbacks delivered on the UI thread run too. Tests
 * cast that value to a response or an exception depending on the outcome they expect.
 */
package com.milavia.sdk.base.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FunHttpClientTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer().module("/echo", exchange -> {
            Map<String, String> echo = new HashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("query", exchange.getRequestURI().getQuery());
            echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("tag", exchange.getRequestHeaders().getFirst("X-Tag"));
            echo.put("body", GameServer.body(exchange));
            GameServer.json(exchange, 200, new JSONObject(echo).toString());
        }).module("/missing", exchange -> GameServer.json(exchange, 404, "{\"code\":404}"))
                .module("/slow", exchange -> {
                    try {
                        // 1500 ms is longer than the 300 ms timeout the last test sets, so that
                        // request times out.
                        Thread.sleep(1500);
                    } catch (InterruptedException ignored) {
                    }
                    GameServer.json(exchange, 200, "{}");
                }).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Sends the request and answers what reached the callback: a FunResponse body read twice, or the exception. */
    private static Object send(FunRequest request) throws Exception {
        List<Object> result = new ArrayList<>();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                // Reading the body as a string and again as JSON checks that it can be read twice;
                // a mismatch stores a string, making the caller's cast fail.
                result.add(response.bodyString().equals(response.bodyJson().toString()) ? response : "body differs");
            }

            @Override
            public void onFailure(FunHttpException e) {
                // The error body is read once here so that the test's later read is a second one.
                e.bodyString();
                result.add(e);
            }
        });
        // Waits up to 5 s, idling the main looper every 20 ms; if no callback arrives, get(0)
        // throws.
        long end = System.currentTimeMillis() + 5000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result.get(0);
    }

    @Test
    public void getAndPostReachTheServerAndTheBodyReadsTwice() throws Exception {
        FunResponse get = (FunResponse) send(new FunRequest.Builder().url(server.baseUrl() + "/echo?a=1")
                .addHeader("X-Tag", "t1").build());
        assertEquals(200, get.httpCode());
        assertEquals("GET", get.bodyJson().getString("method"));
        assertEquals("a=1", get.bodyJson().getString("query"));
        assertEquals("t1", get.bodyJson().getString("tag"));
        // sendSync returns the response directly, with no callback.
        FunResponse sync = FunHttpHelper.sendSync(new FunRequest.Builder().url(server.baseUrl() + "/echo?a=2").build());
        assertEquals("a=2", sync.bodyJson().getString("query"));

        FunResponse post = (FunResponse) send(new FunRequest.Builder().url(server.baseUrl() + "/echo")
                .post(FunRequestBody.createJsonBody("{\"k\":\"v\"}")).toUIThread().build());
        assertTrue(post.isSuccessful());
        assertEquals("POST", post.bodyJson().getString("method"));
        // A JSON body is sent with Content-Type "application/json; charset=utf-8".
        assertEquals("application/json; charset=utf-8", post.bodyJson().getString("type"));
        assertEquals("{\"k\":\"v\"}", post.bodyJson().getString("body"));
    }

    @Test
    public void aNon2xxAnswerFailsWithItsCodeAndBody() throws Exception {
        FunHttpException e = (FunHttpException) send(new FunRequest.Builder().url(server.baseUrl() + "/missing").toUIThread().build());
        assertEquals(404, e.httpCode());
        assertEquals("{\"code\":404}", e.bodyString());
        assertEquals(404, e.response().bodyJson().getInt("code"));
    }

    @Test
    public void noAnswerFailsWithCodeMinusOneAndATimeoutToo() throws Exception {
        // Starting then stopping a server gives an address where nothing listens, so the request
        // fails with code -1 and no body.
        GameServer closed = new GameServer().start();
        closed.stop();
        FunHttpException refused = (FunHttpException) send(new FunRequest.Builder().url(closed.baseUrl() + "/x").build());
        assertEquals(-1, refused.httpCode());
        assertNull(refused.bodyString());

        FunHttpException slow = (FunHttpException) send(new FunRequest.Builder().url(server.baseUrl() + "/slow")
                .post(FunRequestBody.createTextBody("x")).timeout(300).build());
        assertEquals(-1, slow.httpCode());
        assertTrue(slow.response().msg(), slow.response().msg().contains("timed out"));
        // A request built without timeout() still has a positive one.
        assertTrue(new FunRequest.Builder().url(server.baseUrl()).build().timeout() > 0);
    }
}
