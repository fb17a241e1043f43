/*
 * Shows the saved scratches in a list and routes the results of the editor and the QR scanner. The
 * list is mScratchList, a JSONArray shared with ScratchListAdapter, read once from default
 * SharedPreferences under "conf" and written back whole after each add, edit or delete. The add
 * button opens EditScratchActivity with a blank message and appends what it returns. Results from
 * editing an existing row are merged into that row. Scanned QR text is handed to ScratchActivity
 * as a "url" extra.
 */
package com.welvadex.messagescratch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Reads mScratchList directly, so it must be notified after every change to the array.
     */
    ScratchListAdapter mScratchAdapter;
    /**
     * Ordered list of scratch configs, each a JSONObject of short keys read by the adapter, such
     * as "t" for text and "bg" for background colour.
     */
    JSONArray mScratchList;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The zxing helper returns non-null only for its own scan request code, so editor results
        // fall through to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String url = result.getContents();
            // Null contents means the scan was cancelled, so nothing is opened.
            if (url != null) {
                Intent intent = new Intent(this, ScratchActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            // A missing extra or unparsable JSON is swallowed, leaving the list and storage
            // unchanged.
            if (RESULT_OK == resultCode) {
                try {
                    if (MyUtil.REQ_CODE_NEW_SCRATCH_RESULT == requestCode) {
                        addNewScratch(new JSONObject(data.getStringExtra("conf")));
                    } else if (MyUtil.REQ_CODE_EDIT_SCRATCH_RESULT == requestCode) {
                        int index = data.getIntExtra("index", -1);
                        updateScratch(index, new JSONObject(data.getStringExtra("conf")));
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setAddButtonOnClickListener();
        setScanButtonOnClickListener();
        initRecyclerView();
    }

    /**
     * Appending at index length() puts the entry at the end; the whole array is then saved, not
     * only the new entry.
     */
    void addNewScratch(JSONObject conf) throws Exception {
        mScratchList.put(mScratchList.length(), conf);
        mScratchAdapter.notifyDataSetChanged();
        saveConf();
    }

    void editNewScratch() {
        Intent intent = new Intent(this, EditScratchActivity.class);
        // The seed has only an empty text field; org.json accepts the single quotes when
        // EditScratchActivity parses it.
        intent.putExtra("conf", "{'t':''}");
        startActivityForResult(intent, MyUtil.REQ_CODE_NEW_SCRATCH_RESULT);
    }

    void initRecyclerView() {
        String itemArrayStr = loadConf();
        try {
            // Must run before the adapter is attached, because the adapter reads mScratchList for
            // its item count.
            mScratchList = new JSONArray(itemArrayStr);
        } catch (Exception e) {
        }
        mScratchAdapter = new ScratchListAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.scratch_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mScratchAdapter);
    }

    String loadConf() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty JSON array so a first run shows an empty list.
        return pref.getString("conf", "[]");
    }

    void saveConf() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("conf", mScratchList.toString());
        // commit writes synchronously, so the data is stored before this returns.
        editor.commit();
    }

    void setAddButtonOnClickListener() {
        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNewScratch();
            }
        });
    }

    void setScanButtonOnClickListener() {
        FloatingActionButton fab = findViewById(R.id.fab_scan);
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtil.scanScratch(MainActivity.this);
            }
        });
    }

    /**
     * Merges rather than replaces: each key in conf overwrites the stored value as a string, and
     * stored keys absent from conf are kept. For example, stored {"t":"a","ts":36} with conf
     * {"t":"b"} becomes {"t":"b","ts":36}. An index outside the list, such as -1, throws and is
     * ignored, so nothing is refreshed or saved.
     */
    void updateScratch(int index, JSONObject conf) {
        try {
            JSONObject scratch = mScratchList.getJSONObject(index);
            Iterator<String> keys = conf.keys();
            while(keys.hasNext() ) {
                String key = keys.next();
                scratch.put(key, conf.getString(key));
            }
            mScratchAdapter.notifyDataSetChanged();
            saveConf();
        } catch (Exception e) {
        }
    }
}
