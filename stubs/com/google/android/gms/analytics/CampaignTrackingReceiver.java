// Stand-in for Google Analytics (not served by any registry): the install campaign is written to the log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "campaign " + intent.getStringExtra("referrer"));
    }
}
