/*
 * Sends HTTP requests described by KGRequest over HttpURLConnection and hands each outcome to a
 * new KGResponse. add runs the work on a thread started by ThreadUtil, and addToCurrentThread runs
 * it inline; both pass the built request to handleRequest, which picks a sender by method and, for
 * POST, by exact content type. Each sender opens the connection, applies default properties and
 * then the caller's headers, writes any body, reads the status, and in its finally block calls
 * KGResponse.finish, which delivers the callback or resubmits through add. Exceptions are not
 * rethrown: they become code -2 carrying the exception message. Also holds query-string helpers
 * and the gzip-aware stream opener that KGResponse reads bodies through.
 */
package com.lorlabex.tools.http;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

final public class KGHttp {

    public static final String _TAG = "[sdk-log-http]";
    /**
     * Charset name shared with KGResponse, which uses it to encode bodies and to decode responses.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * URL-encodes data as UTF-8; if that throws, falls back to the one-argument URLEncoder.encode,
     * which uses the platform default encoding.
     */
    public static String encode(String data) {
        try {
            return URLEncoder.encode(data, UTF_8);
        } catch (Exception e) {
            return URLEncoder.encode(data);
        }
    }

    /**
     * Returns the raw, still percent-encoded value of the first query parameter named key. Returns
     * "" when url or key is empty, when there is no '?', when key is not a parameter name, or when
     * its '=' is the last character. The value runs up to the next '&' or to the end of url.
     */
    public static String getQueryParameter(String url, String key) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return "";
        }

        int questionIndex = url.indexOf("?");
        if (questionIndex < 0) {
            return "";
        }

        // The key must name a parameter of the query: right after the '?' or a '&', followed by
        // '='. Otherwise (not found) indexOfKey is questionIndex and the result is "".
        int indexOfKey = ("&" + url.substring(questionIndex + 1)).indexOf("&" + key + "=") + questionIndex + 1;
        // Example: url "a?x=1&y=2" and key "y". questionIndex is 1 and "&x=1&y=2" has "&y=" at 4,
        // so indexOfKey is 6 (the 'y') and keyEndIndex is 7 (the '='). The loop copies from 8 and
        // gives "2".
        if (indexOfKey <= questionIndex) {
            return "";
        }

        int length = url.length();
        int keyEndIndex = indexOfKey + key.length();
        // keyEndIndex points at the '=', so a value needs at least one character after it; for
        // example "a?y=" returns "".
        if ((keyEndIndex + 1) >= length) {
            return "";
        }

        StringBuilder value = new StringBuilder();
        char charAt;
        for (int j = keyEndIndex + 1; j < length; j++) {
            charAt = url.charAt(j);
            if (charAt == '&') {
                break;
            } else {
                value.append(charAt);
            }
        }
        return value.toString();
    }

    /**
     * Looks the value up with getQueryParameter, then percent-decodes it as UTF-8, so "a+b%20c"
     * becomes "a b c".
     */
    public static String getDecodeParameter(String url, String key) {
        try {
            String queryParameter = getQueryParameter(url, key);
            if (!TextUtils.isEmpty(queryParameter)) {
                // Returns "" when the key is absent or when decoding throws
                // UnsupportedEncodingException or IllegalArgumentException.
                return URLDecoder.decode(queryParameter, UTF_8);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            KGLog.w(_TAG, "[KGHttp|getDecodeParameter]==> url: " + url + " & key=" + key, e);
        }
        return "";
    }


    /**
     * 此方法会开辟一个新的线程去请求访问网络（get和post）。<br/>
     *
     * @param request
     */
    public static void add(final KGRequest request) {
        // The request is built inside the Runnable, so build() also runs on the new thread.
        // KGResponse.finish calls this method again to resubmit a failed request for a retry.
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                handleRequest(request.build());
            }
        });
    }

    /**
     * 此方法会直接在当前线程发起网络请求，连接与网络过程都会阻塞当前调用的线程。<br/>
     *
     * @param request
     */
    static void addToCurrentThread(KGRequest request) {
        // Returns only after finish has run for this attempt; any retry that finish starts goes
        // through add and so runs on another thread.
        handleRequest(request.build());
    }


    /**
     * Dispatches by exact string match: POST goes to one of three body writers chosen by
     * requestBody.contentType, and GET goes to doGet. Any other method, or a POST with another
     * content type (for example the form type without the charset suffix), is dropped without
     * creating a KGResponse, so no callback fires.
     */
    private static void handleRequest(KGRequest request) {
        final String requestMethod = request.requestMethod;
        if ("POST".equals(requestMethod)) {
            final String contentType = request.requestBody.contentType;
            if ("application/x-www-form-urlencoded; charset=UTF-8".equals(contentType)) {
                doRequestKeyAndValue(request);
            } else if ("multipart/form-data".equals(contentType)) {
                doPostKeyValueAndFiles(request);
            } else if ("application/json".equals(contentType) || "application/json; charset=UTF-8".equals(contentType)) {
                doRequestJson(request);
            }
        } else if ("GET".equals(requestMethod)) {
            doGet(request.build());
        }
    }


    /**
     * Sends params as a URL-encoded form body. requestBody.params is a flat list of alternating
     * keys and values, and only the values are encoded. Example: ["a","1","b","x y"] is written as
     * "a=1&b=x+y". An odd-length list throws IndexOutOfBoundsException inside the try, which ends
     * as code -2.
     */
    private static void doRequestKeyAndValue(KGRequest request) {
        HttpURLConnection connection;
        // 内容输出流
        DataOutputStream dataOutputStream = null;
        OutputStream outputStream = null;

        // The response is created before the try so that finish in the finally block always has
        // it, even when the URL is malformed.
        KGResponse response = new KGResponse();
        response.setRequest(request);
        try {
            // 构造URL 对象
            final URL url = new URL(request.url);
            // openConnection does not contact the server yet; the network is first used by
            // getOutputStream below.
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setRequestProperty("accept-encoding", "gzip");//服务器数据压缩
            connection.setRequestProperty("connection", "keep-alive");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", request.requestBody.contentType);
            connection.setInstanceFollowRedirects(true);//设置是否应根据需要自动执行 HTTP 重定向
            // Caller headers are applied after the defaults, and setRequestProperty replaces an
            // existing value, so a caller header can override Content-Type or accept-encoding.
            addHeaders(connection, request.headers);
            // Opening the output stream connects, so every property must be set above this line;
            // setting one afterwards throws IllegalStateException.
            outputStream = connection.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);

            // 组织请求的表单参数
            final ArrayList<String> bodyParams = request.requestBody.params;
            if (bodyParams != null && !bodyParams.isEmpty()) {
                final StringBuilder sb = new StringBuilder(512);
                final StringBuilder logBuilder = new StringBuilder(512);
                logBuilder.append("[KGHttp|doRequestKeyAndValue]==> url:\n");
                logBuilder.append(request.url);
                logBuilder.append("\nparams:\n");
                for (int i = 0; i < bodyParams.size(); i += 2) {
                    String key = bodyParams.get(i);
                    // 将参数值URLEncode
                    String value = URLEncoder.encode(bodyParams.get(i + 1), UTF_8);
                    sb.append(key).append('=').append(value).append('&');         // 传入的参数及其value值
                    logBuilder.append(key).append('=').append(value).append('\n');
                }
                // The list is non-empty here, so the loop left exactly one trailing '&' to drop.
                sb.setLength(sb.length() - 1);
                KGLog.d(_TAG, logBuilder.toString());
                dataOutputStream.writeBytes(sb.toString());
                dataOutputStream.flush();
            } else {
                KGLog.d(_TAG, "[KGHttp|doRequestKeyAndValue]==> params is null & url:\n" + request.url);
            }

            // getResponseCode completes the exchange and blocks until the status line arrives or
            // the read timeout expires; a timeout of 0 waits without limit.
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            // The response takes over the connection and reads its body, either now or later
            // depending on request.isOnWorkThread; it is not disconnected here.
            response.setConnection(connection);
        } catch (Exception e) {
            // -2 marks any exception during connect, write or status read; finish treats it like
            // any other non-200 code, so it retries or calls onError.
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            KGTools.closeIO(dataOutputStream, outputStream);
            response.finish();
        }
    }

    /**
     * Sends params and files as multipart/form-data. The layout is a leading CRLF; then, for each
     * part, "--" + boundary + CRLF, its headers, a blank line, the content and a CRLF; and finally
     * "--" + boundary + "--" + CRLF.
     */
    private static void doPostKeyValueAndFiles(KGRequest request) {
        HttpURLConnection connection;
        DataOutputStream dataOutputStream = null;
        OutputStream outputStream = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        byte[] end_data_real = lineEnd.getBytes();
        // A random UUID serves as the part delimiter; it must match the one placed in the
        // Content-Type header below and must not occur inside any part's content.
        String boundary = UUID.randomUUID().toString();
        StringBuilder sBuilder = new StringBuilder(1024);

        KGResponse response = new KGResponse();
        response.setRequest(request);
        try {
            // 构造URL 对象
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setRequestProperty("connection", "keep-alive");
            connection.setRequestProperty("Content-Type", request.requestBody.contentType + ";boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("accept-encoding", "gzip");
            // Chunked streaming sends the body in 50 KB chunks without first buffering all of it
            // or knowing its length, which suits large files. It must be set before the output
            // stream is opened.
            connection.setChunkedStreamingMode(50 * 1024);
            connection.setInstanceFollowRedirects(true);//设置是否应根据需要自动执行 HTTP 重定向
            addHeaders(connection, request.headers);

            outputStream = connection.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);

            // Text before the first delimiter is preamble that multipart parsers skip.
            dataOutputStream.write(end_data_real);
            sBuilder.setLength(0);

            // 组织请求的表单参数
            final ArrayList<String> bodyParams = request.requestBody.params;
            if (bodyParams != null && !bodyParams.isEmpty()) {
                int size = bodyParams.size();
                StringBuilder logBuilder = new StringBuilder(1024);
                logBuilder.append("[KGHttp|doPostKeyValueAndFiles]==> url:\n");
                logBuilder.append(request.url);
                logBuilder.append("\nparams:\n");

                sBuilder.setLength(0);
                // All text parts are collected in one builder and written with a single call after
                // the loop; as with the form writer, an odd-length params list ends as code -2.
                for (int i = 0; i < size; i += 2) {
                    final String key = bodyParams.get(i);
                    final String value = bodyParams.get(i + 1);
                    sBuilder.append(twoHyphens);
                    sBuilder.append(boundary);
                    sBuilder.append(lineEnd);
                    sBuilder.append("Content-Disposition: form-data; name=\"").append(key).append('"');
                    sBuilder.append(lineEnd);
                    sBuilder.append("Content-Type: text/plain; charset=").append(UTF_8).append(lineEnd);
                    sBuilder.append("Content-Transfer-Encoding: 8bit").append(lineEnd);
                    sBuilder.append(lineEnd);
                    sBuilder.append(value).append(lineEnd);        // 参数输出内容
                    logBuilder.append(key).append('=').append(value).append('\n');
                }
                dataOutputStream.write(sBuilder.toString().getBytes());
                KGLog.d(_TAG, logBuilder.toString());
            } else {
                KGLog.i(_TAG, "[KGHttp|doPostKeyValueAndFiles] params is null & url:\n", request.url);
            }

            // fileParams alternates a String part name with a File or a Uri. Entries of any other
            // type are skipped without writing a part, and a name that is not a String throws
            // ClassCastException, which ends as code -2.
            ArrayList<Object> fileParams = request.requestBody.fileParams;
            if (fileParams != null && !fileParams.isEmpty()) {
                int size = fileParams.size();
                for (int i = 0; i < size; i += 2) {
                    String key = (String) fileParams.get(i);
                    Object fileData = fileParams.get(i + 1);
                    // A File part uses the file's name as its filename and is copied 1 KB at a
                    // time; the CRLF written after the content separates it from the next
                    // delimiter.
                    if (fileData instanceof File) {
                        File file = (File) fileData;
                        sBuilder.setLength(0);
                        sBuilder.append(twoHyphens);
                        sBuilder.append(boundary);
                        sBuilder.append(lineEnd);
                        sBuilder.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"")
                                .append(file.getName()).append('"').append(lineEnd);
                        sBuilder.append("Content-Type: application/octet-stream; charset=").append(UTF_8).append(lineEnd);
                        sBuilder.append(lineEnd);
                        dataOutputStream.write(sBuilder.toString().getBytes());

                        FileInputStream fileInputStream = new FileInputStream(file);
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = fileInputStream.read(bytes)) != -1) {
                            dataOutputStream.write(bytes, 0, len);
                        }
                        dataOutputStream.write(end_data_real);
                        KGTools.closeIO(fileInputStream);
                        KGLog.v(_TAG, "[KGHttp|doPostKeyValueAndFiles] read file end: ", file);
                    } else if (fileData instanceof Uri) {
                        Uri uri = (Uri) fileData;
                        sBuilder.setLength(0);
                        sBuilder.append(twoHyphens);
                        sBuilder.append(boundary);
                        sBuilder.append(lineEnd);
                        sBuilder.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"")
                                .append(uri.getLastPathSegment()).append('"').append(lineEnd);
                        sBuilder.append("Content-Type: application/octet-stream; charset=").append(UTF_8).append(lineEnd);
                        sBuilder.append(lineEnd);
                        dataOutputStream.write(sBuilder.toString().getBytes());

                        ParcelFileDescriptor parcelFileDescriptor = KGTools.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
                        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = fileInputStream.read(bytes)) != -1) {
                            dataOutputStream.write(bytes, 0, len);
                        }
                        dataOutputStream.write(end_data_real);
                        KGTools.closeIO(parcelFileDescriptor, fileInputStream);
                        KGLog.v(_TAG, "[KGHttp|doPostKeyValueAndFiles] read file end: ", uri);
                    }
                }
            } else {
                KGLog.d(_TAG, "[KGHttp|doPostKeyValueAndFiles] fileParams is null");
            }

            byte[] end_data = (twoHyphens + boundary + twoHyphens + lineEnd).getBytes();// 定义最后数据分隔线，即--加上boundary再加上--。
            // Without this closing delimiter the server cannot tell that the last part has ended.
            dataOutputStream.write(end_data);
            dataOutputStream.flush();

            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setConnection(connection);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            KGTools.closeIO(dataOutputStream, outputStream);
            response.finish();
        }
    }

    /**
     * Sends requestBody.json as the raw body, encoded in UTF-8. The log line is built before
     * connecting, so it records the url and json even when the connection fails.
     */
    private static void doRequestJson(KGRequest request) {
        // 内容输出流
        OutputStream outputStream = null;
        KGLog.d(_TAG, new StringBuilder(StrUtil.length(request.url) + 64 + StrUtil.length(request.requestBody.json))
                .append("[KGHttp|doRequestJson]==> ")
                .append("url:\n").append(request.url)
                .append("\nparams:\n").append(request.requestBody.json).toString());

        KGResponse response = new KGResponse();
        response.setRequest(request);
        try {
            final URL url = new URL(request.url);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setRequestProperty("accept-encoding", "gzip");
            connection.setRequestProperty("connection", "keep-alive");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", request.requestBody.contentType);
            connection.setInstanceFollowRedirects(true);//设置是否应根据需要自动执行 HTTP 重定向
            addHeaders(connection, request.headers);

            outputStream = connection.getOutputStream();
            final String json = request.requestBody.json;
            // An empty or null json still opens the output stream and sends a POST with an empty
            // body.
            if (TextUtils.isEmpty(json)) {
                KGLog.d(_TAG, "[KGHttp|doRequestKeyAndValue]==> json is null & url:\n" + request.url);
                outputStream.write(new byte[0]);
            } else {
                outputStream.write(json.getBytes(UTF_8));
            }

            outputStream.flush();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setConnection(connection);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            KGTools.closeIO(outputStream);
            response.finish();
        }
    }

    /**
     * Sends a GET, appending params to request.url as a query string and encoding the values only
     * when isUseEncode is set. Example: url U with ["a","1","b","2"] becomes U + "?a=1&b=2". No
     * output stream is opened.
     */
    private static void doGet(KGRequest kgRequest) {
        HttpURLConnection getHttpURLCon = null;
        final KGResponse response = new KGResponse();
        response.setRequest(kgRequest);
        try {
            final StringBuilder sb = new StringBuilder(kgRequest.url);
            final ArrayList<String> bodyParams = kgRequest.requestBody.params;
            if (bodyParams != null && !bodyParams.isEmpty()) {
                sb.append("?");
                for (int i = 0; i < bodyParams.size(); i += 2) {
                    if (kgRequest.isUseEncode) {
                        sb.append(bodyParams.get(i)).append('=').append(URLEncoder.encode(bodyParams.get(i + 1), UTF_8)).append('&');
                    } else {
                        sb.append(bodyParams.get(i)).append('=').append(bodyParams.get(i + 1)).append('&');
                    }
                }
                sb.setLength(sb.length() - 1);
            }

            final String strUrl = sb.toString();
            KGLog.d("[sdk-log-http|KGHttp|doGet]", strUrl);

            // A malformed URL throws MalformedURLException here, and the attempt ends with code
            // -2.
            final URL url = new URL(strUrl);
            getHttpURLCon = (HttpURLConnection) url.openConnection();
            getHttpURLCon.setRequestMethod(kgRequest.requestMethod);
            getHttpURLCon.setConnectTimeout(kgRequest.timeout);
            getHttpURLCon.setReadTimeout(kgRequest.timeout);
            getHttpURLCon.setRequestProperty("Charset", UTF_8);
            getHttpURLCon.setUseCaches(false);
            getHttpURLCon.setRequestProperty("accept-encoding", "gzip");//服务器数据压缩
            getHttpURLCon.setInstanceFollowRedirects(true);//设置是否应根据需要自动执行 HTTP 重定向
            addHeaders(getHttpURLCon, kgRequest.headers);

            // With no body to write, getResponseCode is what connects and sends the GET, using
            // timeout for both the connect and the read.
            response.setCode(getHttpURLCon.getResponseCode());
            response.setMessage(getHttpURLCon.getResponseMessage());
            response.setConnection(getHttpURLCon);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            response.finish();
        }
    }

    /**
     * Returns the body stream, unwrapped from gzip when Content-Encoding is gzip in any letter
     * case. Returns null when getInputStream throws, which HttpURLConnection does for error
     * statuses such as 404, so those bodies are never read through here.
     */
    static InputStream unzipInputStream(HttpURLConnection connection) {
        InputStream inputStream = null;
        // 将网络上返回的数据以流的形式读入，inputStream是输入流对象
        try {
            inputStream = connection.getInputStream();
        } catch (Exception e0) {
            KGLog.d(_TAG, "[KGHttp | unzipInputStream] ==> get input stream failed:", e0);
            return null;
        }

        String contentEncoding = connection.getContentEncoding();
        if (contentEncoding != null && contentEncoding.toLowerCase().equals("gzip")) {
            KGLog.v(_TAG, "[KGHttp | unzipInputStream] ==> need unzip InputStream");
            try {
                // The GZIPInputStream constructor reads the gzip header at once, so a bad header
                // fails here rather than during later reads.
                inputStream = new GZIPInputStream(inputStream);
            } catch (Exception e1) {
                //出现异常，inputStream即为第一次读出的inputStream对象
                KGLog.d(_TAG, "[KGHttp | unzipInputStream] ==> unzip input stream failed:", e1);
            }
        }

        return inputStream;
    }

    /**
     * headers is a flat list of alternating names and values, for example ["H1","v1","H2","v2"];
     * an odd length throws IndexOutOfBoundsException.
     */
    private static void addHeaders(HttpURLConnection connection, ArrayList<String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (int i = 0; i < headers.size(); i += 2) {
            connection.setRequestProperty(headers.get(i), headers.get(i + 1));
        }
    }
}
