/*
 * Sends requests over HttpURLConnection. call queues them on an executor and returns at once,
 * while callSync runs them on the caller's thread. In both cases a RequestWrapper routes the
 * request to doGet or doPost. These fill the wrapper's ResponseWrapper with the status code,
 * message and open connection, or with -1 and the exception on failure, and then call onComplete.
 * Asynchronous results that ask for the UI thread are posted through mUIHandler. Each connection
 * gets a default User-Agent built from the SDK level and build fingerprint unless the request sets
 * its own.
 */
package com.milavia.sdk.base.http.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.milavia.sdk.base.exceptions.FunException;
import com.milavia.sdk.base.http.FunHeader;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.http.interfaces.IFunHttpClient;
import com.milavia.sdk.base.http.interfaces.IFunRequestWorker;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * @Description http request sender
 */
public final class FunHttpClient implements IFunHttpClient, IFunRequestWorker {

    /**
     * Lazily falls back to ThreadUtil's executor only when initClient has not supplied one, or has
     * supplied null.
     */
    private ExecutorService getExecutor() {
        if (mExecutor == null) {
            mExecutor = ThreadUtil.executor();
        }
        return mExecutor;
    }

    private ExecutorService mExecutor;
    private final Handler mUIHandler;
    private final String mUserAgent;
    private static final String LOG_URL_FORMAT = "[FunHttpClient|{0}] Url: ***************\n----->\n {1} \n<-----";

    public FunHttpClient() {
        // For example, SDK 30 gives "...(v30/<fingerprint>)". Locale.ENGLISH keeps %d as ASCII
        // digits whatever the device locale is.
        mUserAgent = String.format(Locale.ENGLISH, "ObteRex/Android(v%d/%s)", Build.VERSION.SDK_INT, Build.FINGERPRINT);
        FunLog.d("[FunHttpClient] userAgent: {0}", mUserAgent);
        // The handler is bound to the main looper, so posted responses run on the UI thread no
        // matter which thread built the client.
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void initClient(ExecutorService executor) {
        // Replaces the executor used by later call invocations. Requests already queued stay on
        // the old one.
        mExecutor = executor;
    }

    @Override
    public void call(FunRequest request, FunCallback callback) {
        getExecutor().execute(new RequestWrapper(this, request, callback));
    }

    @Override
    public FunResponse callSync(FunRequest request){
        // There is no callback because execute returns before any delivery step runs.
        RequestWrapper requestWrapper = new RequestWrapper(this, request, null);
        return requestWrapper.execute();
    }

    @Override
    public void doPost(RequestWrapper request) {
        OutputStream out = null;
        DataOutputStream dos = null;
        ResponseWrapper response = request.response;
        final FunRequestBody requestBody = request.realRequest.body();
        try {
            URL url = new URL(request.realRequest.url());
            FunLog.d(LOG_URL_FORMAT, "Post", request.realRequest.url());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // The same value, in milliseconds, serves as both the connect timeout and the read
            // timeout.
            int timeout = request.realRequest.timeout();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod(request.realRequest.method());
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("accept-encoding", "gzip");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", requestBody.contentType());
            conn.setInstanceFollowRedirects(true);
            // Request headers are applied after the defaults. setRequestProperty replaces a value,
            // so a request header with the same name overrides a default.
            addHeadersToConnection(conn, request.realRequest.headers());

            // The body must be fully written before getResponseCode, which finishes the send and
            // reads the status line.
            out = conn.getOutputStream();
            dos = new DataOutputStream(out);
            requestBody.writeTo(dos);

            // A 4xx or 5xx status is recorded here without an exception. ResponseWrapper later
            // treats it as a failure.
            response.setHttpCode(conn.getResponseCode());
            response.setMessage(conn.getResponseMessage());
            // The connection stays open because the response body reads from it. It is released
            // when the final response is closed, in ResponseWrapper.run or by the caller of
            // callSync.
            response.setHttpUrlConnection(conn);
        } catch (Exception e) {
            e = checkException(e);
            FunLog.w("[FunHttpClient|doPost] sent request failed", e);
            // -1 lies outside 200..299, so ResponseWrapper routes the request to onFailure.
            response.setHttpCode(-1);
            response.setHttpException(e);
        } finally {
            // Closes only the upload streams and the request body, on both paths. The connection
            // stays open for reading the response.
            FunIOUtil.close(dos, out, requestBody);
        }
        // Runs after both success and failure, so the interceptor and delivery step always follow
        // a send.
        request.onComplete();
    }

    @Override
    public void doGet(RequestWrapper request) {
        ResponseWrapper response = request.response;
        try {
            FunLog.d(LOG_URL_FORMAT, "Get", request.realRequest.url());
            URL url = new URL(request.realRequest.url());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            int timeout = request.realRequest.timeout();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod(request.realRequest.method());
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("accept-encoding", "gzip");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            addHeadersToConnection(conn, request.realRequest.headers());
            // For GET there is no output stream, so getResponseCode is what connects and sends the
            // request.
            response.setHttpCode(conn.getResponseCode());
            response.setMessage(conn.getResponseMessage());
            response.setHttpUrlConnection(conn);
        } catch (Exception e) {
            e = checkException(e);
            FunLog.w("[FunHttpClient|doGet] sent request failed", e);
            response.setHttpCode(-1);
            response.setHttpException(e);
        }
        request.onComplete();
    }

    @Override
    public void sendResponseToUIThread(ResponseWrapper response) {
        // ResponseWrapper is a Runnable. On the main thread it invokes the callback and then
        // closes the response.
        mUIHandler.post(response);
    }

    private void addHeadersToConnection(HttpURLConnection conn, FunHeader headers) {
        int len = headers.size();
        // Headers are read as indexed name/value pairs. If a name repeats, setRequestProperty
        // keeps only the last value.
        for (int i = 0; i < len; i++) {
            conn.setRequestProperty(headers.name(i), headers.value(i));
        }
        if (len > 0) {
            FunLog.d("[FunHttpClient] Header: ***************\n----->\n{0} \n<-----", headers);
        }
        // The check looks at the request's own headers, not at the connection properties set
        // above.
        if (headers.get("User-Agent") == null) {
            conn.setRequestProperty("User-Agent", mUserAgent);
        }
    }

    private Exception checkException(Exception e) {
        if (e instanceof UnknownHostException) {
            // The wrapper keeps the message and the original exception's own cause, not the
            // UnknownHostException object itself.
            return new FunException(e.getMessage(), e.getCause());
        }
        return e;
    }
}
