/*
 * Checks the app's rules through its own classes: contact name lookups and their Paper cache, name
 * labels, call duration text, number forms, the round image crop and the call events made from
 * phone states. The tests use the app, saveToken and waitFor of AppTestBase. lookUp runs
 * Contact.fetchInfo and blocks until its callback fires, so each assertion after it sees a
 * finished lookup.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkDispatcher;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.model.History;
import com.velvalix.callid.app.reciever.PhonecallReceiver;
import com.velvalix.callid.app.utils.CircleTransform;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import io.paperdb.Paper;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends AppTestBase {
    /**
     * The callback sets a one-element array, since an anonymous class can only write to a final
     * local through it; waitFor then polls that flag.
     */
    Contact lookUp(final Contact contact) throws Exception {
        final boolean[] done = {false};
        contact.fetchInfo(app, null, new Contact.ContactFetch() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        // Right after fetchInfo the contact must either be loading or already know its name; an
        // idle contact that is still unknown would mean no lookup began.
        assertTrue(contact.isLoading() || !contact.isUnknown());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return contact;
    }

    @Test
    public void aLookupReplacesOnlyAnUnknownNameAndItsResultOrErrorIsCachedForADay() throws Exception {
        // Runs first so that the lookups below have a token to send.
        saveToken();
        // A null name is replaced by the found name, and isNameitFound marks it as found.
        Contact unknown = lookUp(new Contact(null, "077-4444444", null, null));
        assertEquals("פיצריה בשכונה", unknown.getName());
        assertTrue(unknown.isNameitFound());
        // Same number without the dash and a null callback: it is answered at once from the cache
        // under the plain number, so it is not loading.
        Contact cached = new Contact("", "0774444444", null, null);
        cached.fetchInfo(app, null, null);
        assertFalse(cached.isLoading());
        assertEquals("פיצריה בשכונה", cached.getName());

        // A contact that has a name keeps it; only the spam prefix is added, and isNameitFound
        // stays false.
        Contact saved = lookUp(new Contact("המוקד", "0739999999", null, null));
        assertEquals("ספאם - המוקד", saved.getName());
        assertFalse(saved.isNameitFound());

        // A number with no answer caches an entry without a name key, and a second fetch takes the
        // unknown label from that cache instead of loading again.
        lookUp(new Contact("", "0530000000", null, null));
        assertFalse(((HashMap<?, ?>) Paper.book().read("0530000000")).containsKey("name"));
        Contact failed = new Contact("", "0530000000", null, null);
        failed.fetchInfo(app, null, null);
        assertFalse(failed.isLoading());
        assertEquals("לא ידוע", failed.getName());

        HashMap<String, String> stale = new HashMap<>();
        // 86401 seconds is one second past a day (86400), so this entry is stale and the lookup
        // asks again, replacing the old name.
        stale.put("time", String.valueOf(System.currentTimeMillis() / 1000 - 86401));
        stale.put("name", "ישן");
        Paper.book().write("0774444444", stale);
        assertEquals("פיצריה בשכונה", lookUp(new Contact("", "0774444444", null, null)).getName());

        // All the requests share one queue and its four network threads.
        int dispatchers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof NetworkDispatcher) dispatchers++;
        assertEquals(4, dispatchers);
    }

    @Test
    public void nameLabels() {
        Contact searching = new Contact("", "0501234567", null, null);
        // Set directly so that the searching label shows without a real lookup.
        searching.loading = true;
        assertEquals("מחפש...", searching.getName());
        // A null name with an empty number gives the blocked-number label.
        assertEquals("מספר חסום", new Contact(null, "", null, null).getName());
        // The text "null" counts as no name and gives the unknown label.
        assertEquals("לא ידוע", new Contact("null", "0501234567", null, null).getName());
        Contact spam = new Contact("מוקד", "0501234567", null, null);
        spam.setSpam("true");
        assertEquals("ספאם - מוקד", spam.getName());
    }

    @Test
    public void durationText() {
        // The duration is given as seconds in a string; 0 reads as not answered.
        assertEquals("לא נענתה", new History(null, new Date(), 1, "0").getDuration());
        assertEquals("59 שניות", new History(null, new Date(), 1, "59").getDuration());
        // 3600 s shows hours only, with no zero parts; 3725 s = 3600 + 2 × 60 + 5 lists all three.
        assertEquals("1 שעות", new History(null, new Date(), 1, "3600").getDuration());
        assertEquals("1 שעות 2 דקות 5 שניות", new History(null, new Date(), 1, "3725").getDuration());
    }

    @Test
    public void numberForms() {
        // localNumber passes null and empty through and turns a 972 or +972 prefix, with any
        // spaces, brackets and dashes, into a number that starts with 0.
        assertNull(BaseActivity.localNumber(null));
        assertEquals("", BaseActivity.localNumber(""));
        assertEquals("0501234567", BaseActivity.localNumber("+972 (50) 123-4567"));
        assertEquals("0501234567", BaseActivity.localNumber("972501234567"));
        // The dash goes after 050 for a mobile and after 03 for a landline; a short code such as
        // *100 is left as it is.
        assertEquals("050-1234567", BaseActivity.formatNumer("+972501234567"));
        assertEquals("03-1234567", BaseActivity.formatNumer("031234567"));
        assertEquals("*100", BaseActivity.formatNumer("*100"));
        assertEquals("+972501234567", BaseActivity.formatNumerInter("050-1234567"));
        assertTrue(BaseActivity.isFirstHebrew("אמא"));
        assertFalse(BaseActivity.isFirstHebrew("Alice"));
        assertFalse(BaseActivity.isFirstHebrew(""));
        assertFalse(BaseActivity.isFirstHebrew(null));
        // Unlike formatNumerInter, getInternationalPhone has no plus sign.
        assertEquals("972501234567", new Contact("", "0501234567", null, null).getInternationalPhone());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCircleIsTheCentredSquareOfTheImage() {
        // A 200x100 image in three bands: red for x below 50, green from 50 to 149, blue from 150.
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                source.setPixel(x, y, x < 50 ? Color.RED : x < 150 ? Color.GREEN : Color.BLUE);
        // The crop is the centred 100x100 square, x 50 to 149, all green.
        Bitmap circle = new CircleTransform().transform(source);
        assertEquals(100, circle.getWidth());
        assertEquals(100, circle.getHeight());
        assertEquals(Color.GREEN, circle.getPixel(50, 50));
        // Points 3 and 96 on the middle row lie just inside the circle of radius 50; the corner
        // (2,2) lies outside it and is transparent.
        assertEquals(Color.GREEN, circle.getPixel(3, 50));
        assertEquals(Color.GREEN, circle.getPixel(96, 50));
        assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
    }

    /**
     * Records each callback as text and feeds intents straight to onReceive with a null context,
     * so the state handling is tested without a phone.
     */
    static class Recorder extends PhonecallReceiver {
        List<String> events = new ArrayList<>();

        @Override
        protected void onCallStarted(Context ctx, String number, String type) {
            events.add(type + " " + number);
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number) {
            events.add("answered " + number);
        }

        @Override
        protected void onCallEnded(Context ctx, String number) {
            events.add("ended " + number);
        }

        void state(String state, String number) {
            onReceive(null, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        }
    }

    @Test
    public void phoneStatesBecomeIncomingAnsweredOutgoingAndEndedCalls() {
        Recorder recorder = new Recorder();
        // Brings the receiver to idle before the events are cleared, so the list holds only what
        // follows.
        recorder.state(TelephonyManager.EXTRA_STATE_IDLE, "0");
        recorder.events.clear();
        recorder.state(TelephonyManager.EXTRA_STATE_RINGING, "0521111111");
        // A repeated ringing state adds no second incoming event.
        recorder.state(TelephonyManager.EXTRA_STATE_RINGING, "0521111111");
        // Offhook after ringing is the answer; the number comes from the ringing state, since this
        // intent carries none.
        recorder.state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        recorder.state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Ringing then idle with no offhook gives incoming and ended, but no answered.
        recorder.state(TelephonyManager.EXTRA_STATE_RINGING, "0542222222");
        recorder.state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The outgoing and ended events take their number from this intent, since the offhook and
        // idle intents carry none.
        recorder.onReceive(null, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0533333333"));
        recorder.state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        recorder.state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(Arrays.asList("incoming 0521111111", "answered 0521111111", "ended 0521111111",
                "incoming 0542222222", "ended 0542222222", "outgoing 0533333333", "ended 0533333333"), recorder.events);
    }
}
