// Stand-in for the phone's contacts and call log, which Robolectric lacks: a ContentProvider that the
// start and the tests register for the authorities com.android.contacts and call_log. It answers the
// app's queries (phones, phone_lookup/<number>, calls) over the rows that they insert.
package com.velvalix.callid.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("data") && !table.equals("phone_lookup") && !table.equals("calls")) {
            return null;
        }
        // phone_lookup/<number> matches the number whatever its 0, +972, space or dash form.
        String number = table.equals("phone_lookup") ? local(uri.getLastPathSegment()) : null;
        // Selection and selectionArgs are ignored here, unlike the real providers, which filter by
        // them.
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            if (number == null || number.equals(local(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            // Only the first word of sortOrder is read, where the real providers take a full SQL
            // ORDER BY.
            final String column = sortOrder.split(" ")[0];
            final int direction = sortOrder.toUpperCase().endsWith(" DESC") ? -1 : 1;
            Collections.sort(found, new Comparator<ContentValues>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(ContentValues a, ContentValues b) {
                    return direction * ((Comparable<Object>) a.get(column)).compareTo(b.get(column));
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    static String local(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "").replaceFirst("^\\+?972", "0");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes and updates change nothing and return 0 here, unlike the real providers.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
