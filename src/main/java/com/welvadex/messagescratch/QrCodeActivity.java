/*
 * Shows the "url" extra as a square QR code sized to fit the screen; up navigation closes it. Any
 * exception while reading the extra or encoding leaves the image view empty.
 */
package com.welvadex.messagescratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QrCodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            String url = getIntent().getExtras().getString("url");
            int size = getQrCodeSize();
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, size, size);
            ImageView imageView = findViewById(R.id.imageView);
            imageView.setImageBitmap(bitmap);
        }
        catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    int getQrCodeSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Using the shorter screen side lets the code fit in either orientation, and 7/8 leaves a
        // margin. For example, 1080x1920 gives 1080*7/8 = 945 pixels. Multiplying before dividing
        // avoids losing precision to integer division.
        int size = (point.x < point.y) ? point.x : point.y;
        return size * 7 / 8;
    }
}
