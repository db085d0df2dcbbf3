package com.velvalix.callid.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.reciever.CallReceiver;

/**
 * Opened by CallReceiver when a call ends: the contact of that call, in a dialog. The activity
 * finishes when the dialog goes away.
 */
public class ContactActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactDialog dialog = new ContactDialog(this, CallReceiver.contact);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
