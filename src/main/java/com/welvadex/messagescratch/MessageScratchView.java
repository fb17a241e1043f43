/*
 * Draws a static preview of a scratch: a background fill, the message text, then a coloured cover
 * with a zigzag band cleared out so part of the message shows through. Its fields are set directly
 * by the list adapter before drawing. onDraw builds a fresh Paint and an offscreen bitmap on each
 * call.
 */
package com.welvadex.messagescratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MessageScratchView extends View {
    int mBgColor = Color.WHITE;
    int mFgColor = Color.RED;
    int mTextColor = Color.GREEN;
    int mTextSize = 36;
    int mTextX = 40;
    int mTextY = 40;
    String mText = "";

    public MessageScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        Paint basePaint = new Paint();
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(mBgColor);
        canvas.drawRect(0, 0, w-1, h-1, basePaint);
        // For COMPLEX_UNIT_PX applyDimension returns the value unchanged, so mTextX and mTextY are
        // raw pixels while the text size is scaled as dp.
        float scaledX = getScalePixels(TypedValue.COMPLEX_UNIT_PX, mTextX);
        float scaledY = getScalePixels(TypedValue.COMPLEX_UNIT_PX, mTextY);
        float scaledTextSize = getScalePixels(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        basePaint.setColor(mTextColor);
        basePaint.setTextSize(scaledTextSize);
        // drawText places the baseline at y, so adding the text size keeps the glyphs roughly
        // below mTextY instead of above it.
        canvas.drawText(mText, scaledX, scaledY+scaledTextSize, basePaint);
        // The cover has its own bitmap so the CLEAR strokes erase only the cover, never the text
        // drawn on the view canvas.
        Bitmap topOff = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        topOff.eraseColor(Color.TRANSPARENT);
        Canvas offCanvas = new Canvas(topOff);
        basePaint.setColor(mFgColor);
        offCanvas.drawRect(0, 0, w, h, basePaint);
        // Clear a zigzag stroke through the cover layer to reveal part of the message.
        basePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        basePaint.setStrokeJoin(Paint.Join.ROUND);
        basePaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 22 dp wide; at density 2 that is 44 px, giving intPitch 66 and linePitch
        // 132.
        float baseLineWidth = getResources().getDisplayMetrics().density * 22;
        basePaint.setStrokeWidth(baseLineWidth);
        int intPitch = (int)(baseLineWidth * 1.5);
        int linePitch = intPitch * 2;
        float center = h - baseLineWidth;
        // Starting at -linePitch lets the first strokes reach the left edge. Each pass draws a
        // stroke rising from (z, h-stroke) to (z+linePitch, stroke) and one falling back to
        // (z+intPitch, h-stroke). Consecutive passes shift by intPitch, so at density 2 z runs
        // -132, -66, 0, 66 and on while below the width.
        for (int z = -linePitch; z < w; z += intPitch) {
            offCanvas.drawLine(z, center, z+linePitch, baseLineWidth, basePaint);
            offCanvas.drawLine(z+linePitch, baseLineWidth, z+intPitch, center, basePaint);
        }
        canvas.drawBitmap(topOff, 0, 0, new Paint());
    }

    float getScalePixels(int unit, int value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
