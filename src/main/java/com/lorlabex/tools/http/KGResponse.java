/*
 * Holds the result of one HTTP attempt made by KGHttp and delivers it to the request's callback.
 * KGHttp calls setRequest, setCode and setMessage, then setConnection on success, and it always
 * ends with finish. When request.isOnWorkThread is false, the body is read inside setConnection
 * while still on the network thread, so callbacks later posted to the UI thread find it in memory;
 * otherwise the first accessor reads it. Reading the body disconnects the connection, and finish
 * disconnects it as well.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class KGResponse {

    KGResponse() {
    }

    /**
     * -1 means no status was set; -2 follows an exception in KGHttp or while reading the body.
     */
    private int code = -1;

    void setCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    private String message;

    void setMessage(String msg) {
        this.message = msg;
    }

    public String message() {
        return message;
    }

    private HttpURLConnection connection;

    /**
     * The body decoded as UTF-8. It stays null when the read failed, and every accessor then tries
     * again; once the connection is null, that retry yields null.
     */
    private String streamToString;

    void setConnection(HttpURLConnection conn) {
        connection = conn;
        // A read failure here sets code to -2 before finish runs, so a 200 whose body cannot be
        // read is retried or reported through onError.
        if (request.isOnWorkThread) {
            return;
        }
        streamToString = getStringFromConnection(conn);
    }

    private String getStringFromConnection(HttpURLConnection connection) {
        ByteArrayOutputStream outPutStream = toByteArrayOutputStream(connection);
        if (outPutStream == null) {
            return null;
        }

        String string = null;
        try {
            string = outPutStream.toString(KGHttp.UTF_8);
        } catch (UnsupportedEncodingException e) {
            KGLog.e("[sdk-log]", "[KGResponse|getStringFromConnection]==> outputStream to string failed", e);
        } finally {
            KGTools.closeIO(outPutStream);
        }
        return string;
    }

    /**
     * Copies the whole body into memory in 1 KB reads and disconnects once a stream was obtained.
     * On a read error it returns null and records code -2 with the exception message.
     */
    private ByteArrayOutputStream toByteArrayOutputStream(HttpURLConnection connection) {
        ByteArrayOutputStream outPutStream = null;
        InputStream inputStream = KGHttp.unzipInputStream(connection);
        if (inputStream == null) {
            return null;
        }

        try {
            outPutStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(bytes)) != -1) {
                outPutStream.write(bytes, 0, len);
            }
            outPutStream.flush();
        } catch (Exception e) {
            KGLog.w("[sdk-log-http]", "[KGResponse|toByteArrayOutputStream]==> to ByteArrayOutputStream failed:", e);
            outPutStream = null;
            code = -2;
            message = e.getMessage();
        } finally {
            disconnect();
        }

        KGTools.closeIO(inputStream);
        return outPutStream;
    }

    /**
     * Returns the UTF-8 encoding of string(), not the raw bytes received, or an empty array when
     * there is no body.
     */
    public byte[] toByteArray() {
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }

        byte[] bytes;
        if (streamToString == null) {
            bytes = new byte[0];
        } else {
            try {
                bytes = streamToString.getBytes(KGHttp.UTF_8);
            } catch (UnsupportedEncodingException e) {
                bytes = new byte[0];
                KGLog.w("[sdk-log]", "[KGResponse|toByteArray]==> streamToString to bytes failed", e);
            }
        }

        return bytes;
    }

    public ByteArrayOutputStream getOutputStream() {
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }

        if (streamToString == null) {
            return null;
        }

        ByteArrayOutputStream outPutStream = null;
        try {
            outPutStream = new ByteArrayOutputStream();
            byte[] bytes = streamToString.getBytes(KGHttp.UTF_8);
            outPutStream.write(bytes);
            outPutStream.flush();
        } catch (IOException e) {
            KGLog.e("[sdk-log]", "[KGResponse|getOutputStream]", e);
        }
        return outPutStream;
    }

    /**
     * Returns the live stream without buffering, so the connection must still be open. That is the
     * case inside a callback delivered with isOnWorkThread set, before string() or any other
     * reader has run. It bypasses unzipInputStream, so a gzip body arrives compressed.
     */
    public InputStream getInputStream() {
        if (connection == null) {
            throw new NullPointerException("Connection is null, this method must be set to 'KGRequest.backOnThread' to be used");
        }

        InputStream in = null;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[KGResponse|getInputStream]==> get inputStream failed");
        }
        return in;
    }

    private KGRequest request;

    void setRequest(KGRequest request) {
        this.request = request;
    }

    public KGRequest request() {
        return request;
    }

    public String string() {
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }
        return streamToString;
    }

    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(string());
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("url--> ");
        buffer.append(request.url).append(' ');
        // string() may read the body here, so calling toString on a lazily read response consumes
        // and disconnects it.
        if (code == 200 && !TextUtils.isEmpty(string())) {
            buffer.append("KGResponse:").append(string());
        } else {
            buffer.append("KGResponse:");
            buffer.append("{\"code\":").append(code);
            buffer.append(",\"message\":\"").append(message).append("\"}");
        }
        return buffer.toString();
    }

    /**
     * A 200 goes to onResponse; any other code triggers a retry while request.maxRetryCount is
     * positive, and otherwise goes to onError. Callbacks run on this thread when isOnWorkThread is
     * set and are posted through ThreadUtil.runOnUI otherwise.
     */
    void finish() {
        if (request == null) {
            return;
        }

        if (code == 200) {
            if (request.callback != null) {
                if (request.isOnWorkThread) {
                    request.callback.onResponse(this);
                } else {
                    ThreadUtil.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onResponse(KGResponse.this);
                        }
                    });
                }
            }
        } else if (request.maxRetryCount > 0) {
            // The count lives on the shared request, so maxRetryCount 2 allows three attempts in
            // all, and a third failure calls onError.
            request.maxRetryCount--;
            this.code = -1;
            this.message = null;
            this.streamToString = null;
            KGLog.i("[sdk-log-http]", "[KGResponse|finish]==> retryCount = ", request.maxRetryCount);

            // A positive interval delays the resubmission through ThreadUtil.runOnUI, whose
            // Runnable then starts a new thread through add.
            if (request.retryInterval > 0) {
                ThreadUtil.runOnUI(new Runnable() {

                    @Override
                    public void run() {
                        KGHttp.add(request);
                    }
                }, request.retryInterval);
            } else {
                KGHttp.add(request);
            }
        } else if (request.callback != null) {
            if (request.isOnWorkThread) {
                request.callback.onError(this);
            } else {
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onError(KGResponse.this);
                    }
                });
            }
        }

        // This runs after a synchronous callback, so isOnWorkThread callbacks can still read
        // lazily; posted callbacks run after it and rely on the body read in setConnection.
        disconnect();
    }

    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
