/*
 * Checks the contacts tab from end to end. Four contacts are added, the main activity is built and
 * the pager is moved to page 2. The ContactsFragment's list is then followed from its sorted rows,
 * through the search filter and the row buttons, to the contact dialog, reusing the list found at
 * the start.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.fragments.ContactsFragment;
import com.velvalix.callid.app.model.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContactsTest extends AppTestBase {
    /**
     * Reads each adapter item as a Contact and collects the names in position order, so header
     * items show up as their letter, as in "[A, Alice, B, ...]".
     */
    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Contact) adapter.getItem(i)).getName());
        return names;
    }

    @Test
    public void theContactsByNameUnderLetterHeadersFilteredBySearchWithTheirButtonsAndDialog() throws Exception {
        grantPermissions();
        saveToken();
        addContact("אמא", "052-1111111", "mom");
        addContact("Bob", "0502222222", "bob");
        addContact("Alice", "0533333333", "alice");
        addContact("אבא", "0544444444", "dad");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling the main looper lets the page change build the fragment's view before the
        // fragment list is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof ContactsFragment) view = fragment.getView();
        final ListView list = view.findViewById(R.id.nameList);
        // English names sort before Hebrew ones, and each first letter gets a header item ahead of
        // its names: A, B and א.
        assertEquals("[A, Alice, B, Bob, א, אבא, אמא]", names(list.getAdapter()).toString());
        assertEquals("A", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.letter)).getText().toString());

        ((EditText) view.findViewById(R.id.search)).setText("אמ");
        // The filter answers asynchronously, so the test waits for the single match instead of
        // reading the adapter at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("[אמא]", names(list.getAdapter()).toString());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.smsBtn).performClick();
        // The stored "052-1111111" is dialed as "0521111111", without its dash.
        assertEquals("sms:0521111111", shadowOf(activity).getNextStartedActivity().getDataString());
        row.findViewById(R.id.callBtn).performClick();
        assertEquals("tel:0521111111", shadowOf(activity).getNextStartedActivity().getDataString());

        list.performItemClick(null, 0, 0);
        ContactDialog dialog = (ContactDialog) ShadowDialog.getLatestDialog();
        assertEquals("אמא", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
    }
}
