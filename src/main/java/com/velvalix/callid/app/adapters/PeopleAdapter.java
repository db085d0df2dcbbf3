/*
 * Shows a plain list of contacts, one people_item row each, with a name, a formatted number and a
 * round avatar; there are no headers, buttons or filtering. getView inflates a row only when no
 * recycled view is passed, caches the row's child views in a holder tag, and rebinds every field
 * from values at position.
 */
package com.velvalix.callid.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PeopleAdapter extends BaseAdapter {

    private final Context context;
    private List<Contact> values;


    /**
     * The list is kept by reference and read on every getCount, getItem and getView call.
     */
    public PeopleAdapter(Context context, List<Contact> values) {
        this.context = context;
        this.values = values;
    }

    static class ViewHolderHeader {
        public TextView text;
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView number;

    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still shows the previous contact, so the name, number and avatar are
            // set again on every bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.people_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.name);
                viewHolder.number = convertView.findViewById(R.id.number);
                viewHolder.avatar = convertView.findViewById(R.id.avatar);


                convertView.setTag(viewHolder);

            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(values.get(position).getName());

            holder.number.setText(BaseActivity.formatNumer(values.get(position).getPhone()));

            // This URI is used only when the contact's avatar string is empty, letting Picasso
            // load the photo through the contacts lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, values.get(position).getLookup());


            // The placeholder rotates by position % 4: position 9 gives 1 and avatar, and position
            // 10 gives 2 and avatar2. The remainders 0 to 3 each have a case.
            int r = R.drawable.avatar;
            switch (position % 4) {
                case 1:
                    r = R.drawable.avatar;
                    break;
                case 2:
                    r = R.drawable.avatar2;
                    break;
                case 3:
                    r = R.drawable.avatar3;
                    break;
                case 0:
                    r = R.drawable.avatar4;
                    break;
            }

            // The avatar string, when it is not empty, is handed to Picasso as is; the
            // CircleTransform crops either source to a circle.
            if (values.get(position).getAvatar().equals("")) {
                Picasso.get().load(uri).transform(new CircleTransform())
                        .placeholder(r).into(holder.avatar);
            } else
                Picasso.get().load(values.get(position).getAvatar()).transform(new CircleTransform()).placeholder(r).into(holder.avatar);


        return convertView;
    }


    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
}
