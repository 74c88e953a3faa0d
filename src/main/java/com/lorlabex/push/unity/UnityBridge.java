/*
 * Connects the Unity game to the native push module through static methods. Unity calls in to
 * schedule or cancel local notifications and to install a push handler. That handler sends device
 * tokens and push messages back to Unity with UnitySendMessage, addressed to the game object
 * stored by setGameObject. Because each callback reads that name when it fires, setGameObject
 * should be called before tokens or messages arrive.
 */
package com.lorlabex.push.unity;

import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    /**
     * Target Unity object name, read at send time, so changing it redirects all later callbacks.
     */
    private static String GAME_OBJECT;

    public static void setGameObject(String gameObject) {
        KGLog.i("[sdk-log-push]", "[UnityBridge|setGameObject]==> ", gameObject);
        GAME_OBJECT = gameObject;
    }

    public static void sendNotification(String notifyName, String title, String alert, String moreInfo, String sound, int interval) {
        // The log line covers five values in the order notifyName, title, alert, sound, moreInfo,
        // and leaves out interval.
        KGLog.i_F("[sdk-log-push]", "[UnityBridge|from-unity]==> n:{0},t:{1},m:{2},s:{3},d:{4}", notifyName, title, alert, sound, moreInfo);
        KGPush.helper.sendLocalNotification(notifyName, title, alert, moreInfo, sound, interval);
    }

    public static void cancelAllNotification() {
        KGLog.i("[sdk-log-push]", "[UnityBridge|cancelAllNotification|from-unity]");
        KGPush.helper.cancelAllNotificationAndAlarm();
    }

    public static void setPushNotificationHandler() {
        KGLog.i("[sdk-log-push]", "[UnityBridge|setPushNotificationHandler]");
        KGPush.helper.setPushNotificationHandler(new KGPush.PushNotificationHandler() {
            @Override
            public void receivePushDeviceToken(String token) {
                KGLog.i("[sdk-log-push]", "[UnityBridge|to-unity|receivePushDeviceToken]==> token: ", token);
                // The second argument names the Unity-side receiver method, so it must match a
                // method on the target game object.
                UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativePushDeviceToken", token);
            }

            @Override
            public void receivePushNotificationMessage(String pushMsg) {
                KGLog.i("[sdk-log-push]", "[UnityBridge|to-unity|receivePushNotificationMessage]==> pushMsg: ", pushMsg);
                UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativePushNotificationMessage", pushMsg);
            }
        });
    }

}
