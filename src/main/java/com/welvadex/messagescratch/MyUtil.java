/*
 * Shared helpers that turn a scratch's settings into URLs and launch the related screens.
 * loadScratch turns a JSON config into query parameters on a bundled asset page and loads it in a
 * WebView. shareScratch and showScratchQrCode prefix an already built query with SHARE_URL, for a
 * send chooser or for QrCodeActivity. scanScratch starts a zxing QR scan whose result comes back
 * in the calling activity's onActivityResult.
 */
package com.welvadex.messagescratch;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class MyUtil {
    static final String SHARE_URL = "https://msgscratch.example/game/msgscratch/";
    /**
     * Separate request codes let MainActivity tell a newly created entry from an edit of an
     * existing row.
     */
    static final int REQ_CODE_NEW_SCRATCH_RESULT = 1;
    static final int REQ_CODE_EDIT_SCRATCH_RESULT = 2;

    static void loadScratch(String scratchConf, WebView webView, String fileName) {
        try {
            String url = "file:///android_asset/" + fileName;
            JSONObject jsonObject = new JSONObject(scratchConf);
            String delimiter = "?";
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = jsonObject.getString(key);
                    if (!value.isEmpty()) {
                        // URLEncoder uses "+" for spaces; a literal plus is already %2B, so
                        // swapping "+" for %20 changes only spaces.
                        String escaped = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                        url += delimiter + key + "=" + escaped;
                        delimiter = "&";
                    }
                }
                catch (Exception e) {
                }
            }
            // JavaScript must be on for the page to run and for the later javascript: calls made
            // by the buttons.
            webView.getSettings().setJavaScriptEnabled( true );
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(url);
        } catch (Exception ex) {
        }
    }

    static void scanScratch(Activity activity) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setPrompt("Scan Message Scratch");
        intentIntegrator.setOrientationLocked(false);
        // The scan result arrives in the activity's onActivityResult, where
        // IntentIntegrator.parseActivityResult recognises it.
        intentIntegrator.initiateScan();
    }

    static void shareScratch(Activity activity, String query) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // query is used as given and is expected to be encoded already, such as "a=" plus Base64
        // data.
        intent.putExtra(Intent.EXTRA_TEXT, SHARE_URL + "?" + query);
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, null));
    }

    static void showScratchQrCode(Activity activity, String query) {
        Intent intent = new Intent(activity, QrCodeActivity.class);
        intent.putExtra("url", SHARE_URL + "?" + query);
        activity.startActivity(intent);
    }
}
