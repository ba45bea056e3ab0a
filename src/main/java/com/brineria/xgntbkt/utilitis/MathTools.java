/*
 * Static helpers for an Android app, grouped loosely into rectangle geometry, bitmap building and
 * saving (QR codes, logos, transparency, cropping, round clipping), file copying and deletion,
 * random strings, hashing and request signing, unit conversion and text fitting, score grading,
 * input checks and device identification. Every member is static and the class keeps no fields.
 * Where methods share state, it is the application-wide values on MainApp: its instance, m_Appkey
 * and deviceId. Some methods delegate to others here: Signal builds a sorted key=value string and
 * signs it with HmacSHA1Encrypt, using a certificate hash from getSignValidString, getRawSignature
 * and toHexString. createQRCodewithLogo ends in addQRCodeLogo, saveBefore writes through
 * saveJPGE_After, the three directory deleters recurse through deleteDirWihtFile, and getDeviceID
 * combines getUniquePsuedoID with getWlanMacAddress.
 */
package com.brineria.xgntbkt.utilitis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.brineria.xgntbkt.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MathTools {

    /**
     * Returns the area where two rectangles intersect, 0 when they are apart on either axis, and
     * -1.0 when either is null. The caller can therefore tell a missing rectangle from rectangles
     * that merely do not overlap.
     */
    public static double CalculateOverlapArea(Rect A, Rect B)
    {

        if (A == null || B == null) return -1.0;

        // Top-left and bottom-right corner coordinates of both rectangles
        double xStartA = A.left;
        double yStartA = A.top;
        double xEndA = A.right;
        double yEndA = A.bottom;

        double xStartB = B.left;
        double yStartB = B.top;
        double xEndB = B.right;
        double yEndB = B.bottom;

        //Calculates the coordinates of the intersection region
        double _startX = xStartA > xEndB ? 0 : (xEndA < xStartB ? 0 : (xStartA > xStartB ? (xStartA < xEndB ? xStartA : xEndB) : (xStartB < xEndA ? xStartB : xEndA)));
        // For each axis, the start is the larger of the two starts and the end is the smaller of
        // the two ends, and a separated pair collapses to 0..0. Example: A=(0,0,10,10) and
        // B=(5,5,15,15) give x 5..10 and y 5..10, so the area is 25. If A lies wholly right of B,
        // both X values are 0 and the product is 0.
        double _endX = xStartA > xEndB ? 0 : (xEndA < xStartB ? 0 : (xEndA < xEndB ? (xEndA > xStartB ? xEndA : xStartB) : (xEndB > xStartA ? xEndB : xStartA)));
        double _startY = yStartA > yEndB ? 0 : (yEndA < yStartB ? 0 : (yStartA > yStartB ? (yStartA < yEndB ? yStartA : yEndB) : (yStartB < yEndA ? yStartB : yEndA)));
        double _endY = yStartA > yEndB ? 0 : (yEndA < yStartB ? 0 : (yEndA < yEndB ? (yEndA > yStartB ? yEndA : yStartB) : (yEndB > yStartA ? yEndB : yStartA)));

        //计算相交的面积
        return (_endX - _startX) * (_endY - _startY);

    }

    /**
     * 两个整数之差的绝对值
     */
    public static int aXb(int a, int b) {
        // Absolute difference found by branching instead of Math.abs. For example, (3, 7) and (7,
        // 3) both return 4.
        if (a == b) return 0;
        if (a > b) return a - b;
        return b - a;
    }


    /**
     * 将bitmap保存为png格式
     *
     * @param bm
     * @param savepath 保存路径
     */
    private static void savePNG_After(Bitmap bm, String savepath) {
        // Writes bm to savepath as PNG, replacing any existing file. PNG is lossless, so the
        // quality of 100 is ignored. An IOException is only printed, so the caller gets no sign of
        // failure.
        File file = new File(savepath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将bitmap保存为JPGE格式
     *
     * @param bm
     * @param savepath 保存路径
     */
    public static void saveJPGE_After(Bitmap bm, String savepath) {
        // Writes bm to savepath as JPEG at quality 90, replacing any file already there. A failed
        // write is only printed.
        File file = new File(savepath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bm.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param path       被压缩的图片的路径
     * @param scaleValue 等比压缩 的倍率
     */
    public static void saveBefore(String path, int scaleValue) {
        // Re-encodes the image at path as a smaller JPEG, in place. Decoding subsamples by
        // scaleValue, and the result is written back over the same path through saveJPGE_After.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;//不请求该图片的内存(请求宽,高)
        opt.inJustDecodeBounds = false;
        // The decoder keeps one pixel in scaleValue along each axis, so 4000x3000 with scaleValue
        // 2 decodes to roughly 2000x1500. Values below 1 act as 1.
        opt.inSampleSize = scaleValue;//等比缩放倍率 2表示压缩为原来的1/2,最好是2的幂次
        Bitmap bm = BitmapFactory.decodeFile(path, opt);//此时已是压缩后的bitmap了
        if (bm == null) return;
        // Returns without writing when the file cannot be decoded, so an unreadable original stays
        // untouched.
        saveJPGE_After(bm, path);//保存
    }

    /**
     * 将bitmap压缩为png格式的字节数组
     *
     * @param bmp         位图
     * @param needRecycle 压缩后是否回收位图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        // PNG-encodes bmp into memory. Compression must happen before the optional recycle,
        // because a recycled bitmap can no longer be read.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // The bytes are copied out first; closing a ByteArrayOutputStream has no effect on data
        // already taken.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String buildTransaction(String type) {
        // Builds a request tag from the type plus the current millisecond count; for example,
        // "img" becomes "img" followed by the digits of System.currentTimeMillis(). A null type
        // yields just the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    public static Bitmap createQRCodewithLogo(String context, int widthPix,
                                              int heightPix, String codeType, String errorCodeLevel, String margin, int code_Backcolor, int code_Frontcolor,
                                              Bitmap logoBm, float logoScale) {
        // Shares the encoding loop with createQRCodeBitmap, and then hands a non-null logo to
        // addQRCodeLogo. An empty text or a negative size returns null.
        if (TextUtils.isEmpty(context)) {
            return null;
        }
        if (widthPix < 0 || heightPix < 0) {
            return null;
        }
        try {
            // 生成一个二维矩阵,相当于生成一个二维表格数组,下面要把这个二维表格数组变成为一个二维码图片
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // Hints are added only when non-empty, so any omitted option falls back to the ZXing
            // defaults. Values are passed as strings, for example "H" for the error-correction
            // level or "1" for a quiet zone of one module.
            if (!TextUtils.isEmpty(codeType))
                hst.put(EncodeHintType.CHARACTER_SET, codeType); // 指定字符编码为“utf-8”,"ISO-8859-1"
            if (!TextUtils.isEmpty(errorCodeLevel))
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCodeLevel);

            if (!TextUtils.isEmpty(margin))
                hst.put(EncodeHintType.MARGIN, margin); // 指定二维码的边框距离，注意值为数字，非像素单位


            // The matrix is produced at the requested pixel size, so each matrix cell maps
            // one-to-one onto a bitmap pixel below.
            BitMatrix bitMatrix = new QRCodeWriter().encode(context,
                    BarcodeFormat.QR_CODE, widthPix, heightPix, hst);

            // 开始利用二维码数据创建Bitmap图片，分别设为黑（白）两色
            int w = widthPix;
            int h = heightPix;
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Pixels are stored row-major, so cell (x, y) sits at y * w + x; for example, with
                // w = 300, cell (5, 2) is index 605.
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // Set (dark) cells receive code_Backcolor and clear cells receive
                    // code_Frontcolor, which is the opposite of what the parameter names suggest.
                    if (bitMatrix.get(x, y))
                        pixels[offset + x] = code_Backcolor;//设置前景色
                    else
                        pixels[offset + x] = code_Frontcolor;//设置背景色
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            //把logo绘制到原图上
            if (null != logoBm) {
                // The logo is composited onto a fresh copy, and logoScale is checked inside
                // addQRCodeLogo.
                return addQRCodeLogo(bitmap, logoBm, logoScale);//添加二维码中间logo
            }
            return bitmap;


        } catch (WriterException e) {
            e.printStackTrace();
        }


        // Reached only when ZXing throws WriterException, so callers must handle a null bitmap.
        return null;


    }

    /**
     * 添加二维码图片中间部位的小图标
     *
     * @param codeBm  二维码图片
     * @param logoBm  Logo
     * @param radio   小图标在二维码图片中占多少比重
     * @return 二维码中间带小图标
     */
    public static Bitmap addQRCodeLogo(Bitmap codeBm, Bitmap logoBm, float radio) {
        // Draws codeBm onto a new bitmap of the same size and then paints logoBm stretched about
        // the centre. A missing logo returns the original code bitmap rather than a copy.
        if (codeBm == null) {
            return null;
        }

        if (logoBm == null) {
            return codeBm;
        }
        // Out-of-range ratios, such as negative values or values above 1, fall back to 0.2,
        // meaning the logo spans one fifth of each side.
        if (radio < 0 || radio > 1) {
            radio = 0.2F; //比例无效时使用默认比例
        }
        int codeWidth = codeBm.getWidth();
        int codeHeight = codeBm.getHeight();
        int logoWidth = logoBm.getWidth();
        int logoHeight = logoBm.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(codeBm, 0, 0, null);
        // Scaling about the canvas centre keeps a centred logo centred. Width and height scale
        // separately, so the logo's aspect ratio is not preserved. Example: a 400x400 code, a
        // 100x100 logo and radio 0.2 give factor 0.8; the logo drawn at 150..250 lands at
        // 160..240, which is 80 px or 20% of 400.
        canvas.scale(codeWidth * radio / logoWidth, codeHeight * radio
                / logoHeight, codeWidth / 2.0F, codeHeight / 2.0F);
        // Integer division here, so odd sizes shift the logo by up to half a pixel before scaling.
        canvas.drawBitmap(logoBm, codeWidth / 2 - logoWidth / 2,
                codeHeight / 2 - logoHeight / 2, null);
        return newBitmap;
    }


    /**
     * 根据文本内容生成二维码
     *
     * @param context             转换文本内容
     * @param widthPix            生成图片宽高
     * @param heightPix           生成图片高度
     * @param codeType            信息体格式，默认: ISO-8859-1
     * @param errorCodeLevel      纠错等级 可选 L M Q H
     * @param margin              边界距离  越小生成矩形范围就越小 1 2 3 范围就逐渐变大
     * @param code_Backcolor      定制二维码前景色 黑色
     * @param code_Frontcolor     定制二维码的背景色 白色
     */
    public static Bitmap createQRCodeBitmap(String context, int widthPix,
                                            int heightPix, String codeType, String errorCodeLevel, String margin, int code_Backcolor, int code_Frontcolor) {
        // Same pipeline as createQRCodewithLogo without the logo step. Note that set matrix cells
        // are painted with code_Backcolor.
        if (TextUtils.isEmpty(context)) {
            return null;
        }
        if (widthPix < 0 || heightPix < 0) {
            return null;
        }
        try {
            // 生成一个二维矩阵,相当于生成一个二维表格数组,下面要把这个二维表格数组变成为一个二维码图片
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            if (!TextUtils.isEmpty(codeType))
                hst.put(EncodeHintType.CHARACTER_SET, codeType); // 指定字符编码为“utf-8”,"ISO-8859-1"
            // 指定纠错等级 “L”(7%)"M"(15%)"Q"(25%)"H"(30%)
            if (!TextUtils.isEmpty(errorCodeLevel))
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCodeLevel);
            if (!TextUtils.isEmpty(margin))
                hst.put(EncodeHintType.MARGIN, margin); // 指定二维码的边框距离，注意值为数字，非像素单位


            BitMatrix bitMatrix = new QRCodeWriter().encode(context,
                    BarcodeFormat.QR_CODE, widthPix, heightPix, hst);

            // 开始利用二维码数据创建Bitmap图片，分别设为黑（白）两色
            int w = widthPix;
            int h = heightPix;
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    if (bitMatrix.get(x, y))
                        pixels[offset + x] = code_Backcolor;//设置前景色
                    else
                        pixels[offset + x] = code_Frontcolor;//设置背景色
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 去除bitmap的黑色背景
     *
     * @param b
     * @return
     */
    public static Bitmap makeBlackTransparent(Bitmap b) {
        // Copies b into a new ARGB_8888 bitmap and replaces every pixel that is exactly opaque
        // black (0xFF000000) with 0, which is fully transparent. Near-black pixels and black
        // pixels with partial alpha are kept.
        int w = b.getWidth();
        int h = b.getHeight();
        int w2 = w, h2 = h;
        Bitmap newBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
        int top, left;
        top = left = 0;
        int allpixels = newBitmap.getHeight() * newBitmap.getWidth();
        int pixels[] = new int[allpixels];
        b.getPixels(pixels, 0, newBitmap.getWidth(), 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight());
        newBitmap.setPixels(pixels, 0, w, left, top, w2, h2);
        for (int i = 0; i < newBitmap.getHeight() * newBitmap.getWidth(); i++) {
            // The comparison is on the whole ARGB int, so a pixel counts only if all four channels
            // match exactly.
            if (pixels[i] == Color.BLACK) {
                pixels[i] = Color.alpha(Color.TRANSPARENT);
            }
        }
        // 在 newBitmap内 进行像素的修改需要最后再次确认所有像素
        newBitmap.setPixels(pixels, 0, newBitmap.getWidth(), 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight());
        return newBitmap;
    }


    /**
     * 去除bitmap中与左上角像素颜色相近的背景
     *
     * @param bitmap
     * @param maxcolor
     * @return
     */
    public static Bitmap makeTransparent(Bitmap bitmap, int maxcolor) {
        // Clears alpha on every pixel whose colour is close to the top-left pixel. Closeness is
        // the squared RGB distance, compared against maxcolor.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap returnBm = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);//ARGB_8888
        // The corner pixel is taken as the background reference. Its alpha is ignored; only its
        // RGB channels are compared.
        int color = bitmap.getPixel(0, 0);//获取第一个像素的RGB值


        int backR = Color.red(color);
        int backG = Color.green(color);
        int backB = Color.blue(color);
        int A, R, G, B;


        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int bm = bitmap.getPixel(i, j);
                //去除背景部分的信息
                R = Color.red(bm);
                G = Color.green(bm);
                B = Color.blue(bm);
                A = Color.alpha(bm);
                // Pixels with alpha below 100 are already mostly see-through and are copied
                // unchanged.
                if (A >= 100) {
                    // Example: background (255,255,255) and pixel (250,250,250) give distance
                    // 25+25+25 = 75, so with maxcolor 100 the pixel turns transparent, and with
                    // maxcolor 50 it stays. Because the test is strictly less than, maxcolor 0
                    // clears nothing.
                    if ((((R - backR) * (R - backR) + (G - backG) * (G - backG) + (B - backB)
                            * (B - backB)) < maxcolor)) {
                        A = 0;//透明的叠加算法
                    }
                }
                returnBm.setPixel(i, j, Color.argb(A, R, G, B));
            }
        }


        return returnBm;
    }


    /**
     * 生成位图
     *
     * @param srcBmp
     * @param bottomimg
     * @param topimg
     */
    public static Bitmap lockBitmap(Bitmap srcBmp, Bitmap bottomimg, Bitmap topimg, int pasMount, float scale) {

        // Draws srcBmp with alpha pasMount, then draws bottomimg on top, stretched about the
        // centre to cover scale of the width and height. Only srcBmp is null-checked; bottomimg
        // must be non-null, since its size is read at once. The topimg parameter is not read.
        if (null == srcBmp) {
            return null;
        }

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        int logoWidth0 = bottomimg.getWidth();
        int logoHeight0 = bottomimg.getHeight();

        if (scale < 0.0F || scale > 1.0F)
            scale = 1.0F; //比例无效时按原比例

        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint mPaint;
        mPaint = new Paint();
        // Paint alpha runs from 0 (invisible) to 255 (opaque), so pasMount fades only the source,
        // and alpha is then reset so the overlay is drawn fully opaque.
        mPaint.setAlpha(pasMount);
        canvas.drawBitmap(srcBmp, 0, 0, mPaint);//用画笔控制透明度
        mPaint.setAlpha(255);
        // With scale 1, a 400x400 source and a 100x50 overlay, the factors are 4 and 8, so the
        // overlay fills the whole 400x400 canvas.
        canvas.scale(width * scale / logoWidth0, height * scale
                / logoHeight0, width / 2.0F, height / 2.0F);

        canvas.drawBitmap(bottomimg, (width - logoWidth0) / 2.0F,
                (height - logoHeight0) / 2.0F, mPaint);//底图不透
        canvas.save();
        canvas.restore();
        return newBitmap;
    }


    /**
     *  按比例从位图中间裁剪出一块区域
     * @param mBitMap
     * @param off_width
     * @param off_height
     * @return
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap mBitMap, float off_width, float off_height) {
        // off_width and off_height are fractions of the source size, and non-positive values
        // return null.
        if (mBitMap == null || off_width <= 0 || off_height <= 0) {
            return null;
        }

        Bitmap resizedBitmap = null;

        int w = mBitMap.getWidth();
        int h = mBitMap.getHeight();
        // Example: a 1000x800 bitmap with fractions 0.5 and 0.5 gives origin (250, 200) and a size
        // of 500x400, which is the centred half of each side.
        int x = (int) ((float) w * (1.0f - off_width) / 2.0f);
        int y = (int) ((float) h * (1.0f-off_height) / 2.0f);
        int new_w = (int) ((float) w * off_width);
        int new_h = (int) ((float) h * off_height);

        // Fractions above 1 yield a negative origin, so createBitmap throws
        // IllegalArgumentException and the method returns null.
        try {
            //裁剪出中间区域
            resizedBitmap=  Bitmap.createBitmap(mBitMap, x, y, new_w, new_h);
        } catch (Exception e) {
            return null;
        }

        return resizedBitmap;
    }


    /**
     * Returns a square bitmap whose side equals the source width, clipped to the inscribed circle.
     * If the source is taller than it is wide, its lower part is cut off; if it is shorter, the
     * lower part of the circle stays transparent.
     */
    public static Bitmap circleBitmap(Bitmap bitmap) { //bitmap是长方形的
        int bwidth = bitmap.getWidth();
        Bitmap bitmapRound = Bitmap.createBitmap(bwidth, (int)(bwidth * 1.0), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapRound);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        // The disc fills the destination's alpha; SRC_IN then keeps source pixels only where that
        // alpha exists, which produces the round crop.
        canvas.drawCircle(bwidth/2f, bwidth/2f, bwidth/2f, paint);//画圆
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The input is recycled, so callers must not use the passed bitmap afterwards.
        bitmap.recycle();
        return bitmapRound;
    }

    /**
     * Places a square bitmap inside a circle large enough to hold it whole, instead of cropping
     * it. The area inside the circle but outside the square stays transparent. The input is
     * recycled.
     */
    public static Bitmap circleBitmap2(Bitmap bitmap) { //正方形的bitmap
        int bwidth = bitmap.getWidth();
        // 1.414 is about the square root of 2, the ratio of a square's diagonal to its side. A
        // 100-pixel square therefore gets a 141-pixel canvas, so its corners touch the circle.
        int rwidth = (int)(bwidth * 1.414);
        Bitmap bitmapRound = Bitmap.createBitmap(rwidth, (int)(rwidth * 1.0), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapRound);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        canvas.drawCircle(rwidth/2f, rwidth/2f, rwidth/2f, paint);//画圆
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square; for 100 inside 141, the offset is 20.5 on each axis.
        float L = (rwidth - bwidth)/2f;
        canvas.drawBitmap(bitmap, L, L, paint);
        bitmap.recycle();
        return bitmapRound;
    }
    /*********************************************************************/

    /**
     * 复制文件
     *
     * @param fromFile 源文件路径
     * @param toFile   目标文件路径
     * @param rewrite  目标文件存在时是否覆盖
     */
    public static void copyfile(String fromFile, String toFile, Boolean rewrite) {
        // Copies one file. It returns without a word when the source is missing, is not a regular
        // file or cannot be read, or when the destination exists and rewrite is false.
        File src = new File(fromFile);
        File dest = new File(toFile);
        if (!src.exists()) return;
        if (!src.isFile()) return;
        if (!src.canRead()) return;
        // rewrite is unboxed only when dest exists, so a null there throws NullPointerException.
        if (dest.exists() && !rewrite) return;

        File parent = dest.getParentFile();
        // Missing parent directories are created first; if that fails, nothing is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return;

        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[1024];
            int len;
            // Streams in 1 KB chunks. An exception mid-copy is only printed and can leave a partly
            // written destination.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes dir and everything beneath it.
     */
    public static void deleteDir1(String dir) {
        File localFile = new File(dir);
        deleteDirWihtFile(localFile);
    }

    /**
     * Deletes only the subdirectories of dir, with their contents. Files directly inside dir, and
     * dir itself, remain.
     */
    public static void deleteDir2(String dir) {
        File localFile = new File(dir);
        if (localFile.exists() && localFile.isDirectory()) {
            File[] files = localFile.listFiles();
            if (files == null) return;
            int len = files.length;
            for (int i = 0; i < len; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    deleteDirWihtFile(f);
                }
            }
        }
    }

    /**
     * Empties dir: its files are deleted and its subdirectories removed recursively, but dir
     * itself is kept.
     */
    public static void deleteDir3(String dir) {

        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }

        File[] files = dirFile.listFiles();
        if (files == null) return;
        int len = files.length;
        for (int i = 0; i < len; i++) {
            File f = files[i];
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteDirWihtFile(f);
            }
        }
    }

    /**
     * Depth-first removal, where children go first because File.delete refuses a non-empty
     * directory. Delete results are not checked, so a child that cannot be removed leaves its
     * parents in place too.
     */
    private static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        int len = files.length;
        for (int i = 0; i < len; i++) {
            File f = files[i];
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteDirWihtFile(f);
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * 产生一个0-num中的随机数
     */
    public static int getNum(int num) {
        // Returns a value in [0, num), or 0 when num is 0 or negative. A new Random is built on
        // every call.
        int ret = 0;
        Random rand = new Random();
        if (num > 0)
            ret = rand.nextInt(num);
        return ret;
    }

    /**
     * 产生一个[a, b)中的随机数
     */
    public static int getNum(int a, int b) {
        // Returns a value in [a, b). When b is not greater than a, it returns 0 rather than a; for
        // example, (5, 5) gives 0.
        int ret = 0;
        Random rand = new Random();
        if (b > a)
            ret = a + rand.nextInt(b - a);
        return ret;
    }


    /**
     * 产生一个随机的大写字母
     */
    public static String getLargeLetter() {
        Random rand = new Random();
        // nextInt(26) offset from 'A' spans 'A'..'Z'; the lowercase variants do the same from 'a'.
        return String.valueOf((char) (rand.nextInt(26) + 'A'));
    }

    /**
     * 随机产生n长度的大写字母
     */
    public static String getLargeLetter(int num) {
        String str = "";
        Random rand = new Random();
        // A num of 0 or less leaves the loop unentered and returns "".
        for (int i = 0; i < num; i++)
            str += (char) (rand.nextInt(26) + 'A');
        return str;
    }

    /**
     * 产生一个随机的小写字母
     */
    public static String getSmallLetter() {
        Random rand = new Random();
        return String.valueOf((char) (rand.nextInt(26) + 'a'));
    }


    /**
     * 随机产生n长度的小写字母
     */
    public static String getSmallLetter(int num) {
        String str = "";
        Random rand = new Random();
        for (int i = 0; i < num; i++)
            str += (char) (rand.nextInt(26) + 'a');
        return str;
    }


    /**
     * 随机产生n长度的数字和大写字母
     */
    public static String getNumLargeLetter(int num) {
        String str = "";
        Random rand = new Random();
        for (int i = 0; i < num; i++) {
            // Each position is a letter or a digit with equal odds, and a digit is appended as its
            // decimal text.
            int k = rand.nextInt(2);
            if (k % 2 == 0)
                str += (char) (rand.nextInt(26) + 'A');
            else
                str += rand.nextInt(10);
        }
        return str;
    }

    /**
     * 随机产生n长度的数据和小写字母
     */
    public static String getNumSmallLetter(int num) {
        String str = "";
        Random rand = new Random();
        for (int i = 0; i < num; i++) {
            int k = rand.nextInt(2);
            if (k % 2 == 0)
                str += (char) (rand.nextInt(26) + 'a');
            else
                str += rand.nextInt(10);
        }
        return str;
    }

    /**
     * 生成一个随机秘钥, 数字，大小写字母组合而成
     */
    public static String getNumLargeSmallLetter(int num) {
        String str = "";

        Random rand = new Random();
        for (int i = 0; i < num; i++) {
            // Per character: half the time a digit, otherwise an upper- or lowercase letter, so
            // each case occurs about a quarter of the time.
            int k = rand.nextInt(2);
            if (k % 2 == 0) {
                int j = rand.nextInt(2);//随机区分大小写
                if (j % 2 == 0) {
                    str += (char) (rand.nextInt(26) + 'A');
                } else {
                    str += (char) (rand.nextInt(26) + 'a');
                }

            } else {
                str += rand.nextInt(10);
            }
        }
        return str;
    }

    //加密
    public static String encryptToSHA(String info) {
        byte[] digesta = null;
        try {
            // Hashes info with SHA-1 using the platform default charset, which is UTF-8 on
            // Android. It returns 40 uppercase hex characters, or "" if the algorithm is
            // unavailable. A null info throws.
            MessageDigest alga = MessageDigest.getInstance("SHA-1");
            alga.update(info.getBytes());
            digesta = alga.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (null != digesta) {
            String rs = byte2hex(digesta);
            return rs;
        } else {
            return "";
        }
    }

    //加密
    private static String byte2hex(byte[] b)  //二行制转字符串
    {
        StringBuilder sb = new StringBuilder();
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes "ff" instead of "ffffffff".
            // A single-digit result such as "a" is zero-padded to "0A".
            tmp = (Integer.toHexString(b[n] & 0XFF));
            if (tmp.length() == 1) sb.append("0");
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }


    public static float dip2pxf(Context context, int dipValue) {
        // The added 0.5 stays in the float result; at density 2.75, 10 dp returns 28.0 instead of
        // 27.5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }

    public static float dip2pxf(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The 0.5 plus the int cast rounds positive values: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28. For negative values, truncation toward zero means -10 dp gives -27.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px; 100 px at density 2.75 is 36.36 + 0.5, which truncates to 36.
        return (int) (pxValue / scale + 0.5f);
    }

    public static float sp2pxf(Context context, float spValue) {
        // scaledDensity includes the user's font-size setting, so sp results change when that
        // setting changes while dp results do not.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (spValue * fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static float getWidthInPx(Context context) {
        // Current display width in pixels, returned as a float; the height variant below reads
        // heightPixels the same way.
        final float scale = context.getResources().getDisplayMetrics().widthPixels;
        return scale;
    }

    public static float getHeightInPx(Context context) {
        final float scale = context.getResources().getDisplayMetrics().heightPixels ;
        return scale;
    }

    /**
     * 缩小按钮字号，直到文字能放进按钮的可用宽度
     */
    public static void fitTextsizeButton(Button btn, int offset) {
        // Available width is the button width minus horizontal padding and offset. Before layout,
        // getWidth() is 0, so the text shrinks to the minimum.
        float avail = btn.getWidth() - btn.getPaddingLeft() - btn.getPaddingRight() - offset;
        float textSize = btn.getTextSize();
        // The size is always set at least once, then lowered 2 px per pass while the text measured
        // at the size just set is too wide. Starting at 40, the smallest size reached is 4,
        // because the loop stops once the next candidate is 2 or less.
        do {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0F;
        } while (textSize > 2.0F && btn.getPaint().measureText(btn.getText().toString()) > avail);
    }

    /**
     * 缩小文字字号，直到文字能放进父LinearLayout的可用宽度
     *
     * @param startSize 起始字号(像素)，不大于0时使用当前字号
     */
    public static void fitTextsizeLinearLayout(TextView tv, int offset, int startSize) {
        // The parent must be a LinearLayout, or the cast throws ClassCastException. Both the
        // parent and the TextView padding are subtracted from the width.
        LinearLayout parent = (LinearLayout) tv.getParent();
        float avail = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - tv.getPaddingLeft()
                - tv.getPaddingRight() - offset;
        // A positive startSize lets the caller restart from a larger size than the current one;
        // the loop then behaves as in fitTextsizeButton.
        float textSize = (startSize > 0) ? startSize : tv.getTextSize();
        do {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0F;
        } while (textSize > 2.0F && tv.getPaint().measureText(tv.getText().toString()) > avail);
    }

    /**
     * 缩小文字字号，直到文字能放进父RelativeLayout的可用宽度
     */
    public static void fitTextsizeRelativeLayout(TextView tv, int offset) {
        // Same fitting loop as the LinearLayout variant, for a RelativeLayout parent, always
        // starting from the current size.
        RelativeLayout parent = (RelativeLayout) tv.getParent();
        float avail = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - tv.getPaddingLeft()
                - tv.getPaddingRight() - offset;
        float textSize = tv.getTextSize();
        do {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0F;
        } while (textSize > 2.0F && tv.getPaint().measureText(tv.getText().toString()) > avail);
    }

    /**
     * 得到5分的训练成绩，
     */
    public static int get5Score(double score) {
        int nc = 0;
        // Maps a percentage to 0..5. The .999 thresholds make 90 count as 5, 80 as 4, 60 as 3, 50
        // as 2 and 30 as 1; below 29.999, the result is 0.
        if (score > 89.999)
            nc = 5;
        else if (score > 79.999)
            nc = 4;
        else if (score > 59.999)
            nc = 3;
        else if (score > 49.999)
            nc = 2;
        else if (score > 29.999)
            nc = 1;
        return nc;
    }

    /**
     * 得到百分成绩评语
     */
    public static String getScoreComment(double score) {
        String comment = "";
        // The bands are checked in ascending order. A NaN score fails every comparison, including
        // the final one, and returns "".
        if (score < 60f) {
            comment = "加油哦～";
        } else if (score < 65f) {
            comment = "Not bad!";
        } else if (score < 70f) {
            comment = "Nice!";
        } else if (score < 75f) {
            comment = "Good!";
        } else if (score < 80f) {
            comment = "Great!";
        } else if (score < 85f) {
            comment = "Wonderful!";
        } else if (score < 90f) {
            comment = "Excellent!";
        } else if (score < 94f) {
            comment = "Magnificent!";
        } else if (score < 97f) {
            comment = "Awesome!";
        } else if (score < 99f) {
            comment = "Amazing!";
        } else if (score < 99.5f) {
            comment = "Perfect!";
        } else if (score >= 99.5f) {
            comment = "Incredible!";
        }
        return comment;
    }


    /**
     * 获取字符串形式的包名签名信息
     *
     * @return 签名信息
     */
    private static String getSignValidString() {

        // MD5 of the first signing certificate of the app's package, as 32 lowercase hex
        // characters. Any exception, including a null signature array from getRawSignature, leaves
        // the result as "".
        Context ctx = MainApp.getInstance().getApplicationContext();
        Signature[] sigs = getRawSignature(ctx, "com.brineria.xgntbkt");
        Signature sig;
        String result = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            // Only the first certificate is hashed, so other signers do not affect the value.
            sig = sigs[0];
            md.update(sig.toByteArray());
            final byte[] digest = md.digest();
            result = toHexString(digest);

        } catch (final Exception e) {
        }
        return result;
    }

    // 加密

    private static String HmacSHA1Encrypt(String encryptText, String encryptKey, int ifEncoder) throws UnsupportedEncodingException
            , InvalidKeyException, NoSuchAlgorithmException {
        // HMAC-SHA1 over the UTF-8 bytes of encryptText, keyed by the UTF-8 bytes of encryptKey.
        // The 20-byte MAC is returned as Base64, 28 characters including one '=' pad.
        byte[] data = encryptKey.getBytes(StandardCharsets.UTF_8);
        // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
        SecretKeySpec secretKey = new SecretKeySpec(data, "HmacSHA1");
        // 生成一个指定 Mac 算法 的 Mac 对象
        Mac mac = Mac.getInstance("HmacSHA1");
        // 用给定密钥初始化 Mac 对象
        mac.init(secretKey);

        byte[] text = encryptText.getBytes(StandardCharsets.UTF_8);
        byte[] text1 = mac.doFinal(text);

        // Base64.DEFAULT inserts line breaks, so CR and LF are stripped to keep the value on one
        // line.
        String m = Base64.encodeToString(text1, Base64.DEFAULT).replaceAll("[\r\n]", "");

        if (ifEncoder == 1) {
            // URL-encoding turns '+', '/' and '=' into %2B, %2F and %3D, so the MAC can sit in a
            // query string.
            m = URLEncoder.encode(m, "UTF-8");
        }
        return m;
    }

    /**
     * Builds the same canonical string as Signal: keys in sorted order, each pair followed by '&'.
     * For example, {b=2, a=1, signal=x, c=""} gives "a=1&b=2&". Keys and values must be non-null,
     * because TreeMap and equals are called on them.
     */
    private static String MapToString(Map<String, String> signalMap) {
        if (null == signalMap) return "";

        TreeMap<String, String> treeMap2 = new TreeMap<String, String>(signalMap);
        Iterator<String> signatureSet2 = treeMap2.keySet().iterator(); //key
        StringBuilder signalfinal = new StringBuilder();
        Iterator<Map.Entry<String, String>> it2 = treeMap2.entrySet()
                .iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> entU = it2.next();
            String key = entU.getKey();
            String value = entU.getValue();

            // The signal entry itself is left out, so a map that already carries its signature
            // yields the same input string. Empty values are dropped.
            if (key.equals("signal") || value.equals("")) continue;

            signalfinal.append(key);
            signalfinal.append("=");
            signalfinal.append(value);
            signalfinal.append("&");
        }

        return signalfinal.toString();
    }

    // 获得簽名后的字符串
    public static String Signal(Map<String, String> signalMap, int ifEncoder) throws UnsupportedEncodingException
            , InvalidKeyException, NoSuchAlgorithmException {

        // Signs the map: the sorted, filtered pairs, followed by "appsignature=" and the
        // certificate MD5, are MACed with MainApp.m_Appkey. The certificate hash is part of the
        // signed text but is not put into the returned query.
        TreeMap<String, String> treeMap2 = new TreeMap<String, String>(signalMap);
        StringBuilder signalfinal = new StringBuilder();
        Iterator<Map.Entry<String, String>> it2 = treeMap2.entrySet()
                .iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> entU = it2.next();
            String key = entU.getKey();
            String value = entU.getValue();

            if (key.equals("signal") || value.equals("")) continue;

            signalfinal.append(key);
            signalfinal.append("=");
            signalfinal.append(value);
            signalfinal.append("&");
        }

        // 签名
        String signalstr = signalfinal.toString();

        // Example: {b=2, a=1} signs "a=1&b=2&appsignature=" followed by the 32-character hash.
        signalstr = signalstr + "appsignature=" + getSignValidString();

        // With ifEncoder 1, the result is a query string made of "?", the pair string (already
        // ending in '&'), "&signal=" and the URL-encoded MAC. Any other value returns only the raw
        // Base64 MAC.
        if (ifEncoder == 1) {
            return "?" + signalfinal+ "&signal=" +HmacSHA1Encrypt(signalstr, MainApp.m_Appkey, ifEncoder);
        } else {
            return HmacSHA1Encrypt(signalstr, MainApp.m_Appkey, ifEncoder);
        }


    }

    /**
     * 获取签名
     *
     * @param packageName 包
     * @return 签名
     */
    private static Signature[] getRawSignature(Context context, String packageName) {
        // Returns the signing certificates of packageName, or null for an empty name or a package
        // that is not installed.
        if ((packageName == null) || (packageName.length() == 0)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (pi != null) {
                return pi.signatures;
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 将byte[]转为各种进制的字符串
     *
     * @param bytes byte[]
     * @return 转换后的字符串
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Lowercase hex, two characters per byte; {0x0F, (byte) 0xA0} gives "0fa0". A null
            // array returns null.
            String s = Integer.toString(bytes[i] & 0x000000ff, 16);
            if (s.length() == 1)
                s = "0" + s;
            buf.append(s);
        }

        return buf.toString();
    }



    /*********************************************************************/
    public static boolean isHasChinese(String content) {
        // True if any character falls in U+4E00..U+9FA5, the main block of CJK ideographs. The
        // pattern is compiled on each call, and a null content throws.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(content);
        return m.find();
    }

    /**
     * 是否是1开头的11位手机号
     */
    public static boolean isMobileNO(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) return false;
        // Accepts exactly 11 digits starting with 1; a 10- or 12-digit string, or any string with
        // a separator, is rejected.
        return mobiles.matches("^(1[0-9])\\d{9}$");
    }

    /**
     * 是否是序号：罗马数字、英文数字单词、单个字母，或去掉“-”“,”“()”后全为数字
     */
    public static boolean isOrdinalString(String str) {
        // The Roman numerals are matched case-sensitively and only up to IV, while the English
        // words one..ten ignore case. A null str throws.
        if (str.equals("I") || str.equals("II") || str.equals("III") || str.equals("IV")
                || str.equalsIgnoreCase("one") || str.equalsIgnoreCase("two") || str.equalsIgnoreCase("three")
                || str.equalsIgnoreCase("four") || str.equalsIgnoreCase("five") || str.equalsIgnoreCase("six")
                || str.equalsIgnoreCase("seven") || str.equalsIgnoreCase("eight") || str.equalsIgnoreCase("nine")
                || str.equalsIgnoreCase("ten")) {
            return true;
        }
        if (str.length() == 1 && Character.isLetter(str.charAt(0))) {
            return true;
        }
        // After '-', ',' and parentheses are stripped, only digits may remain; "(1)" and "1-2"
        // pass, while "1.2" fails on the dot. An empty string, or one made only of those symbols,
        // also returns true.
        String digits = str.replace("-", "").replace(",", "").replace("(", "").replace(")", "");
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /*********************************************************************/
    public static double convertTo_Double(String strVal, double defaultVal) {

        // An empty string or unparsable text falls back to defaultVal. Surrounding whitespace is
        // trimmed by parseDouble, and text such as "NaN" parses to NaN.
        if (!TextUtils.isEmpty(strVal)) {
            try {
                return Double.parseDouble(strVal);
            } catch (Exception ignored) {
            }
        }
        return defaultVal;
    }

    /**
     * 是否是小数或者整数
     *
     * @param str
     * @return
     */
    public static boolean isDoubleOrFloat(String str) {
        // Matches an optional sign followed by any run of digits and dots. So "", "-", "." and
        // "1.2.3" also match, while "1e5" does not.
        return Pattern.compile("^[-+]?[.\\d]*$").matcher(str).matches();
    }

    /*********************************************************************/
    public static int strtointdef(String strVal, int defaultVal) {

        int rs;
        try {
            // parseInt also throws NumberFormatException for null, so null, "12.5" and
            // out-of-range text all return defaultVal.
            rs = Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
            rs = defaultVal;
        }
        return rs;
    }

    /*********************************************************************/
    public static String getDeviceID(Context ctx)  // 获取设备ID
    {
        String pID, sID = "kaouyu";
        // A non-empty cached MainApp.deviceId short-circuits everything; this method does not
        // store the value it computes.
        if (!TextUtils.isEmpty(MainApp.deviceId)) return MainApp.deviceId;


        pID = getUniquePsuedoID();
        // Below API 26, the ID source is Build.SERIAL, read through reflection, prefixed with the
        // wlan0 MAC when one is found.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // Android 版本号小于26 (8.0)
            sID = "serial";

            try {
                Field serial = Build.class.getField("SERIAL");
                // If enforced by the OS, an exception will be thrown
                Object ret = serial.get(null);
                sID = (null != ret) ? ret.toString() : "kaouyu";
            } catch (Exception e) {
                // Ignore
            }

            String mc = getWlanMacAddress();
            if(!TextUtils.isEmpty(mc))
                sID = mc + sID;

        } else {
            // From API 26, ANDROID_ID is used. The key name comes from Settings.Secure but is read
            // through Settings.System.
            sID = android.provider.Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }


        if (TextUtils.isEmpty(pID)) pID = "PsuedoID";
        if (TextUtils.isEmpty(sID)) sID = "kaouyu";
        // The two 32-bit hash codes are sign-extended into the UUID's high and low longs, so the
        // same inputs always give the same 36-character string.
        return new UUID(pID.hashCode(), sID.hashCode()).toString();

    }

    /**
     * 获取品牌、系统版本等手机信息，以“#”分隔
     */
    public static String getMobileInfo() {
        // Joins language, OS release, model and brand with '#'; for example,
        // "en#13#ModelX#BrandY".
        String info = Locale.getDefault().getLanguage() + "#" + Build.VERSION.RELEASE + "#" + Build.MODEL + "#"
                + Build.BRAND;
        if (isHarmonyOs()) {
            return info + "#HarmonyOS";
        }
        return info;
    }

    /**
     * 是否是鸿蒙系统
     */
    public static boolean isHarmonyOs() {
        boolean result = false;
        try {
            // Reads the OS brand through reflection on a vendor class. If the class or method is
            // missing, or any other Throwable occurs, the result is false.
            Class clz = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = clz.getMethod("getOsBrand").invoke(clz);
            if (osBrand != null) {
                result = "harmony".equalsIgnoreCase(osBrand.toString());
            }
        } catch (Throwable e) {
        }
        return result;
    }


        public static String getWlanMacAddress() {
            String macAddress = null;
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // Only the interface named wlan0 is used; other interfaces, and a wlan0 with
                    // no hardware address, are skipped.
                    if (!networkInterface.getName().equals("wlan0")) continue;

                    StringBuilder buf = new StringBuilder();
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr == null || addr.length == 0) continue;
                    // Each byte becomes two lowercase hex digits, joined by ':', giving the form
                    // aa:bb:cc:dd:ee:ff. It returns null if wlan0 is absent or a SocketException
                    // occurs.
                    String hex = Integer.toHexString(addr[0] & 0xFF);
                    if (hex.length() == 1) buf.append('0');
                    buf.append(hex);
                    for (int i = 1; i < addr.length; i++) {
                        buf.append(':');
                        hex = Integer.toHexString(addr[i] & 0xFF);
                        if (hex.length() == 1) buf.append('0');
                        buf.append(hex);
                    }
                    macAddress = buf.toString();
                    break;
                }
            } catch (SocketException e) {
            }
            return macAddress;
        }

    public static String getUniquePsuedoID()
    {
        // 由设备各项信息的长度拼出一个伪唯一ID
        String m_szDevIDShort = "";
        // Concatenates all supported ABI names. Only the length of that text is used below.
        String[] abis = Build.SUPPORTED_ABIS;

        StringBuilder abiStr = new StringBuilder();
        try {
            for (String abi : abis) {
                abiStr.append(abi);
            }
        } catch (Exception er) {
            abiStr = null;
        }
        final StringBuilder allStr = abiStr;

        // Each present build field contributes one hex digit, its length mod 16, for up to 10
        // digits. For example, a BOARD of length 7 adds "7" and a BRAND of length 16 adds "0".
        if (Build.BOARD != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.BOARD.length() % 16);
        String TYPE = Build.BRAND;
        if (TYPE != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(TYPE.length() % 16);

        if (allStr != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(allStr.length() % 16);
        if (Build.DEVICE != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.DEVICE.length() % 16);
        if (Build.MANUFACTURER != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.MANUFACTURER.length() % 16);
        if (Build.MODEL != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.MODEL.length() % 16);
        if (Build.PRODUCT != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.PRODUCT.length() % 16);
        if (Build.DISPLAY != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.DISPLAY.length() % 16);
        if (Build.ID != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.ID.length() % 16);
        if (Build.FINGERPRINT != null) m_szDevIDShort = m_szDevIDShort + Integer.toHexString(Build.FINGERPRINT.length() % 16);

        return m_szDevIDShort;
    }


    /*注意，该方法针对的目录必须是本应用的空间内，否则无法访问*/
    public static ArrayList<String> getFilelist(String strPath) {

        ArrayList<String> fileList = new ArrayList<>();
        File dir = new File(strPath);

        // A missing directory is created, and the method returns an empty list whether or not
        // creation succeeds.
        if (!dir.exists()) { //文件夹不存在时，返回空队列
            if(!dir.mkdirs()){
                return fileList;
            }
        }
        else {

            File[] files = dir.listFiles();//内容可能包含文件与目录
            if (files != null) {
                for (File file : files) {
                    // Only bare names are collected, not paths, and they include both files and
                    // subdirectories.
                    fileList.add(file.getName());
                }
            }
        }

        return fileList;
    }


    /**
     * Tests if the wxapi send auth request supported by the WeChat Client.
     *
     * @return true if the wxapi send auth request supported by the WeChat Client, false otherwise.
     */
    public static boolean isWXAppInstalledAndSupported(IWXAPI api) {

        String mess = "";
        // Returns true only when the client is installed and its supported API level meets a fixed
        // threshold. Otherwise it shows a long toast explaining why, on the application context,
        // and returns false.
        if (!api.isWXAppInstalled()) {
            //提醒用户没有安装微信
            mess = "未检测到微信，请先下载安装微信。";
        } else if (api.getWXAppSupportAPI() < 570425345) {
            //提醒用户微信版本需要更新
            mess = "您的微信版本过低，不支持微信扫码登录，请安装或升级微信版本。";
        } else {
            return true;
        }
        Toast.makeText(MainApp.getInstance(), mess, Toast.LENGTH_LONG).show();
        return false;
    }


    /**
     * 加载指定的drawable文件，绘制到指定大小的位图上
     *
     * @param ctx        上下文
     * @param drawableId drawable文件的id
     * @param w          输出图像的宽
     * @param h          输出图像的高
     * @param roundRect  是否先画白色圆角矩形底
     */
    public static Bitmap getBitmapFromVectorDrawable(Context ctx, int drawableId, int w, int h, boolean roundRect) {

        // A negative w or h is replaced by the drawable's intrinsic size. That size is -1 for
        // drawables without one, which, like a null drawable with a negative size, makes
        // createBitmap throw.
        Drawable drawable = ContextCompat.getDrawable(ctx, drawableId);
        if (drawable != null) {
            w = (w < 0) ? drawable.getIntrinsicWidth() : w;
            h = (h < 0) ? drawable.getIntrinsicHeight() : h;
        }
        // The bitmap is created before the drawable check, so an unknown resource with positive
        // sizes still returns a blank w x h bitmap.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        w = (w < 0) ? cv.getWidth() : w;
        h = (h < 0) ? cv.getHeight() : h;
        if(drawable != null ) {
            if(roundRect){
                Paint paint = new Paint();
                paint.setAntiAlias(true);//设置高清无锯齿边
                paint.setDither(true);//设置抖动
                paint.setColor(Color.WHITE);
                // The corner radii are 30% of each side, so a 100x60 output gets radii of 30 and
                // 18. The white base is drawn first so the drawable paints on top of it.
                cv.drawRoundRect(0,0,w,h,w*0.3f,h*0.3f, paint);

            }
            drawable.setBounds(0, 0, w, h);
            drawable.draw(cv);
        }
        return bitmap;
    }

}
