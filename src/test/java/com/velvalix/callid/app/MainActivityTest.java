/*
 * Tests the main activity's launch, its settings screen, the first registration and its handling
 * of incoming intents. Each test builds an activity with Robolectric and checks what it requests,
 * starts or shows. That covers the permission request and overlay setting on a bare launch, the
 * token once permissions are granted, the dialer input for tel: intents, and the page, store link
 * or tab chosen by push extras.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.activities.SettingsActivity;
import com.velvalix.callid.app.fragments.DialerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class MainActivityTest extends AppTestBase {
    @Test
    public void opensWithItsTabsAsksForPermissionsAndItsMenuOpensTheSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(Arrays.asList("חייגן", "היסטוריה", "אנשי קשר", "שמות"), Arrays.asList(
                tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText(), tabs.getTabAt(3).getText()));
        // Without granted permissions, launching asks for the whole PERMISSIONS array and then
        // opens the overlay setting.
        assertEquals(Arrays.asList(BaseActivity.PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // No token is saved while permissions are missing.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));

        // RoboMenu lets the menu be filled and its first item selected without a real menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsHoldThreeSwitchesOnByDefault() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : new String[]{"calleridContacts", "showWhatsappDeny", "calleridAfter"}) {
            assertTrue(((SwitchPreference) screen.findPreference(key)).isChecked());
        }
        // The count pins the screen to exactly these three switches.
        assertEquals(3, screen.getPreferenceCount());
    }

    @Test
    public void aFirstRunWithThePermissionsRegistersAndSavesTheToken() throws Exception {
        grantPermissions();
        // The line number is set so that registration has a phone number to send.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0501234567");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The permissions were granted before launch, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Registration answers asynchronously, so the test waits until the token appears in the
        // default preferences.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(app).getString("token", null) != null;
            }
        });
    }

    @Test
    public void aTelNumberLandsInTheDialerAndBackClearsItFirst() throws Exception {
        grantPermissions();
        saveToken();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0521234567"))).setup();
        assertEquals("0521234567", DialerFragment.input.getText().toString());
        // The number carried by the intent is consumed once it is placed in the dialer, which
        // leaves the static field null.
        assertNull(MainActivity.dialTo);

        // A later ACTION_DIAL intent replaces the number, reaching the running activity as a new
        // intent.
        controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0547654321")));
        assertEquals("0547654321", DialerFragment.input.getText().toString());

        // The first back press clears the typed number and keeps the activity open; only the
        // second press finishes it.
        controller.get().onBackPressed();
        assertEquals("", DialerFragment.input.getText().toString());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pushExtrasOpenTheirPageStoreLinkOrTheNamesTab() throws Exception {
        grantPermissions();
        saveToken();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("url", "https://link.example/news")).setup().get();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://link.example/news", page.getDataString());

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("app", "market://details?id=x")).setup().get();
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("names", "names")).setup().get();
        // A "names" extra selects page 3 of the pager.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertNotNull(activity);
    }
}
