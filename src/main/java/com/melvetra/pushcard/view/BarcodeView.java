/*
 * Shows a string as a barcode image, QR by default. Each generateBarcode call encodes the content
 * with ZXing on a new background thread at the current target size, converts the matrix to pixels
 * and posts the bitmap back to the main thread. The target size starts from the layout attributes
 * and is replaced by the padded view size in onSizeChanged, which re-encodes the last content.
 */
package com.melvetra.pushcard.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class BarcodeView extends ImageView {

    /**
     * Worker of the latest request; a newer request interrupts it, which stops it inside toBitmap.
     */
    private Thread thread;
    private BarcodeFormat format;
    private MultiFormatWriter writer = new MultiFormatWriter();
    private String content;
    private int width;
    private int height;

    @SuppressLint("ResourceType")
    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        format = BarcodeFormat.QR_CODE;

        DisplayMetrics size = getContext().getResources().getDisplayMetrics();
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width, android.R.attr.layout_height});
        // Raw layout values: -1 is match_parent and -2 is wrap_content, and both fall back to the
        // screen size below; a fixed 200px width stays 200.
        width = attributes.getLayoutDimension(0, -1);
        height = attributes.getLayoutDimension(1, -1);
        attributes.recycle();
        if (width == -1 || width == -2)
            width = size.widthPixels;

        if (height == -2 || height == -1)
            height = size.heightPixels;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int viewWidth = w - (getPaddingLeft() + getPaddingRight());
        int viewHeight = h - (getPaddingTop() + getPaddingBottom());

        // Re-encodes only when the area inside the padding changes; before any content is set,
        // generateBarcode returns early but the new size is kept for the next call.
        if((width != viewWidth) || (height != viewHeight)){
            width = viewWidth;
            height = viewHeight;
            generateBarcode(content);
        }
    }

    public void setBarcodeFormat(BarcodeFormat format) {
        this.format = format;
    }

    public void generateBarcode(final String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        this.content = content;
        // Bound to the main looper so setImageBitmap runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads width and height when the thread runs, so it uses the size current at
                    // that moment.
                    BitMatrix matrix = writer.encode(content, format, width, height);
                    long time = System.currentTimeMillis();
                    Log.d("BITMAP", "NOW");
                    final Bitmap bitmap = toBitmap(matrix);
                    // Null means the thread was interrupted during conversion, and nothing is
                    // posted then.
                    if (bitmap != null) {
                        Log.d("BITMAP", "STOP IS : " + (System.currentTimeMillis() - time));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception exc) {
                    // Encoding failures are only logged, and the previous image stays.
                    exc.printStackTrace();

                }
            }
        });
        thread.start();
    }

    private Bitmap toBitmap(BitMatrix matrix) {

        final int h = matrix.getHeight();
        final int w = matrix.getWidth();
        final int pixels[] = new int[h * w];

        for (int y = 0; y < h; y++) {
            final int position = y * w;
            for (int x = 0; x < w; x++) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                // Row-major fill: a set module becomes opaque black (0xFF000000), an unset one
                // white.
                pixels[position + x] = matrix.get(x, y) ? -0x1000000 : 0xFFFFFFFF;

            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

}
