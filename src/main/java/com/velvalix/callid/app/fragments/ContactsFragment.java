/*
 * Reads every phone number of the phone's contacts, sorted by display name, into a list of Contact
 * rows. A header Contact goes before each change of upper-cased first letter, and the list goes to
 * a ContactsAdapter. Tapping a row that is not a header opens a ContactDialog for it, and each
 * edit of the search field hands the field's text to the adapter's filter. Without the permissions
 * the list stays empty, but the adapter, click handler and search field are still set up.
 */
package com.velvalix.callid.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.adapters.ContactsAdapter;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts by name, a letter header before each new first letter, with a search field
 * that filters them by name.
 */
public class ContactsFragment extends Fragment {
    /**
     * The order of these columns matters: the loop reads index 0 as the name, 1 as the number, 2
     * as the contact id and 3 as the lookup key.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.LOOKUP_KEY};
    ContactsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Contact> contacts = new ArrayList<>();
        if (((BaseActivity) getActivity()).havePermission()) {
            // The query runs on phone rows, so a contact with two numbers gives two rows. Sorting
            // by display name brings names with the same first letter together under one header.
            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.Data.DISPLAY_NAME);
            if (phones != null) {
                // The letter of the last header added; starting at null means the first row always
                // gets a header.
                String letter = null;
                while (phones.moveToNext()) {
                    String name = phones.getString(0);
                    // A header row is a Contact whose id is "header" and whose name is the letter.
                    if (!name.substring(0, 1).toUpperCase().equals(letter)) {
                        letter = name.substring(0, 1).toUpperCase();
                        contacts.add(new Contact(letter, null, "header", null));
                    }
                    contacts.add(new Contact(name, phones.getString(1), phones.getString(2), phones.getString(3)));
                }
                phones.close();
            }
        }
        // The adapter is made even when the list is empty, so the filter and the click handler
        // always have one to use.
        adapter = new ContactsAdapter(getContext(), contacts);
        ListView listView = view.findViewById(R.id.nameList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) adapter.getItem(position);
                // Header rows are letters, not contacts, so a tap on one does nothing.
                if (!contact.isHeader()) new ContactDialog(getActivity(), contact).show();
            }
        });
        ((EditText) view.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters again with the whole current text, not only the characters
                // just typed.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
