/*
 * Opens a social page for a type name, using ACTION_VIEW intents on the current activity.
 * socialParameters is a JSON string, and each helper reads one key from it to build the address.
 * Facebook and Twitter first try an app URI and fall back to the web address if starting it
 * throws. The others go straight to the web address. Failures are logged, not thrown.
 */
package com.lorlabex.sharesdk;

import android.content.Intent;
import android.net.Uri;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public final class KGAppOpenUrlHelper {

    public static void openSocialPage(String socialType, String socialParameters) {
        if (socialType == null) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openSocialPage]==> app name is null");
            return;
        }

        // Lower-casing with the English locale lets "Facebook" or "VK" match; any other name is
        // only logged.
        switch (socialType.toLowerCase(Locale.ENGLISH)) {
            case "facebook":
                openFacebookPage(socialParameters);
                break;
            case "instagram":
                openInstagramPage(socialParameters);
                break;
            case "twitter":
                openTwitterPage(socialParameters);
                break;
            case "youtube":
                openYoutubePage(socialParameters);
                break;
            case "vk":
                openVKPage(socialParameters);
                break;
            case "discord":
                openDiscordPage(socialParameters);
                break;
            default:
                KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openSocialPage]==> not found app: " + socialType);
                break;
        }
    }

    /**
     * Facebook.
     */
    private static void openFacebookPage(String pageName) {
        // Facebook reads "pageName" while the other platforms read "pageId"; a missing key gives
        // "", so the address ends at the site root.
        JSONObject jsonObject = JsonUtil.buildJSONObject(pageName);
        String url = "https://www.facebook.com/" + jsonObject.optString("pageName");
        try {
            // The web address is URL-encoded into the app URI; if no app handles it, startActivity
            // throws and the catch opens the plain web address.
            String facebookUrl = "fb://facewebmodal/f?href=" + URLEncoder.encode(url, "UTF-8");
            Uri uri = Uri.parse(facebookUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openFacebookPage] open facebook app failed", e);

            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                KGTools.getActivity().startActivity(intent);
            } catch (Exception e1) {
                KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openFacebookPage] open facebook page failed", e1);
            }
        }
    }

    /**
     * Instagram.
     */
    private static void openInstagramPage(String userId) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(userId);
        String instagramUrl = "https://www.instagram.com/" + jsonObject.optString("pageId");
        try {
            Uri uri = Uri.parse(instagramUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openInstagramPage] open instagram app failed", e);
        }
    }

    /**
     * Twitter.
     */
    private static void openTwitterPage(String pageId) {
        // The same screen name feeds both the app URI and the web fallback.
        String screenName = JsonUtil.buildJSONObject(pageId).optString("pageId");
        try {
            String twitterUrl = "twitter://user?screen_name=" + screenName;
            Uri uri = Uri.parse(twitterUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openTwitterPage] open twitter app failed", e);

            try {
                // Fallback used only when the app URI could not be started.
                Uri uri = Uri.parse("https://twitter.com/" + screenName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                KGTools.getActivity().startActivity(intent);
            } catch (Exception e1) {
                KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openTwitterPage] open twitter page failed", e1);
            }
        }
    }

    /**
     * Youtube.
     */
    private static void openYoutubePage(String channel) {
        try {
            // Here the JSON parse is also inside the try, so a parse failure is logged as well.
            JSONObject jsonObject = JsonUtil.buildJSONObject(channel);
            Uri uri = Uri.parse("https://www.youtube.com/channel/" + jsonObject.optString("pageId"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openYoutubePage] open youtube failed", e);
        }
    }

    /**
     * Vk.
     */
    private static void openVKPage(String pageId) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(pageId);
        String vkUrl = "https://vk.com/" + jsonObject.optString("pageId");
        try {
            Uri uri = Uri.parse(vkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openVKPage] open vk app failed", e);
        }
    }

    /**
     * Discord.
     */
    private static void openDiscordPage(String pageId) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(pageId);
        // The value is used as an invite code appended to the invite path.
        String discordUrl = "https://discord.com/invite/" + jsonObject.optString("pageId");
        try {
            Uri uri = Uri.parse(discordUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            KGLog.w(KGShareSDK._TAG, "[KGAppOpenUrlHelper|openDiscordPage] open Discord app failed", e);
        }
    }

}
