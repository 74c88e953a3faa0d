// Stand-in for Samsung cloud gaming's CloudDevCallback (Samsung SDK, not on Maven Central).
package com.samsung.android.game.cloudgame.dev.sdk;

import java.util.Map;

public interface CloudDevCallback {

    void onSuccess(String tag, Map<String, String> kinds);

    void onError(String tag, String reason);
}
