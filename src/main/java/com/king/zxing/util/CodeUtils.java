/*
 * Static helpers around ZXing that encode text into QR-code or barcode bitmaps and decode a code
 * from an image file. Both encoders turn ZXing's BitMatrix into black and white pixels through
 * toBitmap, and the barcode method can add a caption below the bars. Decoding loads the file's
 * pixels into an RGB luminance source and returns null when no code is found.
 */
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * 生成、识别二维码和条形码
 */
public final class CodeUtils {

    /** 生成 heightPix 见方的二维码, 内容以 UTF-8 编码 */
    public static Bitmap createQRCode(String content, int heightPix) throws WriterException {
        // Equal width and height give a square image; the UTF-8 hint lets non-Latin text such as
        // Chinese survive a round trip through parseCode.
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
    }

    /** 生成条形码; isShowText: 用 paint (null: 默认画笔) 在条形码下方写上内容 */
    public static Bitmap createBarCode(String content, BarcodeFormat format, int desiredWidth, int desiredHeight,
                                       TextPaint paint, boolean isShowText) throws WriterException {
        Bitmap code = toBitmap(new MultiFormatWriter().encode(content, format, desiredWidth, desiredHeight));
        if (!isShowText) {
            return code;
        }
        if (paint == null) {
            paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            // The default caption height is one fifth of the bar height; for example,
            // desiredHeight 200 gives 40 px text.
            paint.setTextSize(desiredHeight / 5f);
        }
        float textSize = paint.getTextSize();
        // Adds 1.5 text sizes below the code, so 40 px text adds 60 px and leaves room under the
        // baseline for descenders.
        Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), code.getHeight() + (int) (textSize * 1.5f),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so a white fill makes the caption strip match
        // the code's background.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, 0, 0, null);
        // x centres the measured text; y is the baseline, one text size below the bottom of the
        // code.
        canvas.drawText(content, (code.getWidth() - paint.measureText(content)) / 2,
                code.getHeight() + textSize, paint);
        return bitmap;
    }

    /** 识别图片中的二维码或条形码, 没有时返回 null */
    public static String parseCode(String bitmapPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to width packs the rows one after another with no gaps.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i walks the pixels row by row: with width 600, i=601 maps to x=1, y=1.
            pixels[i] = matrix.get(i % width, i / width) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
