/*
 * Drives the dialer fragment on page 0 by clicking its keypad and buttons, then reads the
 * fragment's adapter, its static input field and the intents the activity starts. The @Before
 * method adds three contacts and waits for the adapter to exist, so each test starts from a loaded
 * list. expectNames then waits for each asynchronous filter to settle. The tests cover filtering
 * by digits and by letters, looking up an unknown number, the edit and intent actions of the keys,
 * a recreated view, and leaving before loading ends.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.adapters.DialerContactsAdapter;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.fragments.DialerFragment;
import com.velvalix.callid.app.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class DialerTest extends AppTestBase {
    MainActivity activity;
    DialerFragment dialer;
    View view;

    @Before
    public void openTheDialer() throws Exception {
        grantPermissions();
        saveToken();
        addContact("אמא", "052-1111111", "mom");
        addContact("Alice", "+972533333333", "alice");
        addContact("יוסי כהן", "03-6444444", "yossi");
        activity = Robolectric.setupActivity(MainActivity.class);
        // The dialer is taken as the first fragment the manager holds, the pager's first page.
        dialer = (DialerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        view = dialer.getView();
        // The adapter is set only once the contacts load off the test thread, so the tests may
        // read it only after this wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialer.adapter != null;
            }
        });
    }

    /**
     * Indexed by digit value, so DIGITS[d] is the key view for digit d.
     */
    static final int[] DIGITS = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
            R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9};

    /**
     * Each character must be a digit from 0 to 9, because digit - '0' is used as the index into
     * DIGITS: '5' gives R.id.digit5, and any other character falls outside the array. The main
     * looper is idled once after all the clicks, so that posted work has run before the caller
     * checks.
     */
    void press(String digits) {
        for (char digit : digits.toCharArray()) {
            view.findViewById(DIGITS[digit - '0']).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Contact row(int position) {
        return (Contact) dialer.adapter.getItem(position);
    }

    /** The filter runs on its own thread: waits until the list holds just these names. */
    void expectNames(final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The counts must match first; the names are then compared in order, stopping at
                // the first difference.
                boolean same = dialer.adapter.getCount() == names.length;
                for (int i = 0; same && i < names.length; i++) same = row(i).getName().equals(names[i]);
                return same;
            }
        });
    }

    @Test
    public void keysNarrowTheListByDigitsAndByHebrewOrEnglishLetters() throws Exception {
        // With no keys pressed every contact is listed, the Hebrew names before "Alice".
        expectNames("אמא", "יוסי כהן", "Alice");
        press("052");
        expectNames("אמא");
        dialer.clear();
        // No stored number contains 343, so the match for the Hebrew contact can come only from
        // its letters on the keypad.
        press("343");
        expectNames("אמא");
        dialer.clear();
        press("254");
        expectNames("Alice");
        dialer.clear();
        // No contact matches 0779, so the list holds one placeholder row that carries the typed
        // number as its phone.
        press("0779");
        expectNames("לא ידוע");
        assertEquals("0779", row(0).getPhone());
    }

    @Test
    public void anUnknownNumberIsLookedUpThenShowsItsNameWithTheMarkAndTheRateUsFooter() throws Exception {
        // The full number belongs to no contact, so its name has to come from the API lookup.
        press("0774444444");
        expectNames("פיצריה בשכונה");
        TextView name = dialer.adapter.getView(0, null, null).findViewById(R.id.name);
        // The name is drawn after two leading spaces, and the span check below shows that an image
        // span covers the first character.
        assertEquals("  פיצריה בשכונה", name.getText().toString());
        assertEquals(1, ((Spanned) name.getText()).getSpans(0, 1, ImageSpan.class).length);

        // Filtered again, the number's cached name is found at once: a single found match shows the footer.
        view.findViewById(R.id.backspace).performClick();
        press("4");
        // The footer is found inside the list by id, and its parent's visibility tells whether it
        // is shown.
        final View footer = ((ListView) view.findViewById(R.id.nameList)).findViewById(R.id.button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((View) footer.getParent()).getVisibility() == View.VISIBLE;
            }
        });
        footer.performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void keysAndButtonsTypeClearAndSendTheirIntents() {
        // Long-pressing 0 appends "+" instead of a digit.
        press("05");
        view.findViewById(R.id.digit0).performLongClick();
        assertEquals("05+", DialerFragment.input.getText().toString());
        view.findViewById(R.id.backspace).performClick();
        assertEquals("05", DialerFragment.input.getText().toString());

        view.findViewById(R.id.fab).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:05", call.getDataString());
        view.findViewById(R.id.sendMsg).performClick();
        assertEquals("sms:05", shadowOf(activity).getNextStartedActivity().getDataString());
        view.findViewById(R.id.addContact).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("05", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        view.findViewById(R.id.backspace).performLongClick();
        assertEquals("", DialerFragment.input.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.numberContainer).getVisibility());

        // A dialed number's "+" and "-" are removed one press each, like any key.
        dialer.dial("+972-52");
        for (int i = 0; i < 7; i++) view.findViewById(R.id.backspace).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.numberContainer).getVisibility());
    }

    @Test
    public void aRecreatedViewListsEachContactOnceAndStartsWithNoKeys() throws Exception {
        press("7");
        final DialerContactsAdapter first = dialer.adapter;
        ViewPager pager = activity.findViewById(R.id.pager);
        // Jumping to page 3 and back takes page 0 off screen and returns to it; the wait below
        // holds until the fragment has built a new adapter.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(0, false);
        view = dialer.getView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialer.adapter != first;
            }
        });
        // Each of the three contacts is listed once, and the "7" pressed earlier did not carry
        // over to the new view.
        assertEquals(3, dialer.adapter.getCount());
        press("052");
        expectNames("אמא");
    }

    @Test
    public void leavingBeforeTheContactsLoadIsNoCrash() {
        // Background tasks are held back and run only after the activity is destroyed, so loading
        // finishes with no live view; the test passes if nothing throws.
        List<Runnable> tasks = holdBackgroundTasks();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        for (Runnable task : tasks) task.run();
    }

    @Test
    public void aTappedSuggestionOpensItsContactDialog() throws Exception {
        // The prefix 053 matches Alice, whose number is stored as "+972533333333" and shown below
        // as "053-3333333".
        press("053");
        expectNames("Alice");
        ((ListView) view.findViewById(R.id.nameList)).performItemClick(null, 0, 0);
        ContactDialog dialog = (ContactDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alice", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("053-3333333", ((TextView) dialog.findViewById(R.id.number)).getText().toString());
        dialog.findViewById(R.id.callBtn).performClick();
        assertEquals("tel:0533333333", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
