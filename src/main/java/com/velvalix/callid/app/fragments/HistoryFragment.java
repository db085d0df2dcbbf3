/*
 * Shows the device call log in a list where a tap calls the number and a long press opens a
 * ContactDialog. The list, adapter, context and root view are static, so reload() can rebuild the
 * list from anywhere once onViewCreated has stored the context and view. Without permission
 * onCreateView inflates a different layout, and onViewCreated only wires its button to request
 * permission and never loads. Rows are read on a background task and handed to a new
 * HistoryAdapter when the read is done.
 */
package com.velvalix.callid.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.adapters.HistoryAdapter;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.model.History;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryFragment extends Fragment {

    /**
     * CACHED_NAME and CACHED_LOOKUP_URI are the call log's own copies, so the rows are built
     * without querying contacts.
     */
    private static final String[] PROJECTION = {
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_LOOKUP_URI,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DURATION,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls._ID,
    };
    /**
     * Replaced as a whole by each finished reload and not edited in place here.
     */
    public static List<History> values = new ArrayList<>();
    public static HistoryAdapter adapter;

    /**
     * Appends the URI-encoded number to the phone content URI and returns the LOOKUP_KEY of the
     * first row, or null when there is none.
     */
    private String getContactIdFromNumber(String contactNumber) {
        String UriContactNumber = Uri.encode(contactNumber);
        String[] contactIdProjecttion = new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY};

        Cursor cursorID = getContext().getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, UriContactNumber),
                contactIdProjecttion, null, null, null);

        if (cursorID.moveToFirst()) {
            return cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        }
        return null;
    }

    /**
     * Set in onViewCreated; reload() returns early while either one is null.
     */
    public static Context context;
    public static View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The permission check picks the layout, and onViewCreated repeats it to decide which
        // views to wire.
        return inflater.inflate(((BaseActivity) getActivity()).havePermission() ? R.layout.fragment_history : R.layout.fragment_nopermission, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Reads the whole call log, newest first, and rebuilds the list from scratch on every call.
     * Each reload reads into its own list, which becomes values once it is read.
     */
    public static void reload() {
        if (context == null) return;
        if (view == null) return;
        final List<History> read = new ArrayList<>();
        // The progress bar shows while the log is read, and onPostExecute hides it again.
        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                Cursor phones = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null, CallLog.Calls.DATE + " DESC");
                if (phones != null) {
                    try {
                        while (phones.moveToNext()) {

                            int nameIndex = phones.getColumnIndex(CallLog.Calls.CACHED_NAME);
                            int phoneIndex = phones.getColumnIndex(CallLog.Calls.NUMBER);
                            int durationIndex = phones.getColumnIndex(CallLog.Calls.DURATION);
                            int lookupIndex = phones.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI);
                            int dateIndex = phones.getColumnIndex(CallLog.Calls.DATE);
                            int typeIndex = phones.getColumnIndex(CallLog.Calls.TYPE);

                            String name = phones.getString(nameIndex);
                            String phoneNumber = BaseActivity.localNumber(phones.getString(phoneIndex));
                            String duration = phones.getString(durationIndex);
                            // DATE holds epoch milliseconds as text, which is parsed into a Date.
                            Date date = new Date(Long.valueOf(phones.getString(dateIndex)));
                            int type = phones.getInt(typeIndex);
                            String lookup = phones.getString(lookupIndex);

                            // Rows whose number localNumber turns into null are left out; each
                            // Contact has no id and carries the cached lookup URI as its key.
                            if (phoneNumber != null) {
                                read.add(new History(new Contact(name, phoneNumber, null, lookup), date, type, duration));
                            }

                        }
                    } finally {
                        phones.close();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                view.findViewById(R.id.nameList).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                ListView lv = view.findViewById(R.id.nameList);
                // Assigned on the main thread, so values and adapter change together only after
                // the whole read is done.
                values = read;
                adapter = new HistoryAdapter(context, values);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int i, long arg3) {

                        // A null or empty number does nothing; otherwise ACTION_CALL is tried and,
                        // if starting it throws, the dial screen opens with the number.
                        if (((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone() == null) return;
                        if (((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone().isEmpty())
                            return;
                        try {
                            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", ((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone(), null)));
                        } catch (Exception e) {
                            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone(), null)));

                        }
                    }
                });
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Returns true in every case, so the long press is consumed even when no
                        // dialog opens for a missing number.
                        if (((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone() == null) return true;
                        if (((History) HistoryFragment.adapter.getItem(i)).getContact().getPhone().isEmpty())
                            return true;

                        new ContactDialog(context, (((History) HistoryFragment.adapter.getItem(i)).getContact())).show();

                        return true;
                    }
                });
                adapter.notifyDataSetChanged();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HistoryFragment.view = view;
        context = getContext();
        // Without permission only the request button is wired and the method returns before
        // reload(), so the call log is not read.
        if (!((BaseActivity) getActivity()).havePermission()) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.baseline_history_black_48);
            ((TextView) view.findViewById(R.id.text)).setText("ללא הרשאות אנחנו לא יכולים להציג עבורך את היסטוריית השיחות שלך");
            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).requestPermission(true);
                }
            });
            return;
        }
        reload();
    }

    /**
     * Redraws the current list without reading the call log again; does nothing before the first
     * reload has created an adapter.
     */
    public void refreshList() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
