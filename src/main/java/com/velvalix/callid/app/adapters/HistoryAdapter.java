/*
 * Binds call-log entries to history rows. Each row shows the contact name, formatted number, call
 * time and duration, a call-type icon, an avatar and a progress bar. Each History supplies a
 * Contact. When that contact is still unknown, getView starts fetchInfo, and the callback calls
 * notifyDataSetChanged so the list redraws with whatever the fetch filled in. The list given to
 * the constructor is read directly at each bind, with no filtering.
 */
package com.velvalix.callid.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.model.History;
import com.velvalix.callid.app.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference, so changes the caller makes to this list show after the next
     * notifyDataSetChanged.
     */
    private final List<History> values;

    /**
     * Holds the child views of one history row, cached in the row tag at inflation so that
     * rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView number;
        public TextView time;
        public TextView duration;
        public ImageView call;
        public ProgressBar loading;

    }

    public HistoryAdapter(Context context, List<History> values) {
        this.context = context;
        this.values = values;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.history_item, null);

            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.number = convertView.findViewById(R.id.number);
            holder.time = convertView.findViewById(R.id.callTime);
            holder.duration = convertView.findViewById(R.id.callDuration);
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.call = convertView.findViewById(R.id.callType);
            holder.loading = convertView.findViewById(R.id.progressBar);

            convertView.setTag(holder);
        }

        // This check runs on every bind while the contact reports isUnknown(). Scrolling a row
        // back into view, or a redraw triggered by an earlier fetch, can therefore start another
        // fetch for the same contact.
        if (values.get(position).getContact().isUnknown())
            values.get(position).getContact().fetchInfo(context, null, new Contact.ContactFetch() {
                @Override
                public void onFinish() {
                    // Any exception from the refresh is caught and dropped.
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            });

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The image span replaces the first of the two leading spaces with the mark drawable,
        // leaving one space before the name.
        if(values.get(position).getContact().isNameitFound()){
            // mark icon in front of the name
            SpannableStringBuilder ssb = new SpannableStringBuilder("  "+values.get(position).getContact().getName());
            ssb.setSpan(new ImageSpan(context, R.drawable.mark),
                    0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.name.setText(ssb, TextView.BufferType.SPANNABLE);
        }else
            holder.name.setText(values.get(position).getContact().getName());
        holder.number.setText(BaseActivity.formatNumer(values.get(position).getContact().getPhone()));
        holder.duration.setText(values.get(position).getDuration());
        holder.time.setText(values.get(position).getNiceTime());

        // Only outgoing, incoming and missed call types have an icon; other types show none.
        if (values.get(position).getType() == CallLog.Calls.OUTGOING_TYPE)
            holder.call.setImageResource(R.drawable.outgoing_call);
        else if (values.get(position).getType() == CallLog.Calls.INCOMING_TYPE)
            holder.call.setImageResource(R.drawable.incoming_call);
        else if (values.get(position).getType() == CallLog.Calls.MISSED_TYPE)
            holder.call.setImageResource(R.drawable.missed_call);
        else holder.call.setImageDrawable(null);


        // Text colours are set in both branches because reused rows keep their previous colour.
        // Spam rows get a fixed avatar and skip Picasso, cancelling the row's earlier load.
        if(values.get(position).getContact().isSpam()){
            holder.name.setTextColor(Color.parseColor("#e8320e"));
            holder.number.setTextColor(Color.parseColor("#e8320e"));
            Picasso.get().cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.avatar_spam);
        }else{
            holder.name.setTextColor(Color.parseColor("#000000"));
            holder.number.setTextColor(Color.parseColor("#000000"));
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, values.get(position).getContact().getLookup());


            // The placeholder is chosen by position % 4: position 7 gives 3 and avatar3, and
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

            // With no avatar string, Picasso loads the contact photo through the lookup URI built
            // above. Otherwise, it loads the avatar string directly.
            if (values.get(position).getContact().getAvatar().equals("")) {
                Picasso.get().load(uri).transform(new CircleTransform())
                        .placeholder(r).into(holder.avatar);
            } else
                Picasso.get().load(values.get(position).getContact().getAvatar()).transform(new CircleTransform()).placeholder(r).into(holder.avatar);

        }

        // Set in both cases so a recycled row does not keep the previous entry's spinner.
        if(values.get(position).getContact().isLoading())holder.loading.setVisibility(View.VISIBLE);
        else holder.loading.setVisibility(View.GONE);




        return convertView;
    }


}
