/*
 * Static helpers that scale, load, round-corner, save and Base64-convert Android bitmaps.
 * zoomImage and toRoundCorner each build a new bitmap and recycle the one passed in, so callers
 * must use only the returned bitmap afterwards. Disk loading either decodes at full size or first
 * reads the image bounds through getOptions to choose a subsample factor. Out-of-memory errors are
 * caught and printed, and the caller gets null in place of a bitmap.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("JavadocReference")
public class BitmapUtils {

    /**
     * 调整图片的大小，原图会被回收
     *
     * @param bitmapSrc 原图
     * @param targetH   目标高度
     * @param targetW   目标宽度
     * @return 缩放后的图片，内存不足时为 null
     */
    public static Bitmap zoomImage(Bitmap bitmapSrc, int targetH, int targetW) {
        if (bitmapSrc != null) {
            // 得到图片的原高度和宽度
            int bitmapOriginalHeight = bitmapSrc.getHeight();
            int bitmapOriginalWidth = bitmapSrc.getWidth();
            //计算缩放比
            float balance = getBalance(targetW, targetH, bitmapOriginalHeight, bitmapOriginalWidth);
            Matrix matrix = new Matrix();
            matrix.postScale(balance, balance);
            Bitmap bitmapScale = null;
            try {
                // The last argument enables filtering for smoother scaling. If this allocation
                // fails, bitmapScale stays null, the source is still recycled below and null is
                // returned.
                bitmapScale = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapOriginalWidth, bitmapOriginalHeight, matrix, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // createBitmap 可能直接返回原图，此时不能回收
            if (bitmapSrc != null && bitmapSrc != bitmapScale) {
                bitmapSrc.recycle();
            }
            return bitmapScale;
        } else {
            return null;
        }
    }

    /**
     * Ratios are computed in float, so small targets give fractions rather than being truncated to
     * zero.
     */
    public static float getBalance(int targetW, int targetH, float bitmapOriginalHeight, float bitmapOriginalWidth) {
        float balanceWidth = (float) targetW / bitmapOriginalWidth;
        float balanceHight = (float) targetH / bitmapOriginalHeight;
        return Math.min(balanceWidth, balanceHight);
    }

    /**
     * save the bitmap to path
     * @param bitmap the bitmap to save
     * @param filePath target file path
     * @return true on success
     */
    public static boolean saveBitmap(Bitmap bitmap,String filePath) {
        try {
            File file = FileUtil.createFile(filePath);
            // createNewFile returns false without throwing when the file already exists; the
            // stream below then truncates it.
            file.createNewFile();
            FileOutputStream fis = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value has no effect. Any exception, including a
                // null bitmap, makes the method return false.
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fis);
                fis.flush();
                return saved;
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 从本地获取Bitmap
     *
     * @param imagePath 图片路径
     * @return 图片，失败时为 null
     */
    public static Bitmap getBitmapFromDisk(String imagePath){
        // Zero dimensions select the full-size decode path below.
        return getBitmapFromDisk(imagePath, 0, 0 );
    }

    public static Bitmap getBitmapFromDisk(String imagePath, float width, float height){
        // Defaults to deleting the file when reading it throws.
        return getBitmapFromDisk(imagePath, width, height, true);
    }

    public static Bitmap getBitmapFromDisk(String imagePath, float width, float height, boolean onError) {
        if(TextUtils.isEmpty(imagePath)){
            return null;
        }
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // 获得图片
            fis = new FileInputStream(imagePath);
            FileDescriptor fd = fis.getFD();
            // A non-positive width or height in either dimension disables subsampling.
            boolean noScaling = (width <= 0 || height <= 0);
            if(noScaling){
                bitmap = BitmapFactory.decodeFileDescriptor(fd);
            }else {
                // getOptions reopens the file by path for a bounds-only pass, while the pixel
                // decode reads through the descriptor already opened here.
                BitmapFactory.Options option = BitmapUtils.getOptions(imagePath, width, height);
                option.inInputShareable = false;
                option.inPurgeable = true;
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, option);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            // 读取失败时删除该文件
            if(onError){
                new File(imagePath).delete();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

        }
        return bitmap;
    }


    /**
     * Chooses inSampleSize from the larger of the height and width ratios, rounded; e.g. a
     * 3000x2000 image for 1000x1000 gives ratios 2 and 3, so 3. When both ratios are at most 1 the
     * factor is 1.
     */
    public static BitmapFactory.Options getOptions(String ImageFile, float width,
            float height) {

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageFile, o);

        double heightBitmap = o.outHeight / height;
        double widthBitmap = o.outWidth / width;

        if (heightBitmap > 1 || widthBitmap > 1) {
            if (heightBitmap > widthBitmap) {
                // Rounding can fall below the ratio: 1.4 rounds to 1, so such an image decodes at
                // full size.
                o.inSampleSize = (int) Math.round(heightBitmap);
            } else {
                o.inSampleSize = (int) Math.round(widthBitmap);
            }
        } else {
            o.inSampleSize = 1;
        }
        // A dimension of exactly 1 makes that axis ignored and only the other ratio counts; if
        // both are 1, the width check runs last and the height ratio wins.
        if (height == 1) {
            o.inSampleSize = (int) Math.round(widthBitmap);
        }
        if (width == 1) {
            o.inSampleSize = (int) Math.round(heightBitmap);
        }

        // Reset so the returned options decode pixels instead of only bounds.
        o.inJustDecodeBounds = false;

        return o;
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap roundCornerBitmap = null;
        if (null != bitmap && !bitmap.isRecycled()) {
            try {
                // If this allocation fails, null is returned and the source bitmap is left
                // unrecycled.
                roundCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(roundCornerBitmap);
                final int color = 0xff424242;
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF rectF = new RectF(rect);
                final float roundPx = pixels;
                paint.setAntiAlias(true);
                // Clears the new bitmap to fully transparent, so the corners outside the rounded
                // shape stay transparent.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(color);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                // SRC_IN keeps source pixels only where the opaque rounded rectangle was drawn, so
                // the paint colour only serves as a mask.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
                bitmap.recycle();
                return roundCornerBitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return roundCornerBitmap;
    }

    /**
     * Returns the absolute path of the target file even when the directory could not be created or
     * the stream could not be opened, so the path alone does not show that the write succeeded.
     */
    public static String saveMyBitmap(Context context, String bitName, Bitmap mBitmap) {
        //应用内部存储目录下的 calsavia/image
        String filePath = context.getFilesDir().getAbsolutePath()
                + File.separator
                + "calsavia"+ File.separator + "image";
        File f = new File(filePath + File.separator);
        // Files are stored as filesDir/calsavia/image/<bitName>.png_.
        String suffix = ".png_";
        bitName += suffix;

        if (!f.exists()) {
            if (f.mkdirs()) {
                Log.i("BitmapUtil", "saveMyBitmap: mkdirs success");
            } else {
                Log.e("BitmapUtil", "saveMyBitmap: mkdirs failed");
            }
        }
        File file = new File(f, bitName);
        if (!file.exists()) {
            try {
                // A failure here is ignored; opening the stream below then fails and the path is
                // still returned.
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        //将bitmap输出到指定文件
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return file.getAbsolutePath();
        }
        try {
            // A null bitmap throws from here after the stream is closed in the finally block.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Encodes as JPEG at quality 100, so transparency is not kept; NO_WRAP yields one line with no
     * line breaks. A null bitmap returns null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable
                // here.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        // DEFAULT decoding accepts line breaks, so both wrapped and NO_WRAP strings decode;
        // decodeByteArray returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64Data,Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
