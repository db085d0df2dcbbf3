package com.velvalix.callid.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import com.velvalix.callid.app.utils.APIVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's screens: the five permissions that caller ID needs, the API token, and the number forms
 * that the lists, the Paper cache and the banner share.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.CALL_PHONE
    };
    ProgressDialog loading;

    /**
     * The local form that numbers are keyed on: spaces, dashes and brackets go, and a leading +972
     * or 972 becomes 0. null stays null, and "" (a blocked number) stays "".
     */
    public static String localNumber(String number) {
        if (number == null) return null;
        return number.replaceAll("[\\s\\-()]", "").replaceFirst("^\\+?972", "0");
    }

    /**
     * The number as the lists show it: a local number of 9 or 10 digits gets a dash before its last
     * seven, e.g. 050-1234567 or 03-1234567. Other numbers stay in their local form.
     */
    public static String formatNumer(String number) {
        String local = localNumber(number);
        if (local == null || !local.matches("0\\d{8,9}")) return local;
        return local.substring(0, local.length() - 7) + "-" + local.substring(local.length() - 7);
    }

    /**
     * The +972 form, e.g. 0501234567 gives +972501234567. A number without a leading 0 stays local.
     */
    public static String formatNumerInter(String number) {
        String local = localNumber(number);
        if (local == null || !local.startsWith("0")) return local;
        return "+972" + local.substring(1);
    }

    /**
     * Whether the name starts with a Hebrew letter. A null or empty name does not.
     */
    public static boolean isFirstHebrew(String name) {
        return name != null && !name.isEmpty() && name.charAt(0) >= 'א' && name.charAt(0) <= 'ת';
    }

    /**
     * The lookup key of the phone's contact with this number, or null when none has it or the
     * query fails.
     */
    public static String getContactLookup(Context context, String number) {
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean contactExists(Context context, String number) {
        return getContactLookup(context, number) != null;
    }

    /**
     * The same five permissions that CallReceiver.havePermission checks.
     */
    public boolean havePermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Asks for the five permissions and, where the app may not draw over other apps, opens that
     * setting, which the caller-ID banner needs. permissionsOnly: the caller's screen needs the
     * permissions alone (History's button), so the overlay setting is left to the start.
     */
    public void requestPermission(boolean permissionsOnly) {
        ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        if (!permissionsOnly && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once granted, the screens are built again with what the permissions allow.
        if (havePermission()) recreate();
    }

    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
    }

    /**
     * Asks the API for a token with the SIM's number and the install source that CampReceiver
     * saved, and saves it as "token". then runs once the API has answered, with or without a token.
     */
    public void register(final Runnable then) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONObject params = new JSONObject();
        try {
            params.put("phone", ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number());
            params.put("source", prefs.getString("user_source", ""));
        } catch (JSONException ignored) {}
        APIVolley.run(this, "register", params, new APIVolley.TaskListener() {
            @Override
            public void onFinished(JSONObject response) {
                try {
                    prefs.edit().putString("token", response.getJSONObject("data").getString("token")).commit();
                } catch (JSONException ignored) {}
                then.run();
            }

            @Override
            public void onError(String msg) {
                then.run();
            }
        });
    }

    public void showLoading() {
        loading = ProgressDialog.show(this, null, "טוען...");
    }

    public void hideLoading() {
        if (loading != null) loading.dismiss();
    }
}
