/*
 * Loads the user's name groups from the "names" endpoint and shows one list row per group, and
 * shares a screenshot of the screen. onViewCreated sends the request with the session token. The
 * response fills the static names map with a Contact array per key and fills namesSimple with a
 * {key, count} row per key; tapping a row opens NamesActivity with that key. The floating button
 * captures the window into a bitmap and then asks the "share" endpoint for caption text.
 * shareImage writes the bitmap to the cache directory and offers it through a share chooser, using
 * fixed text when the caption cannot be read.
 */
package com.velvalix.callid.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvalix.callid.app.BaseActivity;
import com.velvalix.callid.app.R;
import com.velvalix.callid.app.activities.NamesActivity;
import com.velvalix.callid.app.adapters.NamesListAdapter;
import com.velvalix.callid.app.model.Contact;
import com.velvalix.callid.app.utils.APIVolley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NamesFragment extends Fragment {
    /**
     * Rows for the list adapter, each {key, number of contacts as a string}, in the order the
     * response's keys are iterated; list positions index straight into this list.
     */
    public  List<String[]> namesSimple = new ArrayList<>();
    /**
     * Static, so its contents outlive this fragment and stay readable by key; this class only puts
     * into it, so a key missing from a later response keeps its earlier array.
     */
    public static LinkedHashMap<String, Contact[]> names = new LinkedHashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_names, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final ListView listView = v.findViewById(R.id.nameList);
        JSONObject params = new JSONObject();
        try {
            params.put("token", ((BaseActivity)getActivity()).getToken());
        } catch (JSONException ignored) {}
        // The request is asynchronous, so the listener reaches the views through the captured
        // final v and listView rather than through fields.
        APIVolley.run(getContext(), "names", params, new APIVolley.TaskListener() {
            @Override
            public void onFinished(JSONObject result) {
                try {
                    // A recreated view asks again, and its answer replaces the rows.
                    namesSimple.clear();
                    // Each key of "data" maps to an array of objects, and each object must have
                    // "name", "number" and "image" strings or getString throws and the rest of the
                    // parse is abandoned.
                    Iterator<String> iterator = result.getJSONObject("data").keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        JSONArray array = result.getJSONObject("data").getJSONArray(key);
                        Contact[] current = new Contact[array.length()];
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // The id is null, so isHeader is false for these contacts; the Contact
                            // constructor reformats the number and cuts a content URI lookup down
                            // to one path segment.
                            current[i] = new Contact(obj.getString("name"), obj.getString("number"), null, BaseActivity.getContactLookup(getActivity(), obj.getString("number")));
                            // An empty image leaves avatar null, so Contact.getAvatar later falls
                            // back to its Paper cache for that phone.
                            if(!obj.getString("image").equals(""))
                                current[i].setAvatar(obj.getString("image"));
                        }
                        names.put(key, current);
                        // A key with 3 contacts gives the row {key, "3"}.
                        namesSimple.add(new String[]{key, ""+current.length});
                    }
                    // The list is revealed and the spinner hidden only after the whole response
                    // has parsed.
                    v.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    listView.setAdapter(new NamesListAdapter(getContext(), namesSimple));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position matches namesSimple because the adapter was built from
                            // that same list.
                            getActivity().startActivity(new Intent(getActivity(), NamesActivity.class).putExtra("name", namesSimple.get(position)[0]));
                        }
                    });
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String error) {

            }
        }, true);
        final FloatingActionButton button = v.findViewById(R.id.fab);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button first keeps it out of the screenshot.
                button.setVisibility(View.GONE);
                View rootView = getActivity().getWindow().getDecorView().getRootView();
                // The capture happens before showLoading, so the loading overlay is not in the
                // image either.
                final Bitmap bitmap = screenShot(rootView);
                ((BaseActivity)getActivity()).showLoading();
                JSONObject params = new JSONObject();
                try {
                    params.put("token", ((BaseActivity)getActivity()).getToken());
                } catch (JSONException ignored) {}
                APIVolley.run(getContext(), "share", params, new APIVolley.TaskListener() {
                    @Override
                    public void onFinished(JSONObject result) {
                        try {
                            // The caption is data.text, a space, then data.link; if either is
                            // missing the JSONException path shares with the fixed text instead.
                            String text = result.getJSONObject("data").getString("text") + " " + result.getJSONObject("data").getString("link");
                            shareImage(bitmap, text);
                        } catch(JSONException ignored) {
                            shareScreenshot(bitmap);
                        }
                        ((BaseActivity)getActivity()).hideLoading();
                    }

                    @Override
                    public void onError(String error) {
                        shareScreenshot(bitmap);
                        ((BaseActivity)getActivity()).hideLoading();
                    }
                });
                // The button comes back as soon as the request is queued, because the screenshot
                // has already been taken.
                button.setVisibility(View.VISIBLE);
            }
        });
    }
    void shareScreenshot(Bitmap bitmap) {
        // Fixed caption used when the share endpoint fails or its data cannot be read.
        String text = "רוצים לדעת איך אחרים קראו לכם? הורידו עכשיו בחינם את ניימיט! https://link.example/download";
        shareImage(bitmap, text);
    }
    void shareImage(Bitmap bitmap, String text) {
        // Every share writes the same images/share.png in the cache directory, replacing the
        // previous image.
        File imagePath = new File(getContext().getCacheDir(), "images");
        imagePath.mkdirs();
        File newFile = new File(imagePath, "share.png");
        try {
            FileOutputStream stream = new FileOutputStream(newFile);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers this cache path.
        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName()+".fileprovider", newFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The read grant lets the chosen app open the content URI without storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        shareIntent.setDataAndType(contentUri, getContext().getContentResolver().getType(contentUri));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        try {
            // Without any app able to handle the share, the ActivityNotFoundException is caught
            // and nothing happens.
            startActivity(Intent.createChooser(shareIntent, "שתף"));
        } catch (ActivityNotFoundException ex) {

        }
    }
    public Bitmap screenShot(View view){
        // The bitmap takes the view's current size, so the view must already be laid out: a zero
        // width or height makes createBitmap throw. At 4 bytes per pixel, a 1080x1920 window takes
        // about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
