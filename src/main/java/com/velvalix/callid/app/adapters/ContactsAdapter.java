/*
 * Feeds a ListView of contacts grouped under header rows, with a filter that narrows the list by
 * name. values is the list currently shown, and originalValues is the full list given to the
 * constructor. getCount, getItem and getView all read values, and ValueFilter replaces it after
 * each filter pass before asking the list to redraw. Contact rows show a name, a formatted number
 * and a round avatar. Their SMS and call buttons route back to onClick, which reads the phone
 * number stored in the button tag.
 */
package com.velvalix.callid.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable, View.OnClickListener {
    public ContactsAdapter(Context context, List<Contact> values) {
        this.context = context;
        this.values = values;
        // Both fields start as the same list. Filtering swaps values for a new list while
        // originalValues keeps the full set, so an empty constraint can restore it.
        originalValues = values;
    }

    /**
     * Created on the first getFilter call and reused afterwards.
     */
    ValueFilter valueFilter;

    private final Context context;
    private List<Contact> values;
    private List<Contact> originalValues;

    /**
     * Holds the letter TextView of a header row and is stored in the row's tag, so recycled header
     * rows skip findViewById.
     */
    static class ViewHolderHeader {
        public TextView text;
    }

    /**
     * These are the type codes returned by getItemViewType. They must stay within 0 to
     * getViewTypeCount() - 1, because the list recycles views separately for each type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ICONIC = 1;

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView number;
        public ImageButton smsBtn;
        public ImageButton callBtn;

    }

    /**
     * Two types make the list pass getView only a recycled view of the same layout, so the tag
     * casts in getView match the holder class.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A Contact flagged as a header becomes a letter row; every other contact becomes a full
     * contact row.
     */
    public int getItemViewType(int position) {
        return values.get(position).isHeader() ? TYPE_HEADER : TYPE_ICONIC;

    }

    public long getItemId(int position) {
        return position;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Binds the row at position from values, inflating a layout and caching a holder only when no
     * recycled view is given. Every field is set on each bind, because a recycled row still shows
     * the previous contact's data.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_ICONIC) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contacts_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.name);
                viewHolder.number = convertView.findViewById(R.id.number);
                viewHolder.avatar = convertView.findViewById(R.id.avatar);
                viewHolder.smsBtn = convertView.findViewById(R.id.smsBtn);
                viewHolder.callBtn = convertView.findViewById(R.id.callBtn);


                convertView.setTag(viewHolder);

            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(values.get(position).getName());

            holder.number.setText(BaseActivity.formatNumer(values.get(position).getPhone()));

            // This URI is used only when the contact has no avatar string; Picasso then loads the
            // photo through the contacts lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, values.get(position).getLookup());

            // The placeholder rotates through four drawables by position. Position 5 gives 5 % 4 =
            // 1 and avatar; position 8 gives 0 and avatar4. The remainders 0 to 3 each have a
            // case.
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

            if (values.get(position).getAvatar().equals("")) {
                Picasso.get().load(uri).transform(new CircleTransform())
                        .placeholder(r).into(holder.avatar);
            } else
                Picasso.get().load(values.get(position).getAvatar()).transform(new CircleTransform()).placeholder(r).into(holder.avatar);


            // The phone number travels in the button tags and onClick reads it back, so one
            // listener serves every row.
            holder.smsBtn.setTag(values.get(position).getPhone());
            holder.callBtn.setTag(values.get(position).getPhone());
            holder.smsBtn.setOnClickListener(this);
            holder.callBtn.setOnClickListener(this);
        } else {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.contacts_header, null);
                ViewHolderHeader holder = new ViewHolderHeader();

                holder.text = convertView.findViewById(R.id.letter);

                convertView.setTag(holder);
            }
            ViewHolderHeader holder = (ViewHolderHeader) convertView.getTag();
            holder.text.setText(values.get(position).getName());
        }

        return convertView;
    }

    /**
     * Handles both row buttons. The view id chooses between calling and texting the number taken
     * from the tag.
     */
    @Override
    public void onClick(View v) {
        String phone = v.getTag().toString();

        Intent intent;
        if (v.getId() == R.id.callBtn) {
            // ACTION_CALL needs the call-phone permission. If starting it throws, ACTION_DIAL
            // opens the dialer with the number filled in instead of placing the call.
            try {
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
                context.startActivity(intent);
            } catch (Exception ex) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                context.startActivity(intent);
            }
        } else if (v.getId() == R.id.smsBtn) {
            // An sms: URI opens a messaging app addressed to the number.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
            context.startActivity(intent);
        }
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
    public Filter getFilter() {
        if (valueFilter == null) valueFilter = new ValueFilter();
        return valueFilter;
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            //Constraint is the result from text you want to filter against.
            //originalValues is your data set you will filter from
            if (constraint != null && constraint.length() > 0) {
                List<Contact> tmp = new ArrayList<Contact>();
                for (int i = 0; i < originalValues.size(); i++) {
                    if (originalValues.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase()) && !originalValues.get(i).isHeader()) {
                        tmp.add(originalValues.get(i));
                    }
                }
                results.count = tmp.size();
                results.values = tmp;
            } else {
                results.count = originalValues.size();
                results.values = originalValues;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast relies on performFiltering storing a List<Contact> in both branches.
            // Assigning values changes what getCount and getView read, and notifyDataSetChanged
            // makes the list redraw from it.
            values = (List<Contact>) results.values;

            notifyDataSetChanged();
        }
    }
}
