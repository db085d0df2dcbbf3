package com.velvalix.callid.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.velvalix.callid.app.adapters.DialerContactsAdapter;
import com.velvalix.callid.app.model.Contact;

import java.util.Collections;

/**
 * One contact drawn as the dialer draws its rows (avatar, name with its mark, number, call and SMS
 * buttons). An unknown contact is looked up, and the dialog redraws when that finishes.
 */
public class ContactDialog extends Dialog {
    DialerContactsAdapter adapter;
    View view;

    public ContactDialog(Context context, Contact contact) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        adapter = new DialerContactsAdapter(context, Collections.singletonList(contact));
        // Looked up before the first draw, so that the dialog shows the search.
        if (contact.isUnknown())
            contact.fetchInfo(context, null, new Contact.ContactFetch() {
                @Override
                public void onFinish() {
                    adapter.getView(0, view, null);
                }
            });
        view = adapter.getView(0, null, null);
        setContentView(view);
    }
}
