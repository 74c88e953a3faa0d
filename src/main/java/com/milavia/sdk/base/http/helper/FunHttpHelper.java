/*
 * Sends HTTP requests through one shared FunHttpClient that is created when the class loads, and
 * adds URL encoding helpers, a Content-Length reader and connectivity checks. send hands the
 * request to the client's executor and reports back through the callback, while sendSync runs on
 * the calling thread and returns the response. isNetworkAvailable looks for any connected network.
 * On Android 6 and later it then defers to isNetworkOnline, which checks whether the active
 * network has been validated.
 */
package com.milavia.sdk.base.http.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.impl.FunHttpClient;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.http.interfaces.IFunHttpClient;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunStrUtil;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * @Description Facade Class for HTTP request
 */
public final class FunHttpHelper {

    /**
     * Every send and sendSync goes through this one instance, so an executor set on it by
     * initClient applies to all later asynchronous calls.
     */
    private static final IFunHttpClient sClient;

    static {
        sClient = new FunHttpClient();
    }

    public static void send(FunRequest request, FunCallback callback) {
        sClient.call(request, callback);
    }

    public static FunResponse sendSync(FunRequest request) {
        return sClient.callSync(request);
    }

    public static String encode(String content) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+", and a literal "+" is
            // already escaped as "%2B". The replace therefore touches only spaces, for example "a
            // b" becomes "a%20b".
            return URLEncoder.encode(content, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            FunLog.e("[FunHttpHelper|encode] encode failed: {0}", content, e);
            // Null means the input could not be encoded, and that includes null content, since
            // URLEncoder.encode throws NullPointerException for it. Callers must check for null.
            return null;
        }
    }

    public static String decode(String content) {
        try {
            // Malformed escapes such as a lone "%" make URLDecoder throw IllegalArgumentException,
            // and that ends in the null return below.
            return URLDecoder.decode(content, "UTF-8");
        } catch (Exception e) {
            FunLog.e("[FunHttpHelper|decode] decode failed: {0}", content, e);
            return null;
        }
    }

    public static long responseContentLength(HttpURLConnection conn) {
        // -1L is the fallback handed to FunStrUtil.toLong for a Content-Length header it cannot
        // turn into a number.
        return FunStrUtil.toLong(conn.getHeaderField("Content-Length"), -1L);
    }

    /**
     * check connectivity is available
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            final NetworkInfo[] networkInfoArray = cm.getAllNetworkInfo();
            // The loop stops at the first network in CONNECTED state. Networks that are merely
            // connecting do not count.
            for (NetworkInfo networkInfo : networkInfoArray) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6
                        // On API 23+ a connected network is not enough. The answer comes only from
                        // the validation check on the active network, and the remaining entries
                        // are never examined.
                        return isNetworkOnline(context);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException when network-state permission is missing,
            // is logged, and the method then returns false.
            FunLog.w("[FunHttpHelper|isNetworkAvailable] network status error", e);
        }
        return false;
    }

    // API LEVEL 23
    public static boolean isNetworkOnline(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager)context.getApplicationContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null from either lookup makes the chained calls throw, and the catch below handles
            // that.
            Network network = connManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable e) {
           FunLog.w("[FunHttpHelper|isNetworkOnline] check network failed", e);
        }
        // Reached only when the check throws. The network is then reported as online rather than
        // blocking requests.
        return true;
    }
}
