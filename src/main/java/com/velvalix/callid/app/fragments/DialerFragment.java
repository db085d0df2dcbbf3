/*
 * A phone keypad screen that filters the device's contacts as keys are typed, matching each key
 * against its digit and the Hebrew and English letters printed on it. Key presses, backspace and
 * dial() keep the input text and filterTokens in step, one token per typed character. Each change
 * rebuilds the pattern in filter() and hands it to the list adapter. Contacts are read once per
 * created view on a background task, and the adapter, list click handling and footer exist only
 * after that task finishes. Other buttons send the typed number to the SMS, add-contact and call
 * screens.
 */
package com.velvalix.callid.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.activities.MainActivity;
import com.velvalix.callid.app.adapters.DialerContactsAdapter;
import com.velvalix.callid.app.dialogs.ContactDialog;
import com.velvalix.callid.app.model.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DialerFragment extends Fragment implements View.OnClickListener {
    /**
     * Columns read from the phone data rows; CONTACT_ID and LOOKUP_KEY go into each Contact along
     * with the name and the local number.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY};

    /**
     * Parallel to digitKeys, hebrewLetters and englishLetters: index i in each array belongs to
     * the same key, with 10 for # and 11 for *.
     */
    int[] digitButtonIds = new int[]{
            R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9,
            R.id.digitH, R.id.digitK
    };
    String[] digitKeys = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "*"
    };
    /**
     * Letters shown under each key and joined into its filter token; the empty entries give keys
     * 0, 1, # and * no Hebrew letters.
     */
    String[] hebrewLetters = new String[]{
            "", "", "דהו", "אבג", "מםנן", "יכךל", "זחט", "רשת", "צץק", "סעפף", "", ""
    };
    /**
     * The "+" under key 0 is only shown on the button and never put in a token, since key 0's
     * token is just "0"; a plus reaches the filter only through the long press on 0 or dial().
     */
    String[] englishLetters = new String[]{
            "+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", ""
    };

    /**
     * One entry per character of the input, in the same order, so backspace can drop the last of
     * each together; an empty entry stands for a character that does not narrow the pattern.
     */
    List<String> filterTokens = new ArrayList<>();

    /**
     * Filled by the background load; afterwards it also holds otherContacts at its end, and it is
     * the list the adapter is built on.
     */
    List<Contact> hebrewStartContacts = new ArrayList<>();
    List<Contact> otherContacts = new ArrayList<>();

    /**
     * Static, so it holds the number view of the most recently created dialer view; each
     * onViewCreated overwrites it.
     */
    public static TextView input;
    public RelativeLayout inputContainer;
    public DialerContactsAdapter adapter;

    /**
     * Returns true only when there was typed text, after emptying the input and tokens, re-running
     * the filter with an empty pattern and hiding the input; with no view yet or empty input it
     * changes nothing and returns false.
     */
    public boolean clear() {
        if (input != null && !input.getText().toString().isEmpty()) {
            input.setText("");
            filterTokens = new ArrayList<>();
            filter();
            hideInput();
            return true;
        }
        return false;
    }

    /**
     * Does nothing until the view is created. A character that is not in digitKeys, such as '-',
     * is typed into the input with an empty token, and "+" with the token of a long press on 0.
     * Clearing MainActivity.dialTo makes a pending number apply only once. For example, "05" gives
     * the tokens "0" and "5" followed by that key's Hebrew letters and "JKL".
     */
    public void dial(String to) {
        // Until onViewCreated has set inputContainer this does nothing and leaves
        // MainActivity.dialTo set, so onViewCreated can apply it later.
        if (inputContainer != null) {
            showInput();
            input.setText(to);
            filterTokens = new ArrayList<>();
            for (int i = 0; i < to.length(); i++) {
                int index = -1;
                // Linear search of digitKeys for the current character; index stays -1 for
                // anything else.
                for (int y = 0; y < digitKeys.length; y++) {
                    if (digitKeys[y].equals("" + to.charAt(i))) {
                        index = y;
                        break;
                    }
                }
                if (index != -1) {
                    // Same token rules as onClick, so dialled and typed numbers filter alike.
                    if (digitKeys[index].equals("0")) filterTokens.add(digitKeys[index]);
                    else
                        filterTokens.add(digitKeys[index] + hebrewLetters[index] + englishLetters[index]);
                } else filterTokens.add(to.charAt(i) == '+' ? "\\+" : "");
            }

            filter();
            MainActivity.dialTo = null;
        }
    }

    /**
     * Joins the tokens into one pattern, skipping empty ones, and passes it to the adapter's
     * filter; keys 2 then 3 give "[2דהוABC][3אבגDEF]". Nothing happens before the adapter exists.
     */
    public void filter() {
        if (filterTokens == null) filterTokens = new ArrayList<>();
        // Each pressed key becomes a character class of its digit and letters
        String filter = "";
        for (int i = 0; i < filterTokens.size(); i++) {
            if (!filterTokens.get(i).isEmpty()) filter += "[" + filterTokens.get(i) + "]";
        }
        if (adapter != null)
            adapter.getFilter().filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if (adapter == null) return;
                    // The footer shows only when exactly one contact remains and that contact
                    // reports isNameitFound(); any other count hides it.
                    rateUsView.setVisibility((adapter != null && adapter.getCount() == 1 && ((Contact) adapter.getItem(0)).isNameitFound()) ? View.VISIBLE : View.GONE);
                }
            });

    }

    /**
     * Footer with a button that opens the market: details URI for this app's package; null until
     * onPostExecute inflates it.
     */
    View rateUsView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view loads the contacts again into new lists, and its input starts empty.
        hebrewStartContacts = new ArrayList<>();
        otherContacts = new ArrayList<>();
        seenNumbers = new LinkedHashMap<>();
        filterTokens = new ArrayList<>();
        // The activity is read here, as the load may run once this fragment has left it.
        final BaseActivity activity = (BaseActivity) getActivity();
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Without permission nothing is read and the lists stay empty, yet onPostExecute
                // still builds an empty list.
                if (activity.havePermission()) {
                    // Rows come sorted by display name, so each of the two lists keeps name order.
                    Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.Data.DISPLAY_NAME);

                    if (phones != null) {
                        try {
                            while (phones.moveToNext()) {
                                int nameIndex = phones.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                                int hasNumberIndex = phones.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER);
                                int phoneIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int idIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                                int keyIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY);

                                String name = phones.getString(nameIndex);
                                String phoneNumber = BaseActivity.localNumber(phones.getString(phoneIndex));
                                String id = phones.getString(idIndex);
                                String key = phones.getString(keyIndex);

                                // A row whose number localNumber turns into null is dropped.
                                if (phoneNumber != null) {
                                    // Contacts whose name starts with a Hebrew letter, per
                                    // isFirstHebrew, keep only the first row for each local
                                    // number; other contacts keep every row, duplicates included.
                                    if (BaseActivity.isFirstHebrew(name)) {
                                        // Skip numbers already added
                                        if (seenNumbers.get(phoneNumber) != null) continue;
                                        seenNumbers.put(phoneNumber, 0);
                                        hebrewStartContacts.add(new Contact(name, phoneNumber, id, key));
                                    } else {
                                        otherContacts.add(new Contact(name, phoneNumber, id, key));
                                    }
                                }
                            }
                        } finally {
                            phones.close();
                        }
                    }
                    // Appending puts all Hebrew-first contacts ahead of the rest: Hebrew names A
                    // and B and an English name C load as A, B, C whatever the name sort says.
                    hebrewStartContacts.addAll(otherContacts);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    ListView lv = view.findViewById(R.id.nameList);

                    // Inflated without a parent and added as the list footer, so it sits after the
                    // last contact; filter() shows or hides it.
                    rateUsView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialer_rateus, null, false);
                    rateUsView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        }
                    });

                    adapter = new DialerContactsAdapter(getContext(), hebrewStartContacts);
                    lv.setAdapter(adapter);
                    lv.addFooterView(rateUsView);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int i, long arg3) {

                            // Reads the contact through the fragment's adapter field, since the
                            // callback's own parameter named adapter shadows it.
                            new ContactDialog(getActivity(), (Contact) DialerFragment.this.adapter.getItem(i)).show();
                        }
                    });
                    view.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // Applies anything typed while loading, since key presses before this had no
                    // adapter to filter.
                    filter();
                } catch (Exception e) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Labels each key from the arrays and sends all twelve to onClick, which maps the view id
        // back to its index.
        for (int i = 0; i < digitButtonIds.length; i++) {
            RelativeLayout b = view.findViewById(digitButtonIds[i]);
            TextView v = b.findViewById(R.id.digit);
            if (i < 10) v.setText(i + "");
            else if (i == 10) v.setText("#");
            else if (i == 11) v.setText("*");

            ((TextView) b.findViewById(R.id.hebLetters)).setText(hebrewLetters[i]);
            ((TextView) b.findViewById(R.id.engLetters)).setText(englishLetters[i]);
            b.setOnClickListener(this);
        }
        DialerFragment.input = view.findViewById(R.id.number);
        inputContainer = view.findViewById(R.id.numberContainer);
        view.findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the last character and its token together; with empty input there is no
                // token to drop, so it only hides the input and refilters.
                if (input.getText().toString().length() > 0) {
                    input.setText(input.getText().toString().substring(0, input.getText().toString().length() - 1));

                    filterTokens.remove(filterTokens.size() - 1);
                }
                if (input.getText().toString().length() == 0) {
                    hideInput();
                }
                filter();
            }
        });
        // Clears all input at once and vibrates for 50 ms; returning true keeps the single-tap
        // delete from also firing.
        view.findViewById(R.id.backspace).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                input.setText("");
                filterTokens = new ArrayList<>();
                filter();
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                hideInput();
                return true;
            }
        });
        // A long press on 0 types a plus; its token is a backslash followed by a plus, so the
        // pattern gets "[\+]", which matches only a literal plus.
        view.findViewById(R.id.digit0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                input.setText(input.getText() + "+");
                filterTokens.add("\\+");
                filter();
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                showInput();
                return true;
            }
        });
        // Opens an sms: URI with the typed number as recipient.
        view.findViewById(R.id.sendMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", input.getText().toString(), null)));
            }
        });

        view.findViewById(R.id.addContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the insert screen for a new raw contact with the typed number filled in as
                // its phone.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, input.getText().toString());
                getActivity().startActivity(intent);
            }
        });

        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ACTION_CALL places the call directly; if starting it throws, the dial screen
                    // opens with the same number instead.
                    getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", input.getText().toString(), null)));
                } catch (Exception e) {
                    getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", input.getText().toString(), null)));
                }
            }
        });
        // Applies a number handed over through MainActivity.dialTo; dial() then clears it.
        if (MainActivity.dialTo != null) {
            dial(MainActivity.dialTo);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Does nothing while inputContainer is unset.
     */
    public void hideInput() {
        if (inputContainer == null) return;
        inputContainer.setVisibility(View.GONE);
    }

    /**
     * Has no null check, so it needs inputContainer set by onViewCreated; an already visible
     * container is left as it is.
     */
    public void showInput() {
        if (inputContainer.getVisibility() == View.VISIBLE) return;

        inputContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Used as a set of local numbers already taken by Hebrew-first contacts; the stored value 0 is
     * never read.
     */
    Map<String, Integer> seenNumbers = new LinkedHashMap<>();


    @Override
    public void onClick(View view) {
        try {
            int index = -1;
            for (int i = 0; i < digitButtonIds.length; i++) {
                if (digitButtonIds[i] == view.getId()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                showInput();

                input.setText(input.getText() + digitKeys[index]);
                if (digitKeys[index].equals("0")) filterTokens.add(digitKeys[index]);
                else
                    filterTokens.add(digitKeys[index] + hebrewLetters[index] + englishLetters[index]);

                filter();
            }
        } catch (Exception e) {
        }
    }
}
