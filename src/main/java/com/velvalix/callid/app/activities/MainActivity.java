package com.velvalix.callid.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.fragments.ContactsFragment;
import com.velvalix.callid.app.fragments.DialerFragment;
import com.velvalix.callid.app.fragments.HistoryFragment;
import com.velvalix.callid.app.fragments.NamesFragment;

/**
 * The launcher: the dialer, call history, contacts and names screens as tabs. It asks for missing
 * permissions and, with them and without a token, registers with the API before it builds the tabs.
 */
public class MainActivity extends BaseActivity {
    /**
     * A number to dial. The dialer takes it as soon as its view exists, and dial() then clears it.
     */
    public static String dialTo;
    String[] titles = new String[]{"חייגן", "היסטוריה", "אנשי קשר", "שמות"};
    Fragment[] fragments = new Fragment[]{new DialerFragment(), new HistoryFragment(), new ContactsFragment(), new NamesFragment()};
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A first run registers before its screens look names up: they are built once the API has
        // answered, and the screens of a recreation after the permission grant are not restored.
        boolean registering = havePermission() && getToken() == null;
        super.onCreate(registering ? null : savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        if (registering) register(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) showTabs();
            }
        });
        else showTabs();
        if (!havePermission()) requestPermission(false);
    }

    void showTabs() {
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the pager hands back the restored fragments.
                fragments[position] = (Fragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A tel: number goes to the dialer. The extras that FCM sets open that page or store link, or
     * the Names tab.
     */
    void handleIntent(Intent intent) {
        if (intent.getData() != null && "tel".equals(intent.getData().getScheme())) {
            dialTo = intent.getData().getSchemeSpecificPart();
            pager.setCurrentItem(0);
            ((DialerFragment) fragments[0]).dial(dialTo);
        }
        String link = intent.hasExtra("url") ? intent.getStringExtra("url") : intent.getStringExtra("app");
        if (link != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        if (intent.hasExtra("names")) pager.setCurrentItem(3);
    }

    @Override
    public void onBackPressed() {
        // A typed number is cleared first.
        if (!((DialerFragment) fragments[0]).clear()) super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((HistoryFragment) fragments[1]).refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("הגדרות");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
