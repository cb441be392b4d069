/*
 * Lists the .mp4 files in the DVR videos folder on external storage, sorted by name. A tap opens
 * PlaybackActivity with only the file name, not its path, in the FILE_NAME extra.
 */
package com.belroria.app.slawear;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The recordings in the speedlimit folder; tapping one plays it.
 */
public class FileListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<String>();
        // listFiles returns null when the folder is missing or cannot be read; the list is then
        // shown empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), Constants.DVR_VIDEOS_FOLDER_NAME).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".mp4")) names.add(f.getName());
            }
        }
        // Sorted as strings, so names that share a zero-padded prefix line up in order.
        Collections.sort(names);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, PlaybackActivity.class);
        intent.putExtra("FILE_NAME", (String) l.getItemAtPosition(position));
        startActivity(intent);
    }
}
