// Stand-in for the VK SDK's login screen (com.vk:androidsdk, an AAR): it finishes at once with the
// account or failure set up on VK as its result.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VKAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent()
                .putExtra(VK.EXTRA_TOKEN, VK.account)
                .putExtra(VK.EXTRA_AUTH_ERROR, VK.authError);
        setResult(VK.account != null ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
