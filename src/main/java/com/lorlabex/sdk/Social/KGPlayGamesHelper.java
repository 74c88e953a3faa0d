/*
 * Signs the player in through Play Games and returns the server-side access string plus the
 * player's name and ID as JSON to a KGSDK.SocialAuthHandler. playGamesInit must run first to
 * create the sign-in client and, when the player is not yet authenticated, to start a sign-in
 * whose outcome is only logged. playGamesLogin then requests server-side access, handleAuthToken
 * fetches the current player on success, and the failures route through handleAuthFailed with
 * error code 42101. Results arrive asynchronously through task listeners.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class KGPlayGamesHelper {

    private static KGPlayGamesHelper instance;

    /**
     * Null until playGamesInit succeeds; playGamesLogin checks it and fails with "PlayGames: not
     * init" while it is null.
     */
    private GamesSignInClient gamesSignInClient;
    /**
     * Stored by the public playGamesLogin and read by every later listener, so a second login
     * replaces the handler an earlier pending request will report to.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    public static KGPlayGamesHelper getInstance() {
        if (null == instance) {
            instance = new KGPlayGamesHelper();
        }

        return instance;
    }

    public void playGamesInit(Activity activity) {
        try {
            this.gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            // The check runs asynchronously; its result only decides whether to call signIn and is
            // logged, never passed to a handler.
            this.gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                try {
                    KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] isSuccessful: " + isAuthenticatedTask.isSuccessful());

                    boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());
                    KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] isAuthenticated: " + isAuthenticated);

                    if (!isAuthenticated) {
                        Task<AuthenticationResult> task = this.gamesSignInClient.signIn();
                        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] signIn.isSuccessful: " + task.isSuccessful());

                        // Assumed true and cleared when the task is not successful or not
                        // authenticated; the flag is only logged.
                        boolean isSignInAuthenticated = true;

                        if (!task.isSuccessful() || !task.getResult().isAuthenticated()) {
                            isSignInAuthenticated = false;
                        }

                        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] signIn.isAuth: " + isSignInAuthenticated);
                    }
                } catch (Throwable tr) {
                    // Errors from reading task results, such as getResult on a failed task, are
                    // logged and swallowed here.
                    KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] parse auth result failed", tr);
                }
            });
        } catch (Throwable tr) {
            KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] init failed", tr);
        }
    }

    public void playGamesLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
        this.socialAuthHandler = socialAuthHandler;
        this.playGamesLogin();
    }

    private void playGamesLogin() {
        if (null == gamesSignInClient) {
            KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] Please call method 'playGamesInit' first");
            this.handleAuthFailed("PlayGames: not init");
            return;
        }

        String googleClientId = KGSDK.getInstance().getConfig().getGoogleClientId();
        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] googleClientId: " + googleClientId);

        // Passing false does not force a refresh token to be issued along with the server-side
        // access string.
        gamesSignInClient.requestServerSideAccess(googleClientId, false).addOnCompleteListener(serverSideAccessTask -> {
            if (serverSideAccessTask.isSuccessful()) {
                KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] request server access successful");
                String serverAuthToken = serverSideAccessTask.getResult();
                this.handleAuthToken(KGSDK.getInstance().getContext(), serverAuthToken);
            } else {
                Exception ex = serverSideAccessTask.getException();

                // Stays null when the task failed without an exception, so the message then reads
                // "PlayGames: request server failed, null".
                String errMsg = null;
                if (null != ex) {
                    errMsg = ex.getMessage();
                }

                KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] request server access failed: " + errMsg, ex);

                // handleAuthFailed calls the handler directly, so this guards against a null one.
                if (null != socialAuthHandler) {
                    this.handleAuthFailed("PlayGames: request server failed, " + errMsg);
                }
            }
        });
    }

    private void handleAuthToken(Activity activity, String serverAuthToken) {
        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] isAuthenticated is true");

        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(currentPlayerTask -> {
            // A failed task is treated like a null player, and both end in handleAuthFailed.
            Player player = currentPlayerTask.isSuccessful() ? currentPlayerTask.getResult() : null;
            if (null != player) {
                JSONObject jObj = new JSONObject();
                JsonUtil.put(jObj, "errorCode", 0);
                JsonUtil.put(jObj, "errorMessage", "ok");

                JsonUtil.put(jObj, "socialName", player.getDisplayName());
                // No email is available from this flow, so an empty string keeps the same keys as
                // the Google sign-in result.
                JsonUtil.put(jObj, "socialEmail", "");
                JsonUtil.put(jObj, "socialId", player.getPlayerId());
                JsonUtil.put(jObj, "socialToken", serverAuthToken);

                String dataJson = jObj.toString();
                KGLog.i("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] socialId: ", player.getPlayerId());

                socialAuthHandler.socialAuthFinish(dataJson);
            } else {
                KGLog.d("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] get current player failed");
                this.handleAuthFailed("PlayGames: get current player failed");
            }
        });
    }

    /**
     * Builds the common failure JSON, error code 42101 with the given message, and sends it to the
     * stored handler, which must be set.
     */
    private void handleAuthFailed(String errMsg) {
        JSONObject jObj = new JSONObject();
        JsonUtil.put(jObj, "errorCode", 42101);
        JsonUtil.put(jObj, "errorMessage", errMsg);

        this.socialAuthHandler.socialAuthFinish(jObj.toString());
    }
}
