/*
 * Fills a list with the entries of one string array, and on a tap starts the activity named at the
 * same position of a second array, so the two arrays must stay parallel.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the ringtone screens and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position indexes the class array directly; if that array is shorter than the
        // titles, the tap throws ArrayIndexOutOfBoundsException.
        String screen = getResources().getStringArray(R.array.start_screen_classes)[position];
        // The class name is resolved inside this app's package, so each entry must be a fully
        // qualified activity class of the app.
        startActivity(new Intent().setComponent(new ComponentName(this, screen)));
    }
}
