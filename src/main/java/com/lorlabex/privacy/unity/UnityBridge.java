/*
 * Exposes static entry points that Unity calls into the privacy SDK, and sends results back with
 * UnityPlayer.UnitySendMessage. setGameObjectName must come first: it stores the receiving
 * GameObject name and registers the privacy callback, and the account methods read that stored
 * name when their results arrive. Calls that open UI are posted to the current activity's UI
 * thread through handleInMain, while updatePrivacy and restoreAccount run on the calling thread.
 */
package com.lorlabex.privacy.unity;

import android.app.Activity;

import com.lorlabex.privacy.AccountCallback;
import com.lorlabex.privacy.KGAccountDeleteInternal;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.PrivacyCallback;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

  private static String gameObject;

  public static void setGameObjectName(final String gameObject) {
    UnityBridge.gameObject = gameObject;
    KGLog.i("[sdk-log-privacy]", "[setGameObject|from-unity]==> gameObject: ", gameObject);
    // The listener captures this call's parameter, which shadows the field, so its messages go to
    // the name given here even if the field changes later.
    KGPrivacy.getInstance().initCallback(new PrivacyCallback( ) {
      @Override
      public void onPrivacyCallback(String jsonString) {
        // The converted string is only logged; Unity receives the original jsonString.
        String jsonStr = StrUtil.toString(jsonString);
        KGLog.i("[sdk-log-privacy]", "[to-unity]==> ", jsonStr);
        UnityPlayer.UnitySendMessage(gameObject, "nativePrivacyCallback", jsonString);
      }


      @Override
      public void onPermissionCallback(int grandStatus) {
        // Unity messages carry strings, so the permission status is sent as its decimal text.
        UnityPlayer.UnitySendMessage(gameObject, "nativePermissionCallback", String.valueOf(grandStatus));
      }

      @Override public void onBiCallback(JSONObject paramMap) {
        KGLog.i("[sdk-log-privacy]", "onBiCallback ==> result:" + paramMap.toString());
        UnityPlayer.UnitySendMessage(gameObject,"nativeBICallback",paramMap.toString());
      }
    });
  }

  // 打开公共隐私政策协议
  public static void openPrivacy(final String configJson) {
    KGLog.i("[sdk-log-privacy]", "[openPrivacy|from-unity]==> configJson: ", configJson);
    handleInMain(new Runnable( ) {
      @Override
      public void run() {
        KGPrivacy.getInstance().openGlobalPrivacy(configJson);
      }
    });
  }

  public static void updatePrivacy(final String configJson){
    // Runs on the calling thread instead of being posted to the UI thread.
    KGPrivacy.getInstance().updatePrivacy(configJson);
  }


  // 请求权限
  public static void requestPermission(final String permissionType) {
    KGLog.i("[sdk-log-privacy]", "[requestPermission|from-unity]==> permissionType: ", permissionType);
    handleInMain(new Runnable( ) {
      @Override
      public void run() {
        KGPrivacy.getInstance().requestPermission(permissionType);
      }
    });
  }

  // 打开隐私政策链接，传入 privacyKey
  public static void openPrivacyWeb(final String privacyKey) {
    KGLog.i("[sdk-log-privacy]", "[openPrivacyWeb｜from-unity]==>  configJson", privacyKey);
    handleInMain(new Runnable( ) {
      @Override
      public void run() {
        KGPrivacy.getInstance().openPrivacyWeb(privacyKey);
      }
    });
  }


  // restoreAccount
  @SuppressWarnings("unused")
  public static void restoreAccount(final String baseUrl, final String paramJsonStr) {
    KGLog.i("[sdk-log-privacy]", "[restoreAccount｜from-unity]==>  " + baseUrl + ";\t" + paramJsonStr);
    KGAccountDeleteInternal.INSTANCE.restoreAccount(baseUrl, paramJsonStr, new AccountCallback() {
      @Override
      public void onResult(String msg) {
        // Reads the static gameObject when the result arrives, so it depends on setGameObjectName
        // having run.
        UnityPlayer.UnitySendMessage(gameObject, "nativeRestoreAccountCallback", msg);
      }
    });
  }

  // openAccountDeleteWeb
  @SuppressWarnings("unused")
  public static void openAccountDelete(final String baseAccountDeleteWebUrl, final String paramJsonStr) {
    KGLog.i("[sdk-log-privacy]", "[openAccountDelete｜from-unity]==>  " + baseAccountDeleteWebUrl + ";\t" + paramJsonStr);
    handleInMain(new Runnable() {
      @Override
      public void run() {
        KGAccountDeleteInternal.INSTANCE.openDeleteAccountWeb(baseAccountDeleteWebUrl, paramJsonStr, new AccountCallback() {
          @Override
          public void onResult(String s) {
            UnityPlayer.UnitySendMessage(gameObject, "nativeDeleteAccountCallback", s);
          }
        });
      }
    });
  }

  /**
   * Same UI-thread call as openPrivacy, differing only in the log line.
   */
  public static void openGlobalPrivacy(final String configJson){
    KGLog.i("[sdk-log-privacy]", "[openGlobalPrivacy｜from-unity]==>  " + configJson);
    handleInMain(new Runnable() {
      @Override public void run() {
        KGPrivacy.getInstance().openGlobalPrivacy(configJson);
      }
    });
  }

  /**
   * runOnUiThread runs the task at once if already on the UI thread and otherwise queues it;
   * KGTools.getActivity must return a live activity.
   */
  private static void handleInMain(Runnable r) {
    Activity activity = KGTools.getActivity();
    activity.runOnUiThread(r);
  }
}
