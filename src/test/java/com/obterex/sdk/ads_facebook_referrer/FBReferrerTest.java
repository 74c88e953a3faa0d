/*
 * Checks how a Unity call for the install referrer is answered. exec passes CALL to
 * FBReferrerHelper.callFromUnity, which queries an install-referrer content provider for app id
 * 880011 and sends each row it finds back as an onFBReferrer message. Providers are registered one
 * at a time, which shows the lookup order: with none there is no message, the Instagram provider
 * is used when it is alone, and the Facebook provider wins once both exist.
 */
package com.obterex.sdk.ads_facebook_referrer;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorlabex.sos.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Facebook install referrer as Unity asks for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class FBReferrerTest {

    /**
     * The last argument, 880011, is the app id that ReferrerProvider matches against the query
     * URI's last path segment; onFBReferrer is the name the answers are read back under.
     */
    static final String CALL = "com.obterex.sdk.ads_facebook_referrer.FBReferrerHelper callFromUnity [\"Ads\",\"onFBReferrer\",\"880011\"]";

    /** The referrer provider of the Facebook (or Instagram) app: one install of the app id 880011. */
    public static class ReferrerProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor throws if a row's length differs from the projection's, so the helper
            // must ask for exactly three columns; the assertions read them back as
            // install_referrer, is_ct and actual_timestamp.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("880011".equals(uri.getLastPathSegment())) {
                // The provider's own authority goes into the referrer JSON, so every answer shows
                // which provider produced it.
                cursor.addRow(new Object[]{"{\"campaign\":\"spring\",\"via\":\"" + uri.getAuthority() + "\"}", 1, 1734200000L});
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Robolectric attaches a live instance under the authority, and the shadow package manager is
     * told about it so that resolving the authority finds it.
     */
    private static void installProvider(String pkg, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = pkg;
        info.name = ReferrerProvider.class.getName();
        Robolectric.buildContentProvider(ReferrerProvider.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
    }

    @Test
    public void referrerOfFacebookElseInstagramGoesToUnityAndNoneGivesNoAnswer() throws Exception {
        UnityHost.start(new Intent());
        exec(CALL);
        // With no provider registered, the call must send nothing at all, not even an empty
        // answer.
        assertTrue(messages("onFBReferrer").isEmpty());

        installProvider("com.instagram.android", "com.instagram.contentprovider.InstallReferrerProvider");
        exec(CALL);
        // install_referrer arrives as a JSON string inside the message, which is why it is parsed
        // a second time.
        JSONObject referrer = lastJson("onFBReferrer");
        assertEquals(1, referrer.getInt("is_ct"));
        assertEquals(1734200000L, referrer.getLong("actual_timestamp"));
        assertEquals("com.instagram.contentprovider.InstallReferrerProvider",
                new JSONObject(referrer.getString("install_referrer")).getString("via"));

        installProvider("com.facebook.katana", "com.facebook.katana.provider.InstallReferrerProvider");
        exec(CALL);
        assertEquals("com.facebook.katana.provider.InstallReferrerProvider",
                new JSONObject(lastJson("onFBReferrer").getString("install_referrer")).getString("via"));
        // Two messages in total means each call that found a provider sent exactly one message.
        assertEquals(2, messages("onFBReferrer").size());
    }
}
