/*
 * Tests the names tab on page 3: its list of groups, the people screen that a group opens, and the
 * share button. showTab moves the pager and reads the NamesFragment's view again. groups waits for
 * the adapter and checks that it holds two groups. share clicks the button and unwraps the send
 * intent from the chooser.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.activities.NamesActivity;
import com.velvalix.callid.app.fragments.NamesFragment;
import com.velvalix.callid.app.utils.APIVolley;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class NamesTest extends AppTestBase {
    MainActivity activity;
    View view;

    @Before
    public void openTheNamesTab() throws Exception {
        grantPermissions();
        saveToken();
        activity = Robolectric.setupActivity(MainActivity.class);
        showTab(3);
    }

    /**
     * Moves the pager without animation and idles the main looper so the fragment's view exists
     * before it is looked up; if no NamesFragment is found, view keeps its old value.
     */
    void showTab(int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof NamesFragment) view = fragment.getView();
    }

    ListView groups() throws Exception {
        final ListView list = view.findViewById(R.id.nameList);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Exactly two groups are expected, which also catches groups that were added twice.
        assertEquals(2, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void theGroupsWithTheirCountsAndATappedOneListsItsPeople() throws Exception {
        // Shown again after another tab, the groups are listed once.
        groups();
        // Visiting page 0 and coming back shows the tab again; groups() then checks that the count
        // is still two.
        showTab(0);
        showTab(3);
        final ListView list = groups();
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("אבא", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.count)).getText().toString());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The recorded intent is handed to a NamesActivity built directly, since the started
        // activity is only recorded, not launched.
        NamesActivity people = Robolectric.buildActivity(NamesActivity.class, open).setup().get();
        assertEquals("אבא", people.getTitle().toString());
        // The people list is expected as the first child of the activity's content view.
        ListView peopleList = (ListView) ((ViewGroup) people.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, peopleList.getAdapter().getCount());
        View person = peopleList.getAdapter().getView(0, null, peopleList);
        assertEquals("רונית", ((TextView) person.findViewById(R.id.name)).getText().toString());
        assertEquals("054-9876543", ((TextView) person.findViewById(R.id.number)).getText().toString());
    }

    Intent share() throws Exception {
        view.findViewById(R.id.fab).performClick();
        // The chooser is started asynchronously, so the test peeks until it appears, without
        // consuming other intents.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A stream extra is expected, carrying the shared image of the screen.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send;
    }

    @Test
    public void theShareButtonSharesTheScreenWithTheApiTextOrTheDefaultOne() throws Exception {
        assertEquals("גלו איך אחרים שמרו אתכם! https://link.example/download", share().getStringExtra(Intent.EXTRA_TEXT));
        // Nothing listens on port 1 of localhost, so the text request fails and the built-in
        // default text is used.
        APIVolley.API_HOST = "http://127.0.0.1:1/";
        assertEquals("רוצים לדעת איך אחרים קראו לכם? הורידו עכשיו בחינם את ניימיט! https://link.example/download",
                share().getStringExtra(Intent.EXTRA_TEXT));
    }
}
