/*
 * Checks each card action, namely play, share, QR code and scan, from a list row and from the
 * player and editor screens. From a row, the list builds the link itself. From a screen, the page
 * is asked through getShareLink() and answer supplies the token, after which the screen shares it
 * or starts QrCodeActivity with it. Both paths must produce LINK.
 */
package com.welvadex.messagescratch;

import static com.welvadex.messagescratch.MainActivityTest.answer;
import static com.welvadex.messagescratch.MainActivityTest.launchWith;
import static com.welvadex.messagescratch.MainActivityTest.loaded;
import static com.welvadex.messagescratch.MainActivityTest.open;
import static com.welvadex.messagescratch.MainActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a card: play, share, QR code and scan, from the list and from the player and the
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchActivityTest {
    /**
     * The share URL with the card's token as its a parameter. The list row and the page answers
     * below must yield this same text.
     */
    static final String LINK = MyUtil.SHARE_URL + "?a=dD1IaQ==";

    /** The player and the editor, as the list opens them. */
    static Activity[] cardScreens() {
        // Both screens get the same one-card conf extra, so each link they produce must equal
        // LINK.
        Intent intent = new Intent().putExtra("conf", "{\"t\":\"Hi\"}");
        return new Activity[] {
                Robolectric.buildActivity(ScratchActivity.class, intent).setup().get(),
                Robolectric.buildActivity(EditScratchActivity.class, intent).setup().get()};
    }

    @Test
    public void tappedRowPlaysAndReplays() throws Exception {
        MainActivity main = launchWith("[{\"t\":\"Hi there\",\"ts\":\"40\",\"bg\":\"\"}]");
        row(main, 0).performClick();
        ScratchActivity player = open(ScratchActivity.class, shadowOf(main).getNextStartedActivity());
        // The player page gets the card as a query: the empty bg is dropped and the space in the
        // message becomes %20.
        assertEquals("file:///android_asset/scratch.html?t=Hi%20there&ts=40", loaded(player));
        assertTrue(((WebView) player.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        player.findViewById(R.id.fabReplay).performClick();
        // Replay reruns the page's doTest() through loadUrl, so it shows as the last loaded URL
        // rather than as evaluated script.
        assertEquals("javascript:doTest()", loaded(player));
    }

    static String sharedText(Activity activity) {
        // Sharing goes through a chooser that wraps a plain-text ACTION_SEND. Each call takes the
        // next started activity, so it must directly follow the click that shared.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheCardsLink() throws Exception {
        // ts is empty, so the row's link leaves it out and still matches LINK.
        MainActivity main = launchWith("[{\"t\":\"Hi\",\"ts\":\"\"}]");
        row(main, 0).findViewById(R.id.btn_share).performClick();
        assertEquals(LINK, sharedText(main));

        for (Activity screen : cardScreens()) {
            screen.findViewById(R.id.fabShare).performClick();
            answer(screen, "javascript:getShareLink()", "dD1IaQ==");
            assertEquals(LINK, sharedText(screen));
        }
    }

    @Test
    public void qrCodeShowsTheCardsLink() throws Exception {
        MainActivity main = launchWith("[{\"t\":\"Hi\"}]");
        row(main, 0).findViewById(R.id.btn_qrcode).performClick();
        QrCodeActivity qr = open(QrCodeActivity.class, shadowOf(main).getNextStartedActivity());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The rendered code must be square. Its pixels are fed to ZXing's QR reader, and the
        // decoded text must be the full link.
        int size = code.getWidth();
        assertEquals(size, code.getHeight());
        int[] pixels = new int[size * size];
        code.getPixels(pixels, 0, size, 0, 0, size, size);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        assertEquals(LINK, new QRCodeReader().decode(image).getText());

        for (Activity screen : cardScreens()) {
            screen.findViewById(R.id.fabQrcode).performClick();
            answer(screen, "javascript:getShareLink()", "dD1IaQ==");
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(QrCodeActivity.class.getName(), intent.getComponent().getClassName());
            // From a screen, the link reaches QrCodeActivity in the url extra.
            assertEquals(LINK, intent.getStringExtra("url"));
        }
    }

    @Test
    public void scannedLinkPlaysAndOtherTextIsRefused() throws Exception {
        MainActivity main = launchWith("[]");
        main.findViewById(R.id.fab_scan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
        // The scan result returns to the request made with the ZXing integrator's request code,
        // with the scanned text under Intents.Scan.RESULT.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, LINK));
        ScratchActivity player = open(ScratchActivity.class, shadowOf(main).getNextStartedActivity());
        // A scanned share link opens the player with the link's query appended to the local page.
        assertEquals("file:///android_asset/scratch.html?a=dD1IaQ==", loaded(player));

        ScratchActivity refused = Robolectric.buildActivity(ScratchActivity.class,
                new Intent().putExtra("url", "Hi")).setup().get();
        // A url that is not a share link shows this toast and finishes the player.
        assertEquals("Invalid Message Scratch", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }
}
