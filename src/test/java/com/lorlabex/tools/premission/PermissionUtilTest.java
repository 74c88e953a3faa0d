/*
 * Checks how PermissionUtil and KGPermissions turn storage permissions into the media permissions
 * requested at runtime, and turn the answers back. Tests start UnityHost and drive the Unity
 * bridge through exec. They answer the permission request raised on the top activity by hand and
 * read the JSON sent back under nativeKGToolsPermissionsResult. Listeners registered with
 * KGPermissions are removed in a finally block so they do not outlive the test.
 */
package com.lorlabex.tools.premission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.lorlabex.sos.UnityHost.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGPermissions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How permission results are matched back to what was asked (the app targets 34 on API 35). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class PermissionUtilTest {

    @Test
    public void storageMapsToMediaPermissionsAndEmptyEntriesAreDropped() throws Exception {
        UnityHost.start(new Intent());
        // WRITE_EXTERNAL_STORAGE expands to READ_MEDIA_IMAGES and READ_MEDIA_VIDEO ahead of
        // CAMERA, keeping the caller's order.
        assertArrayEquals(new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, CAMERA},
                PermissionUtil.compatiblePermissions(WRITE_EXTERNAL_STORAGE, CAMERA));
        // An empty entry is dropped instead of being requested.
        assertArrayEquals(new String[]{CAMERA}, PermissionUtil.compatiblePermissions("", CAMERA));
    }

    @Test
    public void aTypeCountsAsGrantedOnlyWhenAllItsPermissionsAre() throws Exception {
        UnityHost.start(new Intent());
        // Names the game object that bridge results are addressed to, which lastJson later looks
        // up by message name.
        exec("com.lorlabex.tools.unity.UnityBridge setGameObject [\"KGTools\"]");
        // Asks for codes 1 and 2, with an alert whose fields are all empty strings.
        exec("com.lorlabex.tools.unity.UnityBridge requestDevicePermission [{\"permissions\":[1,2],"
                + "\"alert\":{\"go\":\"\",\"content\":\"\",\"forbid\":\"\"}}]");
        // Gives the request time to reach the top activity before its last permission request is
        // inspected.
        exec("wait 600");
        // The player allows the videos and the camera, not the images.
        Activity splash = UnityHost.top();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Uses -1 (denied) for READ_MEDIA_IMAGES and 0 (granted) for the rest, matched by name so
        // the order of the requested array does not matter.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = READ_MEDIA_IMAGES.equals(request.requestedPermissions[i]) ? -1 : 0;
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        UnityHost.settle();

        JSONObject result = UnityHost.lastJson("nativeKGToolsPermissionsResult");
        JSONArray codes = result.getJSONArray("permissions");
        for (int i = 0; i < codes.length(); i++) {
            // The expected value is 2 for code 1 and 1 for the other code; the message names the
            // code so a failure shows which one mismatched.
            assertEquals("code " + codes.getInt(i), codes.getInt(i) == 1 ? 2 : 1, result.getJSONArray("grantResults").getInt(i));
        }
        // The result holds exactly the two codes asked for.
        assertEquals(2, codes.length());
    }

    @Test
    public void everyListenerReadsTheImagesResultAsTheStorageResult() throws Exception {
        UnityHost.start(new Intent());
        final List<String> seen = new ArrayList<>();
        // Each listener records the array length and the grant value at READ_EXTERNAL_STORAGE; if
        // that permission were absent, indexOf would give -1 and the array access would throw.
        ActivityCompat.OnRequestPermissionsResultCallback first = (code, permissions, grantResults) ->
                seen.add(permissions.length + " " + grantResults[Arrays.asList(permissions).indexOf(READ_EXTERNAL_STORAGE)]);
        ActivityCompat.OnRequestPermissionsResultCallback second = (code, permissions, grantResults) ->
                seen.add(permissions.length + " " + grantResults[Arrays.asList(permissions).indexOf(READ_EXTERNAL_STORAGE)]);
        KGPermissions.registerRequestPermissionsResultCallback(first);
        KGPermissions.registerRequestPermissionsResultCallback(second);
        try {
            // Only the two media permissions arrive, video denied and images granted; the
            // listeners should see three entries, with READ_EXTERNAL_STORAGE added and carrying
            // the images value 0.
            UnityHost.launcher.onRequestPermissionsResult(7, new String[]{READ_MEDIA_VIDEO, READ_MEDIA_IMAGES}, new int[]{-1, 0});
        } finally {
            KGPermissions.unregisterRequestPermissionsResultCallback(first);
            KGPermissions.unregisterRequestPermissionsResultCallback(second);
        }
        // Both listeners receive the same rewritten arrays, so the translation applies to every
        // registered callback, not just the first.
        assertEquals("[3 0, 3 0]", seen.toString());
    }
}
