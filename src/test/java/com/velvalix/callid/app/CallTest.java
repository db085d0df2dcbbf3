/*
 * Drives CallReceiver with hand-built phone-state and outgoing-call intents, calling onReceive
 * directly. The tests check the banner's text, window, position, timing and removal, the screens
 * that open after a call, and the WhatsApp decline flow. Each test starts with an idle phone, the
 * static views cleared and one contact, "אמא" at 052-1111111. Six of the seven tests call ready()
 * first to grant the permissions and fetch a token.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvalix.callid.app.activities.ContactActivity;
import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.activities.WhatsappdenyActivity;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.fragments.HistoryFragment;
import com.velvalix.callid.app.reciever.CallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Caller ID, the WhatsApp decline and the screen after a call, driven by the phone's broadcasts.
 */
public class CallTest extends AppTestBase {
    @Before
    public void idlePhone() {
        // An idle broadcast first, so any call state left in the receiver's static fields by an
        // earlier test is reset.
        phone(TelephonyManager.EXTRA_STATE_IDLE, "0");
        // These static views outlive a test in the same JVM, so they are cleared by hand.
        HistoryFragment.view = null;
        CallReceiver.calleridView = null;
        addContact("אמא", "052-1111111", "mom");
    }

    /** As the phone delivers it: a new receiver for each broadcast. */
    void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // A fresh receiver for each broadcast means that any state carried from one broadcast to
        // the next has to be static.
        new CallReceiver().onReceive(app, intent);
    }

    void ready() throws Exception {
        grantPermissions();
        saveToken();
    }

    String bannerName() {
        return ((TextView) CallReceiver.calleridView.findViewById(R.id.name)).getText().toString();
    }

    void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void ringingShowsTheBannerWithThePhonesOrTheApisNameAndSpamInRed() throws Exception {
        ready();
        // Checks that the manifest sends the phone-state broadcast to CallReceiver, since the rest
        // of the test calls onReceive directly.
        assertEquals(CallReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), 0).get(0).activityInfo.name);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        // The name comes from the phone's contacts, and the number is shown as it rang, dash kept.
        assertEquals("אמא", bannerName());
        assertEquals("052-1111111", ((TextView) CallReceiver.calleridView.findViewById(R.id.number)).getText().toString());
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windowManager.getViews().contains(CallReceiver.calleridView));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Answering leaves the banner up for about eight seconds (see the outgoing-call test);
        // 8800 ms is past that, so by then it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8800));
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        phone(TelephonyManager.EXTRA_STATE_RINGING, "0739999999");
        assertEquals("מחפש...", bannerName());
        assertEquals(View.VISIBLE, CallReceiver.calleridView.findViewById(R.id.progressBar).getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // CallReceiver.contact is the contact of the current call; waitFor idles the
                // looper so that the lookup's result reaches the banner.
                return !CallReceiver.contact.isLoading();
            }
        });
        assertEquals("ספאם - מוקד מכירות", bannerName());
        // A spam answer is drawn in red.
        assertEquals(Color.parseColor("#e8320e"), ((TextView) CallReceiver.calleridView.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(View.GONE, CallReceiver.calleridView.findViewById(R.id.progressBar).getVisibility());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Hanging up removes the banner at once, without waiting.
        assertNull(CallReceiver.calleridView);
    }

    @Test
    public void nothingShowsWithoutATokenOrWithoutAPermission() throws Exception {
        grantPermissions();
        // Permissions but no token: no banner.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        saveToken();
        // A token but one of the five permissions denied: still no banner.
        shadowOf(app).denyPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void theBannerDragsVerticallyKeepingItsPlaceAndAFlingRemovesIt() throws Exception {
        ready();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        View banner = CallReceiver.calleridView;
        // The finger moves 30 pixels down and lifts; the test expects both the banner's y and
        // startY in the default preferences to read 220.
        touch(banner, MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(banner, MotionEvent.ACTION_MOVE, 10, 100, 110);
        touch(banner, MotionEvent.ACTION_MOVE, 20, 100, 130);
        touch(banner, MotionEvent.ACTION_UP, 30, 100, 130);
        assertEquals(220, PreferenceManager.getDefaultSharedPreferences(app).getInt("startY", 0));
        assertEquals(220, ((WindowManager.LayoutParams) banner.getLayoutParams()).y);

        // A fast horizontal swipe of 300 pixels in 30 ms: the banner stays up just after it and is
        // removed within 800 ms.
        touch(banner, MotionEvent.ACTION_DOWN, 100, 400, 100);
        touch(banner, MotionEvent.ACTION_MOVE, 110, 300, 100);
        touch(banner, MotionEvent.ACTION_MOVE, 120, 200, 100);
        touch(banner, MotionEvent.ACTION_UP, 130, 100, 100);
        assertNotNull(CallReceiver.calleridView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void anOutgoingCallsBannerFadesAfterEightSeconds() throws Exception {
        ready();
        // Here the number comes only from the outgoing-call broadcast; the off-hook state that
        // follows carries none.
        new CallReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0521111111"));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("אמא", bannerName());
        // Still shown at 7.9 seconds after going off hook, gone by 8.8 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNotNull(CallReceiver.calleridView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        // A phone that gives the number with each state, and no outgoing-call broadcast.
        while (nextStarted() != null) ;
        // Here the number comes with each state, and the banner appears all the same.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "0521111111");
        assertEquals("אמא", bannerName());
        phone(TelephonyManager.EXTRA_STATE_IDLE, "0521111111");
        assertNull(CallReceiver.calleridView);
        // When the call ends, the contact screen opens.
        assertEquals(ContactActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withCallerIdForContactsOffASavedContactGetsNoBanner() throws Exception {
        ready();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calleridContacts", false).commit();
        // The +972 form still matches the contact saved as 052-1111111, so the contacts switch
        // holds back its banner; a number that is not saved still gets one.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+972521111111");
        assertNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0774444444");
        assertNotNull(CallReceiver.calleridView);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void whenACallEndsTheContactScreenOpensAndTheHistoryReloads() throws Exception {
        ready();
        Robolectric.setupActivity(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the history to finish its first load, so that the reload after the
                // call can be seen.
                return HistoryFragment.view != null && HistoryFragment.view.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        while (nextStarted() != null) ;
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The call is logged before the idle broadcast, so the history that reloads holds exactly
        // this one row.
        addCall("0521111111", "אמא", "61", 0, CallLog.Calls.INCOMING_TYPE);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent after = nextStarted();
        assertEquals(ContactActivity.class.getName(), after.getComponent().getClassName());
        // ContactActivity takes its contact from CallReceiver.contact, which still holds the call
        // that just ended.
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class, after).setup().get();
        ContactDialog dialog = (ContactDialog) ShadowDialog.getLatestDialog();
        assertEquals("אמא", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The history reloads after the call and now lists the single logged call.
                return HistoryFragment.values.size() == 1;
            }
        });
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog finishes the activity.
        assertTrue(screen.isFinishing());

        // With calleridAfter off, the end of a call opens no screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calleridAfter", false).commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1111111");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(nextStarted());
    }

    @Test
    public void withWhatsappAnIncomingCallsButtonOpensTheDeclineMessagesAndAPickOpensTheChat() throws Exception {
        ready();
        // Installing a package named com.whatsapp makes the receiver add its button view.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "052-1234567");
        View button = CallReceiver.whatsappView.findViewById(R.id.button);
        touch(button, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10, 10);
        // A tap on the button removes the banner and starts WhatsappdenyActivity with the number
        // as digits in international form: 052-1234567 gives 972521234567.
        assertNull(CallReceiver.calleridView);
        Intent decline = nextStarted();
        assertEquals(WhatsappdenyActivity.class.getName(), decline.getComponent().getClassName());
        assertEquals("972521234567", decline.getStringExtra("number"));

        String[] messages = app.getResources().getStringArray(R.array.decline_messages);
        WhatsappdenyActivity activity = Robolectric.buildActivity(WhatsappdenyActivity.class, decline).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Uri chat = shadowOf(activity).getNextStartedActivity().getData();
        // The first message is sent with a tag appended; the test turns every + in the link into
        // %20 so that it compares with Uri.encode, which writes spaces as %20.
        assertEquals("https://wa.me/972521234567/?text=" + Uri.encode(messages[0] + "#ניימיט "), chat.toString().replace("+", "%20"));
        assertTrue(activity.isFinishing());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // After a decline, the end of the call starts no contact screen.
        assertNull(nextStarted());

        activity = Robolectric.buildActivity(WhatsappdenyActivity.class, decline).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(messages.length - 1);
        // The last message in the list sends an empty text.
        assertEquals("", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text"));

        activity = Robolectric.buildActivity(WhatsappdenyActivity.class, decline).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog without a pick also finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
