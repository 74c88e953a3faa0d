/*
 * Test support for the Fun base modules. start() launches the Unity host and hands its launcher
 * and application context to FunSdk. loaded() stands in for a browser finishing its pages. It
 * walks every window root for WebViews, calls onPageFinished on each one that has a last loaded
 * URL, settles the looper and returns the last such URL.
 */
package com.obterex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the host for the Fun base modules. The Fun base is one per process and takes the first
 * launcher it sees; each test's launcher is a new process's, so the Fun base is given it here.
 */
public final class FunHost {

    /**
     * FunSdk takes the activity given to it here, not the first one the process saw, so each
     * test's own launcher is the one it uses.
     */
    public static void start() throws Exception {
        UnityHost.start(new Intent());
        FunSdk.setActivity(UnityHost.launcher);
        FunSdk.setAppContext(UnityHost.launcher.getApplicationContext());
    }

    /**
     * The pages of the WebViews on screen finish loading, as the browser does once it has them
     * (Robolectric's WebView loads nothing); returns the last one's URL, or null with none loading.
     */
    public static String loaded() throws Exception {
        // The URL stays null when no WebView on screen has loaded anything. Callers use that to
        // check that every popup is gone.
        String url = null;
        for (View root : UnityHost.roots()) {
            for (WebView web : webViews(root, new ArrayList<>())) {
                String page = ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl();
                if (page != null) {
                    // onPageFinished is called on each WebView with a loaded page, every time
                    // loaded() runs.
                    web.getWebViewClient().onPageFinished(web, page);
                    url = page;
                }
            }
        }
        // Settling lets whatever onPageFinished posted run before the caller checks the result.
        UnityHost.settle();
        return url;
    }

    /**
     * Depth first, children in index order, so a later window's WebView comes later. A WebView's
     * own children are not searched.
     */
    private static List<WebView> webViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
