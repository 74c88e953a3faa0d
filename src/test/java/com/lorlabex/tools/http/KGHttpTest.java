/*
 * Sends requests built with KGRequest to a module mounted on UnityHost's game server, and records
 * what the server received and what the Callback was told. This checks query and body encoding,
 * content types, retries and KGHttp.getQueryParameter. serve starts UnityHost, mounts the recorder
 * and returns its URL. Each request is followed by UnityHost.settle, which keeps both lists in
 * request order.
 */
package com.lorlabex.tools.http;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lorlabex.sos.UnityHost;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Requests built by KGHttp, as the stand-in game server receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class KGHttpTest {

    /**
     * Both lists are synchronized because the server handler and the callbacks may run off the
     * test thread.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    /** A server module under /t that records each request and answers with the given status. */
    private String serve(int status) throws Exception {
        UnityHost.start(new Intent());
        UnityHost.server.module("/t", exchange -> {
            // Each entry is method, raw query, Content-Type and body joined by spaces; a missing
            // query or header prints as null, as the expected strings show.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + GameServer.body(exchange));
            // The reply text carries the number of requests received so far, so answers can be
            // matched to requests.
            GameServer.send(exchange, status, "text/plain", "answer " + received.size());
        });
        return UnityHost.server.baseUrl() + "/t";
    }

    private Callback callback() {
        return new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                answers.add("ok " + response.code() + " " + response.string());
            }

            @Override
            public void onError(KGResponse response) {
                answers.add("error " + response.code());
            }
        };
    }

    @Test
    public void getPostAndJsonBodiesArriveAsBuilt() throws Exception {
        String url = serve(200);
        // With get() and encode(), the fields travel in the query string, where & becomes %26 and
        // spaces become +, and no body or Content-Type is sent.
        new KGRequest().url(url).get().encode().callback(callback())
                .body(new KGRequestBody().add("name", "Ann & Bo").add("lvl", "3")).start();
        UnityHost.settle();
        // post() sends the same fields as a form body, where = inside a value is encoded as %3D.
        new KGRequest().url(url).post().callback(callback())
                .body(new KGRequestBody().add("name", "Ann & Bo").add("note", "a=b")).start();
        UnityHost.settle();
        // No method is chosen, yet a JSON body arrives as a POST with application/json.
        new KGRequest().url(url).callback(callback()).body(new KGRequestBody().json("{\"score\":10}")).start();
        UnityHost.settle();

        assertEquals("GET name=Ann+%26+Bo&lvl=3 null ", received.get(0));
        assertEquals("POST null application/x-www-form-urlencoded; charset=UTF-8 name=Ann+%26+Bo&note=a%3Db", received.get(1));
        assertEquals("POST null application/json; charset=UTF-8 {\"score\":10}", received.get(2));
        assertEquals("[ok 200 answer 1, ok 200 answer 2, ok 200 answer 3]", answers.toString());
    }

    @Test
    public void aFailedRequestIsRetriedThenReachesOnError() throws Exception {
        String url = serve(503);
        // retryCount(1) allows one retry, so the 503 reaches the server twice and onError is
        // called once, after the final failure.
        new KGRequest().url(url).retryCount(1).callback(callback()).start();
        UnityHost.settle();
        assertEquals(2, received.size());
        assertEquals("[error 503]", answers.toString());
    }

    @Test
    public void getQueryParameterReadsTheNamedParameterOnly() {
        // Names must match whole: uid=1 does not satisfy id.
        assertEquals("2", KGHttp.getQueryParameter("https://h.example/p?uid=1&id=2", "id"));
        // The value comes back still percent-encoded, and the id path segment is not mistaken for
        // the parameter.
        assertEquals("a%20b", KGHttp.getQueryParameter("https://h.example/id/p?id=a%20b&x=1", "id"));
        // A missing parameter yields an empty string, not null.
        assertEquals("", KGHttp.getQueryParameter("https://h.example/p?x=1&uid=7", "id"));
    }
}
