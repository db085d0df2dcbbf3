/*
 * Tests the push service and the install referrer. push builds a message bundle, delivers it to an
 * FCM service built by Robolectric, and returns notification 0, or null if none was posted. The
 * referrer test broadcasts an install referrer and checks where it is stored and logged.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.utils.FCM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushAndReferrerTest extends AppTestBase {
    Notification push(String msg, String title, String action) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putString("msgTitle", title);
        data.putString("action", action);
        Robolectric.setupService(FCM.class).onMessageReceived(new RemoteMessage(data));
        // Only notification id 0 is read, so each push is expected to post under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsPage() {
        // A message missing either its body or its title posts no notification.
        assertNull(push("גוף", null, "names"));
        assertNull(push(null, "כותרת", "names"));

        Notification notification = push("גוף", "כותרת", "https://link.example/news");
        assertEquals("כותרת", shadowOf(notification).getContentTitle().toString());
        // The pending intent's saved intent shows which activity opens and with what extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://link.example/news", open.getStringExtra("url"));

        // A store link travels under "app", and the "names" action as a "names" extra, the extras
        // the main activity reacts to.
        open = shadowOf(push("גוף", "כותרת", "market://details?id=x").contentIntent).getSavedIntent();
        assertEquals("market://details?id=x", open.getStringExtra("app"));
        open = shadowOf(push("גוף", "כותרת", "names").contentIntent).getSavedIntent();
        assertTrue(open.hasExtra("names"));
    }

    @Test
    public void theInstallReferrerIsSavedAndHandedToTheCampaignReceiver() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // Idling the looper delivers the broadcast before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", PreferenceManager.getDefaultSharedPreferences(app).getString("user_source", null));
        // The first GoogleAnalytics log entry shows that the same referrer reached the campaign
        // receiver.
        assertEquals("campaign utm_source=friend", ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
    }
}
