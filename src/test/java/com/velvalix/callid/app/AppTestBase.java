/*
 * Base class for Robolectric tests. Before each test it points APIVolley at a shared local
 * ApiServer, empties the Paper book and registers PhoneProvider for the contacts and call-log
 * authorities. Helpers then grant the app's permissions and insert contacts and calls through the
 * content resolver. Another registers for a token. Tests can hold back background tasks or wait
 * for a condition while the main looper is idled.
 */
package com.velvalix.callid.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.squareup.picasso.PicassoProvider;
import com.velvalix.callid.app.utils.APIVolley;
import com.velvalix.callid.stubs.ApiServer;
import com.velvalix.callid.stubs.PhoneProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.paperdb.Paper;

/**
 * What the jobs' tests share: the API stand-in on a free port, the phone stand-in, the
 * permissions, a token, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the server is started once and then shared by every test in the JVM; port 0
     * leaves the choice of port to the server, and getPort reads it back.
     */
    protected static ApiServer api;
    protected Application app;

    @Before
    public void setUpStandIns() throws Exception {
        if (api == null) api = new ApiServer(new File("stubs/api-data.json"), 0);
        // Reset before each test because the field lives on the shared server, and a value set by
        // one test would otherwise carry over to the next.
        api.latencyMillis = 0;
        APIVolley.API_HOST = "http://127.0.0.1:" + api.getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Emptying the book keeps names cached during one test from answering lookups in the next.
        Paper.book().destroy();
        // A device creates the manifest's providers at start, Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The contacts and call-log authorities are both served by PhoneProvider.
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
    }

    protected void addContact(String name, String number, String lookup) {
        ContentValues row = new ContentValues();
        // The lookup key is also used as the contact id, so one string names the contact in both
        // columns.
        row.put(ContactsContract.Data.CONTACT_ID, lookup);
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(ContactsContract.Data.HAS_PHONE_NUMBER, 1);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        row.put(ContactsContract.Data.LOOKUP_KEY, lookup);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    protected void addCall(String number, String name, String duration, long minutesAgo, int type) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.CACHED_NAME, name);
        row.put(CallLog.Calls.DURATION, duration);
        // DATE is in milliseconds, at 60000 per minute: minutesAgo 0 is now, and 5 is five minutes
        // back.
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
        row.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** Registers the phone's own number with the API stand-in and saves the token, as the start does. */
    protected void saveToken() throws Exception {
        // Only the phone is sent; no install source goes with it.
        JSONObject params = new JSONObject().put("phone", "0501234567");
        APIVolley.run(app, "register", params, new APIVolley.TaskListener() {
            @Override
            public void onFinished(JSONObject response) {
                try {
                    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", response.getJSONObject("data").getString("token")).commit();
                } catch (Exception ignored) {}
            }

            @Override
            public void onError(String msg) {
            }
        });
        // Volley hands the response to the main looper, so this wait idles it until the token is
        // saved; if the API reports an error, no token is saved and the wait fails after 30
        // seconds.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(app).contains("token");
            }
        });
    }

    /** Holds the app's background tasks back until the test runs them. */
    protected static List<Runnable> holdBackgroundTasks() {
        final List<Runnable> tasks = new ArrayList<>();
        // Replaces the executor of AsyncTasks under the paused looper: tasks are only collected
        // here, and run only when the test calls run on them.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                tasks.add(task);
            }
        });
        return tasks;
    }

    /** Runs the main looper until the condition holds, while the background threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is thirty seconds from the start of the wait.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the queued main-thread work, such as delivered API responses, before each check
            // of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // A short sleep between checks gives the background threads time to work.
            Thread.sleep(10);
        }
    }
}
