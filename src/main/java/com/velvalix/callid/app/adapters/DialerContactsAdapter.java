/*
 * Feeds the dialer's contact suggestions, one contacts_item row per contact with a name, a
 * formatted number, an avatar, a progress bar and SMS and call buttons. The filter matches the
 * typed text as a regular expression against the names and numbers in originalValues. When nothing
 * matches, it builds a single Contact from the text in DialerFragment.input, starts fetching its
 * info and shows it right away. publishResults swaps values, the list that is displayed. The fetch
 * callback calls notifyDataSetChanged so that row redraws once its info arrives.
 */
package com.velvalix.callid.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.fragments.DialerFragment;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialerContactsAdapter extends BaseAdapter implements Filterable, View.OnClickListener {
    public DialerContactsAdapter(Context context, List<Contact> values) {
        this.context = context;
        this.values = values;
        // Both fields begin as the same list. Filtering only replaces values, leaving
        // originalValues as the full set.
        originalValues = values;
    }

    /**
     * Created lazily by getFilter and reused afterwards.
     */
    ValueFilter valueFilter;

    private final Context context;
    private List<Contact> values;
    private List<Contact> originalValues;

    static class ViewHolderHeader {
        public TextView text;
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ICONIC = 1;

    /**
     * Caches a row's child views in its tag. loading is the progress bar, made visible when the
     * contact reports isLoading().
     */
    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView number;
        public ImageButton smsBtn;
        public ImageButton callBtn;
        public ProgressBar loading;
    }

    /**
     * Every row uses the contacts_item layout, so there is a single view type and getItemViewType
     * is not overridden.
     */
    public int getViewTypeCount() {
        return 1;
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

    public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contacts_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.name);
                viewHolder.number = convertView.findViewById(R.id.number);
                viewHolder.avatar = convertView.findViewById(R.id.avatar);
                viewHolder.smsBtn = convertView.findViewById(R.id.smsBtn);
                viewHolder.callBtn = convertView.findViewById(R.id.callBtn);
                viewHolder.loading = convertView.findViewById(R.id.progressBar);

                convertView.setTag(viewHolder);

            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String name = values.get(position).getName();
            // The image span covers index 0 to 1, replacing the first of the two leading spaces
            // with the mark drawable. The second space separates the mark from the name.
            if(values.get(position).isNameitFound()){
                // mark icon in front of the name
                SpannableStringBuilder ssb = new SpannableStringBuilder("  "+name);
                ssb.setSpan(new ImageSpan(context, R.drawable.mark),
                0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.name.setText(ssb, TextView.BufferType.SPANNABLE);
            }else
                holder.name.setText(name);

            holder.number.setText(BaseActivity.formatNumer(values.get(position).getPhone()));

            // Colours are set in both branches because a recycled row may still carry red text
            // from a spam contact. Spam rows get a fixed avatar and skip Picasso.
            if(values.get(position).isSpam()){
                holder.name.setTextColor(Color.parseColor("#e8320e"));
                holder.number.setTextColor(Color.parseColor("#e8320e"));
                holder.avatar.setImageResource(R.drawable.avatar_spam);
            }else{
                holder.name.setTextColor(Color.parseColor("#000000"));
                holder.number.setTextColor(Color.parseColor("#000000"));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, values.get(position).getLookup());


                // The placeholder is chosen by position % 4: position 6 gives 2 and avatar2, and
                // position 4 gives 0 and avatar4.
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

                // An empty avatar string means the photo is loaded through the contacts lookup
                // URI. Otherwise, the avatar string itself is passed to Picasso.
                if (values.get(position).getAvatar().equals("")) {
                    Picasso.get().load(uri).transform(new CircleTransform())
                            .placeholder(r).into(holder.avatar);
                } else
                    Picasso.get().load(values.get(position).getAvatar()).transform(new CircleTransform()).placeholder(r).into(holder.avatar);

            }

            // Visibility is set either way, so a recycled row does not keep another contact's
            // spinner.
            if(values.get(position).isLoading())holder.loading.setVisibility(View.VISIBLE);
            else holder.loading.setVisibility(View.GONE);


            holder.smsBtn.setTag(values.get(position).getPhone());
            holder.callBtn.setTag(values.get(position).getPhone());
            holder.smsBtn.setOnClickListener(this);
            holder.callBtn.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        String phone = v.getTag().toString();

        Intent intent;
        if (v.getId() == R.id.callBtn) {
            // If starting ACTION_CALL throws, for example without the call permission, ACTION_DIAL
            // opens the dialer with the number instead.
            try {
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
                context.startActivity(intent);
            } catch (Exception ex) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                context.startActivity(intent);
            }
        } else if (v.getId() == R.id.smsBtn) {
            // An sms: URI opens a messaging app addressed to the number from the tag.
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
            Pattern pattern = Pattern.compile(constraint.toString());
            // The constraint is used as a regular expression, and find() matches it anywhere in
            // the uppercased name or phone. For example, typing 054 keeps every contact whose
            // number contains 054. Regex metacharacters in the typed text keep their regex
            // meaning.
            if (constraint != null && constraint.length() > 0) {
                List<Contact> tmp = new ArrayList<Contact>();

                for (int i = 0; i < originalValues.size(); i++) {
                    Matcher matcherName = pattern.matcher(originalValues.get(i).getName().toUpperCase());
                    Matcher matcherPhone = pattern.matcher(originalValues.get(i).getPhone().toUpperCase());
                    if (matcherName.find() || matcherPhone.find()) {
                        tmp.add(originalValues.get(i));
                    }
                }


                // nothing matched: look up the dialed number itself
                if(tmp.size()==0){
                    // The fallback Contact has an empty name, and its phone is read from
                    // DialerFragment.input rather than from constraint. It is added to the results
                    // before its fetch finishes, so the row first shows whatever state the contact
                    // has at that moment.
                    Contact c = new Contact("",DialerFragment.input.getText().toString(),null, null);
                    c.fetchInfo(context, null, new Contact.ContactFetch() {
                        @Override
                        public void onFinish() {
                            // Any exception from the refresh is caught and dropped here, so it
                            // does not propagate back into fetchInfo.
                            try {
                                notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    });
                    tmp.add(c);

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
            // Replaces the shown list, so when nothing matched, the fallback contact appears as
            // the only row. An empty constraint restores originalValues.
            values = (List<Contact>) results.values;
            notifyDataSetChanged();

        }
    }
}
