/*
 * Checks the call history tab, whose adapter and view are static fields of HistoryFragment. Each
 * test starts from three calls in the call log and a null adapter, opens the main activity, and
 * waits until all three rows show and the lookups for the two unknown numbers have answered. Rows
 * are read by building them from the adapter. The tests cover row contents, overlapping reloads, a
 * slow first registration, tap and long-press actions, and the path through the permission button.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.fragments.HistoryFragment;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.model.History;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class HistoryTest extends AppTestBase {
    @Before
    public void fillTheCallLog() {
        // The adapter is static, so it is cleared before each test; otherwise waitForHistory could
        // pass on an adapter left by an earlier test.
        HistoryFragment.adapter = null;
        // The fourth argument is how many minutes ago the call was made. Rows are expected newest
        // first, so the missed call (5) is row 0, this call (30) is row 1 and the incoming one
        // (90) is row 2.
        addCall("0521111111", "אמא", "125", 30, CallLog.Calls.OUTGOING_TYPE);
        addCall("0774444444", null, "0", 5, CallLog.Calls.MISSED_TYPE);
        addCall("0739999999", null, "40", 90, CallLog.Calls.INCOMING_TYPE);
    }

    MainActivity openWithHistory() throws Exception {
        grantPermissions();
        saveToken();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForHistory();
        return activity;
    }

    /** Waits until the history shows the call log and its unknown numbers' lookups have answered. */
    void waitForHistory() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows 0 and 2 are the two numbers with no contact name; row 1 has a saved name
                // and needs no lookup.
                return HistoryFragment.adapter != null && HistoryFragment.adapter.getCount() == 3
                        && !((History) HistoryFragment.adapter.getItem(0)).getContact().isLoading()
                        && !((History) HistoryFragment.adapter.getItem(2)).getContact().isLoading();
            }
        });
    }

    View row(int position) {
        // Builds a fresh row view each time, with no view to recycle and no parent.
        return HistoryFragment.adapter.getView(position, null, null);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theCallLogNewestFirstWithTheApiNamesForUnknownNumbersAndSpamInRed() throws Exception {
        openWithHistory();
        View unknown = row(0);
        assertEquals("  פיצריה בשכונה", text(unknown, R.id.name));
        assertEquals(1, ((Spanned) ((TextView) unknown.findViewById(R.id.name)).getText()).getSpans(0, 1, ImageSpan.class).length);
        assertEquals("077-4444444", text(unknown, R.id.number));
        // A missed call with duration "0" shows a missed label instead of a length.
        assertEquals("לא נענתה", text(unknown, R.id.callDuration));
        assertEquals("5 minutes ago", text(unknown, R.id.callTime));
        assertEquals(R.drawable.missed_call, shadowOf(((ImageView) unknown.findViewById(R.id.callType)).getDrawable()).getCreatedFromResId());

        View mom = row(1);
        assertEquals("אמא", text(mom, R.id.name));
        // The duration "125" is in seconds: 125 = 2 × 60 + 5, shown as 2 minutes and 5 seconds.
        assertEquals("2 דקות 5 שניות", text(mom, R.id.callDuration));
        assertEquals(R.drawable.outgoing_call, shadowOf(((ImageView) mom.findViewById(R.id.callType)).getDrawable()).getCreatedFromResId());

        TextView spam = row(2).findViewById(R.id.name);
        assertEquals("  ספאם - מוקד מכירות", spam.getText().toString());
        // The number the API marks as spam is drawn in this red.
        assertEquals(Color.parseColor("#e8320e"), spam.getCurrentTextColor());

        // Two reloads at once list each call once; a rejected call's recycled row shows no type icon.
        addCall("0521111111", "אמא", "0", 1, CallLog.Calls.REJECTED_TYPE);
        // Holding the background tasks makes both reloads start before either runs, so a count of
        // 4 shows they did not each append the whole log.
        List<Runnable> tasks = holdBackgroundTasks();
        HistoryFragment.reload();
        HistoryFragment.reload();
        for (Runnable task : tasks) task.run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, HistoryFragment.adapter.getCount());
        // The new rejected call, now newest at row 0, is drawn into the recycled view of the mom
        // row, whose outgoing icon must be cleared.
        assertNull(((ImageView) HistoryFragment.adapter.getView(0, row(1), null).findViewById(R.id.callType)).getDrawable());
    }

    @Test
    public void aFirstRunLooksTheNamesUpOnlyOnceItHasRegistered() throws Exception {
        // The server answers after a while, as over a phone's network, while the screens build at once.
        api.latencyMillis = 2000;
        grantPermissions();
        Robolectric.setupActivity(MainActivity.class);
        waitForHistory();
        assertEquals("  פיצריה בשכונה", text(row(0), R.id.name));
        assertEquals(Color.parseColor("#e8320e"), ((TextView) row(2).findViewById(R.id.name)).getCurrentTextColor());
    }

    @Test
    public void aTapCallsAndALongPressOpensTheContactDialog() throws Exception {
        MainActivity activity = openWithHistory();
        ListView list = HistoryFragment.view.findViewById(R.id.nameList);
        // Row 1 is the saved contact, so tapping it dials that contact's number.
        list.performItemClick(null, 1, 1);
        assertEquals("tel:0521111111", shadowOf(activity).getNextStartedActivity().getDataString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ContactDialog dialog = (ContactDialog) ShadowDialog.getLatestDialog();
        assertEquals("  פיצריה בשכונה", ((TextView) dialog.findViewById(R.id.name)).getText().toString());

        // A contact not yet known is looked up, and its dialog redraws when the answer comes.
        final TextView name = new ContactDialog(activity, new Contact("", "0501234567", null, null)).findViewById(R.id.name);
        assertEquals("מחפש...", name.getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("  אבא");
            }
        });
    }

    @Test
    public void withoutPermissionsTheButtonAsksForThemAndOnceGrantedTheListShows() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without permissions, the fragment shows a button in place of the list.
        assertNull(HistoryFragment.view.findViewById(R.id.nameList));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        HistoryFragment.view.findViewById(R.id.btn).performClick();
        assertEquals(BaseActivity.PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // The button asks for the permissions alone, without the overlay setting.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertFalse(Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction()));

        // The screens are built again only once the server, slower than them, has registered.
        api.latencyMillis = 2000;
        grantPermissions();
        // Result code 0 is PackageManager.PERMISSION_GRANTED, given for each of the five
        // permissions.
        activity.onRequestPermissionsResult(0, BaseActivity.PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        waitForHistory();
        assertNotNull(HistoryFragment.view.findViewById(R.id.nameList));
        assertEquals("  פיצריה בשכונה", text(row(0), R.id.name));
    }
}
