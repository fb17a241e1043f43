/*
 * Drives the list screen under Robolectric and checks what it shows, what it hands to the editor,
 * and what it writes back to the default preferences under "conf". Each test seeds that key
 * through launchWith, starts the launcher activity, and reads rows from the RecyclerView. Editor
 * round trips keep a fixed order: the list starts the editor for a result, open builds it from
 * that intent, a back or home press makes the page run getSettings(false), answer supplies the
 * page's reply, and returnResult passes the finished editor's result back. ScratchActivityTest
 * reuses the static helpers.
 */
package com.welvadex.messagescratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of the list: start, new card, edit, delete and the preview, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Returns the stored list text, or null when nothing was written, so tests compare the exact
     * saved string rather than a parsed form.
     */
    static String saved() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("conf", null);
    }

    /** Saves the list as the app would find it, then starts the app. */
    static MainActivity launchWith(String conf) throws Exception {
        // commit writes synchronously, so the activity launched next reads this list when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("conf", conf).commit();
        return (MainActivity) Start.launch();
    }

    static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.scratch_list);
        // A holder exists only for a position the list has laid out, so tests use rows of short
        // lists.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the intent targets another screen, before setup runs the new activity
        // through its lifecycle.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Answers the script that the activity's page was last asked to run, as the page would. */
    static void answer(Activity activity, String script, String value) {
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertEquals(script, page.getLastEvaluatedJavascript());
        // evaluateJavascript hands its callback a JSON-encoded value, so the plain answer is
        // quoted first. Checking the script beforehand makes sure the reply goes to the request
        // the screen actually made.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
    }

    /** Hands the editor's result back to the list, for the request that opened the editor. */
    static void returnResult(MainActivity main, Intent request, Activity editor) {
        ShadowActivity shadow = shadowOf(editor);
        // The editor must already be finishing, because the list only sees its result through
        // receiveResult with that code and intent.
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void startOpensTheSavedList() throws Exception {
        RecyclerView list = Start.launch().findViewById(R.id.scratch_list);
        // With no saved "conf", the list starts empty.
        assertEquals(0, list.getAdapter().getItemCount());

        MainActivity main = launchWith("[{\"t\":\"one\"},{\"t\":\"two\"}]");
        MessageScratchView second = row(main, 1).findViewById(R.id.scratch_img);
        assertEquals("two", second.mText);
    }

    @Test
    public void newCardIsAddedAndSavedUnlessItsMessageIsEmpty() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        String settings = "t=Hi there&ts=36&tx=40&ty=40&bg=#ffffff&fg=#ff0000&tc=#00ff00";
        // The empty message goes first and is opened and answered exactly like the real one. Yet
        // the check below expects only the second card, so an empty message must add nothing.
        for (String message : new String[] {"", "Hi there"}) {
            main.findViewById(R.id.fab_add).performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MyUtil.REQ_CODE_NEW_SCRATCH_RESULT, request.requestCode);
            assertFalse(request.intent.hasExtra("index"));
            EditScratchActivity editor = open(EditScratchActivity.class, request.intent);
            assertEquals("file:///android_asset/scratch-ed.html", loaded(editor));
            editor.onBackPressed();
            // On the first pass, replace turns "t=Hi there" into "t=" and leaves every other
            // setting unchanged.
            answer(editor, "javascript:getSettings(false)", settings.replace("Hi there", message));
            returnResult(main, request.intent, editor);
        }
        // The one expected row is the settings string parsed the way the editor parses it, so key
        // order and string values match the list's JSON exactly.
        JSONArray expected = new JSONArray().put(new JSONObject(EditScratchActivity.parseScratchSettings(settings)));
        assertEquals(expected.toString(), main.mScratchList.toString());
        assertEquals(expected.toString(), saved());
    }

    @Test
    public void editMergesTheAnswerIntoItsRow() throws Exception {
        MainActivity main = launchWith("[{\"t\":\"first\"},{\"t\":\"old\",\"ts\":\"20\",\"tx\":\"5\"}]");
        row(main, 1).findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyUtil.REQ_CODE_EDIT_SCRATCH_RESULT, request.requestCode);
        EditScratchActivity editor = open(EditScratchActivity.class, request.intent);
        // The editor page receives the row's stored settings as a query string, in key order.
        assertEquals("file:///android_asset/scratch-ed.html?t=old&ts=20&tx=5", loaded(editor));
        shadowOf(editor).clickMenuItem(android.R.id.home);
        // The answer holds only t and ts. In the expected row, tx stays 5 while t becomes new and
        // ts becomes 30, and row 0 is left as it was.
        answer(editor, "javascript:getSettings(false)", "t=new&ts=30");
        returnResult(main, request.intent, editor);

        String expected = "[{\"t\":\"first\"},{\"t\":\"new\",\"ts\":\"30\",\"tx\":\"5\"}]";
        assertEquals(expected, main.mScratchList.toString());
        assertEquals(expected, saved());
    }

    @Test
    public void deleteRemovesTheRowAndSaves() throws Exception {
        MainActivity main = launchWith("[{\"t\":\"one\"},{\"t\":\"two\"},{\"t\":\"three\"}]");
        row(main, 1).findViewById(R.id.btn_delete).performClick();
        // Deleting position 1 of three leaves one and three, in order. The saved text must equal
        // the in-memory list.
        assertEquals("[{\"t\":\"one\"},{\"t\":\"three\"}]", main.mScratchList.toString());
        assertEquals(main.mScratchList.toString(), saved());
    }

    static Set<Integer> colours(View view) {
        // Draws the view at its laid-out size into an ARGB bitmap and collects each distinct pixel
        // colour, so the check needs no exact positions.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); ++x) {
            for (int y = 0; y < bitmap.getHeight(); ++y) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours;
    }

    @Test
    public void previewDrawsTheCoverOverTheMessage() throws Exception {
        MainActivity main = launchWith("[{\"t\":\"WWWWWWWW\",\"ts\":\"40\",\"tx\":\"0\",\"ty\":\"30\","
                + "\"bg\":\"#ffff00\",\"fg\":\"#0000ff\",\"tc\":\"#000000\"},"
                + "{\"t\":\"bad\",\"ts\":\"12\",\"tx\":\"3\",\"ty\":\"4\",\"bg\":\"#00ff00\",\"fg\":\"nocolour\",\"tc\":\"#0000ff\"}]");
        MessageScratchView preview = row(main, 0).findViewById(R.id.scratch_img);
        // The numeric settings are stored as strings and read as ints: "40", "0" and "30" become
        // 40, 0 and 30.
        assertEquals(40, preview.mTextSize);
        assertEquals(0, preview.mTextX);
        assertEquals(30, preview.mTextY);
        // The cover, and the background and the message where the zigzag clears it.
        assertTrue(colours(preview).containsAll(Arrays.asList(Color.BLUE, Color.YELLOW, Color.BLACK)));

        MessageScratchView bad = row(main, 1).findViewById(R.id.scratch_img);
        assertEquals("bad", bad.mText);
        assertEquals(4, bad.mTextY);
        assertEquals(Color.GREEN, bad.mBgColor);
        // For a row whose fg is not a colour, the preview still loads: the cover is expected red,
        // and the background and text both green.
        assertEquals(Color.RED, bad.mFgColor);
        assertEquals(Color.GREEN, bad.mTextColor);
    }

    @Test
    public void updateOutOfRangeChangesAndSavesNothing() throws Exception {
        String list = "[ {\"t\": \"one\"} ]";
        MainActivity main = launchWith(list);
        // Both -1 and 1 lie outside a one-row list, so neither update applies.
        main.updateScratch(-1, new JSONObject("{\"t\":\"x\"}"));
        main.updateScratch(1, new JSONObject("{\"t\":\"x\"}"));
        assertEquals("[{\"t\":\"one\"}]", main.mScratchList.toString());
        // The seeded string has spaces that the list's own toString drops, so equality with it
        // shows nothing was written back.
        assertEquals(list, saved());
    }

    @Test
    public void parseScratchSettingsFollowsItsRules() throws Exception {
        // A repeated key keeps its last value. In "t=b=c", only b, the part between the first and
        // second equals signs, is kept.
        assertEquals("{\"t\":\"b\",\"ts\":\"3\"}", EditScratchActivity.parseScratchSettings("t=a&ts=3&t=b=c"));
        // An empty t value makes parsing throw.
        assertThrows(Exception.class, () -> EditScratchActivity.parseScratchSettings("t=&ts=3"));
    }

    @Test
    public void shareLinkDataLeavesOutEmptyValuesAndEncodesTheRest() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        String token = main.mScratchAdapter.getShareLinkData(
                new JSONObject("{\"t\":\"Grüße ✓ & +\",\"ts\":\"\",\"bg\":\"#ffff00\"}"));
        // The empty ts is left out. The other values are percent-encoded as UTF-8, with space as
        // %20 and &, + and # escaped, then joined with & into a token that the URL-safe Base64
        // decoder reads.
        assertEquals("t=Gr%C3%BC%C3%9Fe%20%E2%9C%93%20%26%20%2B&bg=%23ffff00",
                new String(Base64.getUrlDecoder().decode(token), "UTF-8"));
    }
}
