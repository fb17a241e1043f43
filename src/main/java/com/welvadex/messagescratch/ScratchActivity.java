/*
 * Plays a scratch in a WebView from either a stored config or a shared link. It also provides
 * static helpers that wire the share, QR-code and replay buttons for this screen and for the
 * editor. A "conf" extra becomes asset-page query parameters through MyUtil.loadScratch. A "url"
 * extra is cut down to its "?a=" query and attached to the bundled scratch.html. The share and QR
 * buttons ask the loaded page's getShareLink script for the encoded data, so they act on whatever
 * the page currently shows.
 */
package com.welvadex.messagescratch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScratchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        FloatingActionButton fabShare = findViewById(R.id.fabShare);
        WebView webView = findViewById(R.id.webView);
        setShareButtonOnClickListener(this, fabShare, webView);
        FloatingActionButton fabQrcode = findViewById(R.id.fabQrcode);
        setShowQrcodeButtonOnClickListener(this, fabQrcode, webView);
        FloatingActionButton fabReplay = findViewById(R.id.fabReplay);
        setReplayButtonOnClickListener(fabReplay, webView);

        Bundle bundle = getIntent().getExtras();
        String scratchConf = bundle.getString("conf");
        // The two extras are checked independently; if both were present, the url load would start
        // after the conf load and replace it.
        if (null != scratchConf) {
            MyUtil.loadScratch(scratchConf, webView, "scratch.html");
        }
        String url = bundle.getString("url");
        if (null != url) {
            showScratch(url, webView, "scratch.html");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    void showScratch(String url, WebView webView, String fileName) {
        try {
            String query = "?a=";
            int p = url.indexOf(query);
            if (-1 != p) {
                url = "file:///android_asset/" + fileName + url.substring(p);
                webView.getSettings().setJavaScriptEnabled( true );
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl(url);
            }
            else {
                Context context = getApplicationContext();
                String text = "Invalid Message Scratch";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                finish();
            }
        } catch (Exception ex) {
            finish();
        }
    }

    static void setReplayButtonOnClickListener(FloatingActionButton fabReplay, WebView wv) {
        fabReplay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the page's doTest function in place, without reloading the page.
                wv.loadUrl("javascript:doTest()");
            }
        });
    }

    static void setShareButtonOnClickListener(Activity activity, FloatingActionButton fabShare, WebView wv) {
        fabShare.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wv.evaluateJavascript("javascript:getShareLink()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript hands back the result as a JSON string literal, so
                        // the surrounding quotes are cut off; no further encoding is applied
                        // before it becomes the a= parameter.
                        MyUtil.shareScratch(activity, "a=" + value.substring(1, value.length() - 1));
                    }
                });
            }
        });
    }

    static void setShowQrcodeButtonOnClickListener(Activity activity, FloatingActionButton fabQrcode, WebView wv) {
        fabQrcode.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wv.evaluateJavascript("javascript:getShareLink()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Same quote stripping as the share button, but the link is shown as a QR
                        // code instead of being sent.
                        MyUtil.showScratchQrCode(activity, "a=" + value.substring(1, value.length() - 1));
                    }
                });
            }
        });
    }
}
