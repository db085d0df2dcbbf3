/*
 * Shows a list dialog of preset reply messages for the phone number passed in the "number" extra.
 * Picking a message opens a wa.me link that carries the message as its text query parameter.
 * Picking an item also clears CallReceiver.showInTheEnd, records an analytics screen view and an
 * event, starts the view intent and finishes the activity. Dismissing the dialog finishes the
 * activity too, so it stays open only while the dialog is up.
 */
package com.velvalix.callid.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvalix.callid.app.MyApp;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.reciever.CallReceiver;

public class WhatsappdenyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String number = getIntent().getStringExtra("number");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("בחר הודעה");
        String[] dialog_items = getResources().getStringArray(R.array.decline_messages);
        dialog.setItems(dialog_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CallReceiver.showInTheEnd = false;
                // The chosen text gets a fixed suffix appended. appendQueryParameter below
                // URL-encodes it, so spaces and non-Latin letters reach the link encoded.
                String msg = dialog_items[which] + "#ניימיט ";
                // the last item sends an empty message
                if (which == dialog_items.length - 1) msg = "";
                String url = "https://wa.me/" + number + "/";
                Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("text", msg).build();


                // Analytics are sent only after a message is picked, not when the dialog is simply
                // dismissed.
                Tracker tracker = ((MyApp) getApplication()).getDefaultTracker();
                tracker.setScreenName("WhatsappDeny");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                tracker.send(new HitBuilders.EventBuilder().setAction("WhatsappDeny").build());

                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(sendIntent);
                finish();
            }
        });
        AlertDialog d = dialog.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        d.show();
    }
}
