/*
 * Contact holds one number with its name, spam flag, avatar and lookup key, and can resolve a
 * missing name from the "name/<phone>" endpoint. fetchInfo runs at most once per instance, guarded
 * by searched; it first checks a Paper entry keyed by the phone, then sends the request and caches
 * the result with a timestamp. Listeners registered before the response arrives are called when
 * the request finishes or fails. A fresh cache hit without a call type returns without calling any
 * listener. getName turns the loading, unknown, hidden-number and spam states into display text.
 */
package com.velvalix.callid.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.utils.APIVolley;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    String name;
    String lookup;
    String phone;
    /**
     * Kept as the strings "true" or "false"; isSpam is true only for "true".
     */
    public String spam;
    String avatar;
    String id;
    public interface ContactFetch {
        void onFinish();
    }
    /**
     * True only while a request for an unknown number is in flight; getName shows a placeholder
     * during that time.
     */
    public boolean loading = false;
    /**
     * Once set, later fetchInfo calls only register their listener and return.
     */
    public boolean searched = false;
    /**
     * Set when a name came from the server or the cache for a number that had none.
     */
    public boolean nameitFound = false;
    ArrayList<ContactFetch> fetchListeners = new ArrayList<>();
    public Contact(String name, String phone, String id, String lookup) {
        this.name = name;
        this.spam = "false";
        this.phone = BaseActivity.localNumber(phone);
        this.id = id;
        if(lookup != null && lookup.startsWith("content")) {
            String[] spl = lookup.split("/");
            lookup = spl[spl.length-2];
        }
        this.lookup = lookup;
    }
    public void setFetchListener(ContactFetch fetchListener) {
        this.fetchListeners.add(fetchListener);
    }
    public void fetchInfo(final Context context, final String callType, ContactFetch fetchListener) {
        if(fetchListeners == null) {
            fetchListeners = new ArrayList<>();
        }
        if(fetchListener != null)
            this.fetchListeners.add(fetchListener);
        if(this.searched)
            return;
        // Only unknown numbers enter the loading state, so a known contact's name stays on screen
        // while spam and avatar are fetched.
        if(isUnknown())
            this.loading = true;
        this.searched = true;
        // Cached lookups for unknown numbers are valid for one day
        if(getPhone() != null && Paper.book().contains(this.getPhone()) && isUnknown()) {
            final HashMap<String, String> data = Paper.book().read(this.getPhone());
            int currentTime = (int) (System.currentTimeMillis() / 1000L);
            // Times are in seconds. With a stored time of 1000 and a current time of 90000, 1000
            // is below 3600, so the entry is deleted and the request below is sent.
            if(Integer.parseInt(data.get("time")) < (currentTime - 86400)) {
                Paper.book().delete(this.getPhone());
            } else {
                // An entry written by onError holds only "time", so for a day it stops further
                // lookups without supplying a name.
                if(data.containsKey("name")) {
                    if(isUnknown())
                        nameitFound = true;
                    this.name = data.get("name");
                    this.spam = data.get("spam");
                    this.avatar = data.get("avatar");
                }
                loading = false;
                // With a call type the request is still sent so the call is reported, even on a
                // fresh cache hit.
                if(callType == null)
                    return;
            }
        }
        // Holds the request time; name, spam and avatar are added only on success.
        final HashMap<String, String> data = new HashMap<>();
        data.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000L)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject params = new JSONObject();
        try {
            // If no token is stored, putting null removes the "token" key from the JSON.
            params.put("token", prefs.getString("token", null));
            if(callType != null)
                params.put("call", callType);
        } catch (JSONException ignored) {}
        // With a call type, the current milliseconds are appended as "?t=", so repeated reports
        // for the same number use distinct URLs.
        APIVolley.run(context, "name/"+getPhone()+(callType != null ? ("?t="+System.currentTimeMillis()) : ""), params, new APIVolley.TaskListener() {
            @Override
            public void onFinished(JSONObject result) {
                try {
                    // The server name replaces the local one only if the number is still unknown,
                    // while spam and avatar are always replaced.
                    if(isUnknown()) {
                        name = result.getJSONObject("data").getString("name");
                        nameitFound = true;
                    }
                    spam = result.getJSONObject("data").getString("spam");
                    avatar = result.getJSONObject("data").getString("image");
                    data.put("name", name);
                    data.put("spam", spam);
                    data.put("avatar", avatar);
                    // If parsing fails partway, the cache is not written, but the listeners below
                    // are still called.
                    Paper.book().write(getPhone(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loading = false;
                for(ContactFetch f : fetchListeners) {
                    if(f != null)
                        f.onFinish();
                }
            }

            @Override
            public void onError(String error) {
                loading = false;
                for(ContactFetch f : fetchListeners) {
                    if(f != null)
                        f.onFinish();
                }
                // Stores the time-only entry, which the cache check above treats as fresh for a
                // day.
                if(getPhone() != null)
                    Paper.book().write(getPhone(), data);
            }
        });
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSpam(String spam) {
        this.spam = spam;
    }
    public void setAvatar(String avatarFile) {
        this.avatar = avatarFile;
    }
    public void setLookup(String lookup) {this.lookup = lookup;}
    public String getId() {
        return this.id;
    }
    public String getAvatar() {
        // Loaded lazily from the Paper key "<phone>-avatarurl". When that key is absent it becomes
        // "", so later calls skip the Paper lookup.
        if(avatar == null) {
            avatar = (Paper.book().contains(getPhone()+"-avatarurl")) ? (String)Paper.book().read(getPhone()+"-avatarurl") : "";
        }
        return this.avatar;
    }
    public boolean isHeader() {
        if(id == null)
            return false;
        return id.equals("header");
    }
    public boolean isUnknown() {
        // A literal "null" counts as missing because JSONObject.getString turns a JSON null into
        // that text. An empty phone is excluded because getName labels it as a hidden number
        // instead.
        return (name == null || name.equals("null") || name.equals("")) && !phone.equals("");
    }
    public String getPhone() {
        return this.phone;
    }
    public String getInternationalPhone() {
        try {
            // Drops the first digit and prefixes 972, so "0501234567" becomes "972501234567"; a
            // one-character phone is kept whole.
            return "972"+((this.phone.length() > 1) ? phone.substring(1) : this.phone);
        } catch(Exception e) {
            return "972"+this.phone;
        }
    }
    public String getLookup() {
        return this.lookup;
    }
    public boolean isSpam() {
        return spam != null && spam.equals("true");
    }
    public boolean isLoading() {return this.loading;}
    public String getName() {
        // The checks run in order: loading placeholder, then the hidden-number or unknown label,
        // then the spam prefix, then the plain name.
        if(isLoading())
            return "מחפש...";
        if(name == null || name.equals("null") || name.equals("")) {
            if(phone.equals("")) {
                return "מספר חסום";
            } else {
                return "לא ידוע";
            }
        }
        if(isSpam())
            return "ספאם - "+this.name;
        return this.name;
    }
    public boolean isNameitFound() {
        return nameitFound;
    }
}
