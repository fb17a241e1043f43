/*
 * Hosts the scratch editor page in a WebView and returns the edited settings to whoever started it
 * for a result. The share, QR and replay buttons are wired through ScratchActivity's static
 * helpers. The incoming "conf" JSON string is loaded through MyUtil.loadScratch. On back or up
 * navigation, endEdit asks the page's getSettings script for a query string and converts it to
 * JSON. It then sets RESULT_OK with "index" and "conf" extras. If any step throws, finish still
 * runs, but no result is set.
 */
package com.welvadex.messagescratch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

public class EditScratchActivity extends AppCompatActivity {
    /**
     * Position of the edited entry in the caller's list, passed back unchanged; it stays -1 when
     * the intent carries no "index", as for a new entry.
     */
    int mIndex = -1;

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; endEdit closes it only once the page script has
        // answered.
        endEdit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        FloatingActionButton fabShare = findViewById(R.id.fabShare);
        WebView webView = findViewById(R.id.webView);
        ScratchActivity.setShareButtonOnClickListener(this, fabShare, webView);
        FloatingActionButton fabQrcode = findViewById(R.id.fabQrcode);
        ScratchActivity.setShowQrcodeButtonOnClickListener(this, fabQrcode, webView);
        FloatingActionButton fabReplay = findViewById(R.id.fabReplay);
        ScratchActivity.setReplayButtonOnClickListener(fabReplay, webView);

        Bundle bundle = getIntent().getExtras();
        mIndex = bundle.getInt("index", -1);
        MyUtil.loadScratch(bundle.getString("conf"), webView, "scratch-ed.html");
    }

    @Override
    public boolean onSupportNavigateUp() {
        endEdit();
        return true;
    }

    void endEdit() {
        WebView wv = findViewById(R.id.webView);
        // evaluateJavascript is asynchronous, so the result and finish must happen inside the
        // callback rather than after this call returns.
        wv.evaluateJavascript("javascript:getSettings(false)", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // The script result is a quoted JSON string; strip the quotes.
                    String conf = parseScratchSettings(value.substring(1, value.length() - 1));
                    Intent intent = new Intent();
                    intent.putExtra("index", mIndex);
                    intent.putExtra("conf", conf);
                    setResult(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                }
                finally {
                    finish();
                }
            }
        });
    }

    /**
     * Turns a query such as "t=Hi&ts=36" into {"t":"Hi","ts":"36"}; every value stays a string and
     * is not URL-decoded, and a repeated key keeps its last value. A pair with no "=" makes kv[1]
     * throw, which endEdit catches, so the screen closes with no result.
     */
    static String parseScratchSettings(String queryStr) throws Exception {
        String[] params = queryStr.split("&");
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < params.length; ++i) {
            String[] kv = params[i].split("=");
            jsonObject.put(kv[0], kv[1]);
        }
        return jsonObject.toString();
    }
}
