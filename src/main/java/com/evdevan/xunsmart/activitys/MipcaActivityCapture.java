/*
 * Turns a picked gallery picture into the text of a QR code. The pick button opens the image
 * picker with request code 1. onActivityResult takes the chosen URI, and decode turns the bitmap
 * into pixels that ZXing binarizes and reads. A cancelled pick leaves this screen open with no
 * result set.
 */
package com.evdevan.xunsmart.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.utils.LogUtil;

import java.io.InputStream;

/**
 * The QR scanner of the bind guide, without a camera: the user picks a picture of the watch's QR
 * code and ZXing decodes it. Returns RESULT_OK with the code's text in the "result" extra, or with
 * a null "result" when the picture holds no readable code (BindNewActivity then shows the
 * wrong-code result).
 */
public class MipcaActivityCapture extends NormalActivity implements View.OnClickListener {
    private View backButton;
    private View pickButton;
    private View findQrView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipca_capture);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.bind_scan_title);
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        pickButton = findViewById(R.id.btn_pick_qr_image);
        pickButton.setOnClickListener(this);
        findQrView = findViewById(R.id.tv_find_qr);
        findQrView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == pickButton) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(intent, 1);
        } else if (v == findQrView) {
            startActivity(new Intent(this, FindQrActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three must hold. A cancelled pick or another request code sets no result and leaves
        // the screen open.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            // decode may return null, and that null is still returned with RESULT_OK, so the
            // caller treats it as a picture with no readable code.
            result.putExtra("result", decode(data.getData()));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Any failure on the way gives null: the stream not opening, the bitmap not decoding, or
     * QRCodeReader throwing when it finds no code. The stream is closed in every case.
     */
    private String decode(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel, all in memory: a 1000x800 picture needs 800,000 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // HybridBinarizer turns the pixels' luminance into black and white before QRCodeReader
            // looks for the code.
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(image).getText();
        } catch (Exception e) {
            LogUtil.error("no QR code read from " + uri, e);
            return null;
        } finally {
            // A failure while closing is ignored, so it cannot replace the decode result already
            // chosen.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
