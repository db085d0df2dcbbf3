package com.velvalix.callid.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.velvalix.callid.app.adapters.PeopleAdapter;
import com.velvalix.callid.app.fragments.NamesFragment;

import java.util.Arrays;

/**
 * Who saved the user under the name in the "name" extra, a key of NamesFragment.names.
 */
public class NamesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("name");
        setTitle(name);
        ListView listView = new ListView(this);
        listView.setAdapter(new PeopleAdapter(this, Arrays.asList(NamesFragment.names.get(name))));
        setContentView(listView);
    }
}
