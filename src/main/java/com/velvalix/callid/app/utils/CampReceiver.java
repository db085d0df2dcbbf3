/*
 * Saves a non-empty install referrer extra under "user_source" in the default shared preferences,
 * then passes the same broadcast on to the analytics campaign receiver. A null or empty referrer
 * leaves any earlier stored value unchanged.
 */
package com.velvalix.callid.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampReceiver extends BroadcastReceiver {
    public void handleIntent(Context context, Intent i){
        String referrer = i.getExtras().getString("referrer");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(referrer != null && !referrer.isEmpty()){
            // commit writes synchronously, so the value is stored before the analytics receiver
            // runs.
            sp.edit().putString("user_source", referrer).commit();
        }
    }
    @Override
    public void onReceive(Context context, Intent i) {
        handleIntent(context,i);
        String referrer = i.getExtras().getString("referrer");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(referrer != null && !referrer.isEmpty()){
            sp.edit().putString("user_source", referrer).commit();
        }
        // Forwards the same intent so the analytics library still records the install campaign.
        new CampaignTrackingReceiver().onReceive(context,i);
    }
}
