/*
 * Drives the push bridge through UnityHost and checks Robolectric's notification and alarm shadows
 * and the messages sent to Unity. Each test names the object and registers the handler first, and
 * the token and message callbacks are read after that. The home command puts the app in the
 * background, which decides whether a message becomes a notification or goes straight to the game.
 * A tap on a notification brings the game to the front and delivers its data once.
 */
package com.lorlabex.push;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGActivityLifecycle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** The push bridge as Unity calls it: the FCM token, remote messages, local notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class PushJobsTest {

    static final String BRIDGE = "com.lorlabex.push.unity.UnityBridge ";

    @Test
    public void remoteMessageIsANotificationInTheBackgroundAndGoesStraightToTheGameInTheForeground() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "setGameObject [\"KGPush\"]");
        exec(BRIDGE + "setPushNotificationHandler []");
        // The token is the first nativePushDeviceToken message after the handler is set.
        String token = messages("nativePushDeviceToken").get(0);
        assertTrue(token, token.contains(":APA91b"));

        exec("home");
        // A remote message arriving while in the background becomes exactly one notification with
        // its title and message.
        exec("com.google.firebase.messaging.FirebaseMessaging deliver [{\"title\":\"Raid\",\"message\":\"The boss is up\",\"raid\":\"7\"}]");
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Raid", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is up", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The tap hands on the extra fields with isClickNotification true and removes the
        // notification.
        exec("tap Raid");
        List<String> got = messages("nativePushNotificationMessage");
        JSONObject clicked = new JSONObject(got.get(got.size() - 1));
        assertEquals("7", clicked.getString("raid"));
        assertTrue(clicked.getBoolean("isClickNotification"));
        assertEquals(0, notifications().size());
        // The launcher's own extras (Unity's command line) are no push to hand on.
        assertFalse(got.contains("{}"));

        int before = messages("nativePushNotificationMessage").size();
        // The tap brought the game to the front, so this message goes to the game once and shows
        // nothing.
        exec("com.google.firebase.messaging.FirebaseMessaging deliver [{\"title\":\"Shop\",\"message\":\"New offers\"}]");
        assertEquals(before + 1, messages("nativePushNotificationMessage").size());
        // The JSON matches exactly: no isClickNotification is added when nothing was tapped.
        assertEquals("{\"title\":\"Shop\",\"message\":\"New offers\"}", lastJson("nativePushNotificationMessage").toString());
        assertEquals(0, notifications().size());
    }

    @Test
    public void localNotificationFiresByAlarmInTheBackgroundAndCancelAllClearsThem() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "setGameObject [\"KGPush\"]");
        exec(BRIDGE + "setPushNotificationHandler []");
        // Taken before scheduling; the trigger time is compared within 2 s.
        long now = System.currentTimeMillis();
        // The last argument is a delay in seconds: 60 gives now + 60_000 ms on an RTC_WAKEUP
        // alarm.
        exec(BRIDGE + "sendNotification [\"energy\",\"Energy\",\"Your energy is full\",\"{\\\"screen\\\":\\\"camp\\\"}\",\"\",60]");
        exec(BRIDGE + "sendNotification [\"daily\",\"Daily\",\"A new reward\",\"daily\",\"\",120]");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(now + 60_000, alarms.get(0).getTriggerAtMs(), 2_000);

        exec("home");
        // After 60 s only the 60 s alarm has fired, so one notification is shown.
        exec("wait 60000");
        assertEquals(1, notifications().size());
        assertEquals("Your energy is full", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Cancelling removes the shown notification and the pending 120 s alarm.
        exec(BRIDGE + "cancelAllNotification []");
        assertEquals(0, notifications().size());
        assertEquals(0, alarms().getScheduledAlarms().size());

        exec(BRIDGE + "sendNotification [\"energy\",\"Energy\",\"Your energy is full\",\"{\\\"screen\\\":\\\"camp\\\"}\",\"\",60]");
        exec("wait 60000");
        exec("tap Your energy is full");
        JSONObject clicked = lastJson("nativePushNotificationMessage");
        // The data string comes back as given.
        assertEquals("{\"screen\":\"camp\"}", clicked.getString("data"));
        assertTrue(clicked.getBoolean("isClickNotification"));

        // The click is handed on once: a later resume of the same intent sends nothing again.
        int clicks = messages("nativePushNotificationMessage").size();
        KGActivityLifecycle.instance().onResumed(UnityHost.launcher);
        assertEquals(clicks, messages("nativePushNotificationMessage").size());
    }

    private static ShadowNotificationManager notifications() {
        // Fetched afresh on each call, so every check sees the current state.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
