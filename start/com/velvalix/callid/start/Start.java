// The start, no test: runs the app in its host here, Robolectric, the way a phone would. It starts the
// API stand-in and the phone stand-in on the sample data in stubs/, grants the permissions, launches
// the manifest's launcher activity, waits for the API's answers and writes a screenshot of each tab
// into target/. Run it with the README's command.
package com.velvalix.callid.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;

import com.squareup.picasso.PicassoProvider;
import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.utils.APIVolley;
import com.velvalix.callid.stubs.ApiServer;
import com.velvalix.callid.stubs.PhoneProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    Application app;

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(new File("stubs/api-data.json"), 0);
        APIVolley.API_HOST = "http://127.0.0.1:" + api.getPort() + "/";
        app = RuntimeEnvironment.getApplication();

        // The phone: the providers that a device creates at start, its SIM, contacts and calls.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        JSONObject phone = new JSONObject(new String(Files.readAllBytes(new File("stubs/phone-data.json").toPath()), "UTF-8"));
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone.getJSONArray("contacts"));
        JSONArray calls = phone.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            call.put(CallLog.Calls.DATE, System.currentTimeMillis() - call.getLong("minutesAgo") * 60000);
            call.remove("minutesAgo");
        }
        insert(CallLog.Calls.CONTENT_URI, calls);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone.getString("line1"));
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).create().start().resume().visible().get();
        // The first run registers before it shows its tabs.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < 500 && tabs.getTabCount() == 0; i++) {
            run(10);
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            run(2000);
            screenshot(activity.getWindow().getDecorView(), new File("target/tab-" + i + ".png"));
        }
        api.stop();
    }

    void insert(Uri uri, JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = new ContentValues();
            JSONObject row = rows.getJSONObject(i);
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.get(key);
                if (value instanceof Number) values.put(key, ((Number) value).longValue());
                else values.put(key, value.toString());
            }
            app.getContentResolver().insert(uri, values);
        }
    }

    /** Lets the main looper and the background threads run for a while. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file);
    }
}
