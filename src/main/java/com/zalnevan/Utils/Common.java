/*
 * Static Android helpers that download images over HTTP and store each with a thumbnail, load and
 * downsample local images, fetch text from the configured server, format or check date windows,
 * and colour part of a TextView. The HttpImageDownload overloads fill in defaults (save path equal
 * to the remote base URL, size 80 dp, useCache false) and all funnel into the six-argument
 * version. That version calls getHttpImage, writes the result as a JPEG and writes an 80 dp
 * thumbnail whose name starts with ".thumb" beside it. The class holds no mutable state, only
 * constants.
 */
package com.zalnevan.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.zalnevan.R;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Common {
    private final static String TAG = "Utils.Common";

    /**
     * 
     * @param ctx
     * @param fn - file name
     * @param url - remote base URL, also used as the storage path
     * @param size - size in dp
     */
    public static void HttpImageDownload(Context ctx, String fn, String url, int size) {
        // The remote base URL doubles as the save path here; fn is appended to it to form the
        // download address.
        HttpImageDownload(ctx, fn, url, url, size);
    }
    /**
     * 
     * @param ctx
     * @param fn - file name
     * @param url - remote base URL, also used as the storage path
     * @param size - size in dp
     * @param useCache - when true, nothing is downloaded if the file and its thumbnail already exist
     */
    public static void HttpImageDownload(Context ctx, String fn, String url, int size, boolean useCache) {
        // As above, but passes useCache through, so an existing image and thumbnail pair
        // suppresses the download.
        HttpImageDownload(ctx, fn, url, url, size, useCache);
    }

    /**
     * Uses the default fit size of 80 dp, the same value used for thumbnails.
     */
    public static void HttpImageDownload(Context ctx, String fn, String url, boolean useCache) {
        HttpImageDownload(ctx, fn, url, url, 80, useCache);
    }

    public static void HttpImageDownload(Context ctx, String fn, String url) {
        HttpImageDownload(ctx, fn, url, url, 80);
    }
    
    /**
     * Separates the remote base URL from the storage path, defaulting size to 80 dp and useCache
     * to false.
     */
    public static void HttpImageDownload(Context ctx, String fn, String url, String savePath) {
        HttpImageDownload(ctx, fn, url, savePath, 80);
    }
    
    public static void HttpImageDownload(Context ctx, String fn, String url, String savePath, int size) {
        HttpImageDownload(ctx, fn, url, savePath, size, false);
    }

    /**
     * Prepended to the image file name to name its thumbnail in the same directory, so "a.jpg"
     * gets ".thumb" + "a.jpg".
     */
    public static final String THUMBNAIL_PREFIX = ".thumb";

    public static void HttpImageDownload(Context ctx, String fn, String url, String savePath, int size, boolean useCache) {
        Bitmap mBitmap;
        // getStoragePath resolves the directory from savePath; mkdir creates only the last path
        // level, and if that fails nothing is downloaded.
        File dir = com.zalnevan.Common.getStoragePath(ctx, savePath);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                myLog.w(TAG, "HttpImageDownload-Error: Make directory error :" + dir);
                return;
            }
        }

        File imgFile = new File(dir, fn);
        File thumbFile = new File(dir, THUMBNAIL_PREFIX + fn);
        // Thumbnails are 80 dp square whatever size is, which only bounds the full image height.
        int thumbwidth = (int) com.zalnevan.Common.convertDpToPixel(ctx, 80);
        int thumbheight = (int) com.zalnevan.Common.convertDpToPixel(ctx, 80);

        // The cache is honoured only when both the image and its thumbnail exist; if fn names
        // something that is not a regular file, deletion is attempted and the download goes ahead.
        if (imgFile.exists() && thumbFile.exists() && useCache) {
            if (imgFile.isFile()){
                myLog.d(TAG, imgFile + " is exists!");
                return;
            }else
            imgFile.delete();
        }

        myLog.d(TAG, "new HttpImageDownload: " + dir + "/" + fn);

        // build the remote address; a leading dot of the file name is dropped
        if (fn.startsWith(".")) {
            url = url + fn.substring(1);
        } else
            url = url + fn;

        // A null bitmap from a non-200 response or an exception writes nothing and leaves any
        // existing files as they were.
        mBitmap = getHttpImage(ctx, url.trim(), size);
        if (mBitmap == null)
            return;

        FileOutputStream out;
        try {
            // save the original
            out = new FileOutputStream(imgFile);
            // The image is re-encoded as JPEG at quality 100 whatever the source format, so the
            // file extension may not match the content.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // extract the thumbnail-sized image
            Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(mBitmap, thumbwidth, thumbheight);
            // save the thumbnail
            out = new FileOutputStream(thumbFile);
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bitmap is local to this call and is recycled once both files are written.
        if (mBitmap != null)
            mBitmap.recycle();
    }

    /**
     * 
     * @param ctx
     * @param url - image address on the remote server
     * @param size - size in dp
     * @return
     */
    public static Bitmap getHttpImage(Context ctx, String url, int size) {
        HttpURLConnection urlConn_image = null;
        InputStream imgStream = null;
        Bitmap mImage = null;
        int[] fitSize = { 0, 0 }; // fitSize[0]: width fitSize[1]:height

        myLog.d(TAG, "getHttpImage=" + url);

        // convert density independent 'pixels' (dp) unit into screen
        // pixels (px) unit for underlying image.
        fitSize[0] = (int) com.zalnevan.Common.convertDpToPixel(ctx, size);
        fitSize[1] = (int) com.zalnevan.Common.convertDpToPixel(ctx, size);
        try {
            URL imgUrl = new URL(url);
            urlConn_image = (HttpURLConnection) imgUrl.openConnection();
            urlConn_image.setRequestMethod("GET");
            urlConn_image.connect();

            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (urlConn_image.getResponseCode() == HttpURLConnection.HTTP_OK) {
                imgStream = urlConn_image.getInputStream();
            } else {
                return null;
            }

            Bitmap decoded = BitmapFactory.decodeStream(imgStream);
            // scale images taller than the fit size down to that height
            if (decoded != null) {
                float ratio = 1;
                if (decoded.getHeight() > fitSize[1]) {
                    // ratio works out to fitHeight / height: a 300x400 image with a 160 px fit
                    // height gives 1 - 240/400 = 0.4 and is scaled to 120x160, keeping its aspect
                    // ratio. Width is not checked, so wide images can exceed the fit width.
                    ratio = 1 - (decoded.getHeight() - fitSize[1]) / (float) decoded.getHeight();
                }

                if (decoded.getHeight() > fitSize[1]) {
                    mImage = Bitmap.createScaledBitmap(decoded, (int) (decoded.getWidth() * ratio),
                            (int) (decoded.getHeight() * ratio), true);
                } else {
                    mImage = decoded;
                }
            } else {
                // When the body cannot be decoded, a blank fit-size bitmap is returned instead of
                // null, so HttpImageDownload saves an empty image.
                mImage = Bitmap.createBitmap(fitSize[0], fitSize[1], Bitmap.Config.ARGB_8888);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stream and connection are released in finally on every path, including the early
            // null return.
            if (imgStream != null) {
                try {
                    imgStream.close();
                    imgStream = null;
                } catch (Throwable ignore) {
                }
            }
            if (urlConn_image != null) {
                try {
                    urlConn_image.disconnect();
                    urlConn_image = null;
                } catch (Throwable ignore) {
                }
            }
        }
        return mImage;
    }

    /**
     * 
     * @param ctx
     * @param fullPath
     * @return
     */
    public static Bitmap getImageFromFile(Context ctx, String fullPath) {
        // Returns null for a missing path; a file that exists but cannot be decoded also yields
        // null from decodeFile.
        File img = new File(fullPath);
        if (img.exists()) {
            return BitmapFactory.decodeFile(img.getAbsolutePath());
        }
        return null;
    }

    /**
     * The default size is 80 dp converted to pixels, whereas the overload below takes size already
     * in pixels.
     */
    public static Bitmap getResizedImage(Context ctx, String fullPath) {
        int width = (int) com.zalnevan.Common.convertDpToPixel(ctx, 80);

        return getResizedImage(ctx, fullPath, width);
    }

    public static Bitmap getResizedImage(Context ctx, String fullPath, int size) {
        // Only the height bound is used; fitSize[0] plays no part.
        int[] fitSize = new int[] { size, size };
        // bitmap to return
        Bitmap out = null;
        int scale = 1;

        BitmapFactory.Options op = new BitmapFactory.Options();

        if (!TextUtils.isEmpty(fullPath)) {
            File img = new File(fullPath);
            // fall back to the default image if the file does not exist.
            if (!img.exists() || img.isDirectory()) {
                myLog.w(TAG, "getResizedImage: file not found! - "+fullPath);
                fullPath = null;
            }
        }

        if (TextUtils.isEmpty(fullPath)) {
            Bitmap bit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icons_mono_192_2);
            // scale is the smallest integer with height / scale <= size under integer division: a
            // 500 px tall image and size 160 give 500, 250, 166 then 125, so scale is 4.
            while (bit.getHeight() / scale > fitSize[1]) {
                scale++;
            }
            op.inSampleSize = scale;
            out = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icons_mono_192_2, op);
        } else {
            myLog.d(TAG, "getResizedImage:" + fullPath);

            // Same search as for the default icon; if the file cannot be decoded, scale stays 1
            // and the final decode returns null.
            if (BitmapFactory.decodeFile(fullPath) != null)
                while (BitmapFactory.decodeFile(fullPath).getHeight() / scale > fitSize[1]) {
                    scale++;
                }
            op.inSampleSize = scale;
            out = BitmapFactory.decodeFile(fullPath, op);
        }
        return out;
    }

    /**
     * 
     * @param ctx
     * @param servletPostfix
     * @return
     */
    public static String getTextfromServer(Context ctx, String servletPostfix) {
        StringBuilder sb = new StringBuilder();
        String ret = null;
        HttpURLConnection hc = null;
        InputStream conn = null;
        try {
            // The address is the url_domain string resource plus "/" plus servletPostfix, e.g.
            // "list.jsp" becomes domain + "/list.jsp".
            String url = ctx.getString(R.string.url_domain) + "/" + servletPostfix;
            hc = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream issues the default GET; HTTP error statuses surface as IOException
            // and make the method return null.
            conn = hc.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn));
            String line = null;
            // Every line, including the last, is followed by "\n", so a non-empty body always ends
            // with a newline and original line endings are normalised.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            ret = sb.toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The connection is disconnected even when reading failed.
        if (hc != null)
            hc.disconnect();
        return ret;
    }

    /**
     * 
     * @param ctx
     * @param date
     *            : "yyyy-MM-dd HH:mm:ss" formatting date-string
     * @param afterDay
     *            : int value
     * @return
     */
    public static String getBetweenDate(Context ctx, String date, int afterDay) {
        String currLanguage = Locale.getDefault().toString();
        // Parsing uses the default locale and time zone; a string that does not match the pattern
        // returns null.
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String retStr = null;
        if (TextUtils.isEmpty(date))
            return retStr;

        Date parsedDate = null;
        try {
            parsedDate = fullFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        long bms = parsedDate.getTime();
        // The 24L factors make the product long: afterDay 30 gives 2,592,000,000 ms, which would
        // overflow int arithmetic. Negative afterDay moves the date back.
        long tms = bms + (afterDay * 24L * 60L * 60L * 1000L);

        myLog.d(TAG, "ms=" + bms + ", days=" + (tms - bms));

        // Locales starting with "ko" or "kr" get a Korean-language pattern with a trailing suffix;
        // all others get "Until " followed by abbreviated month, day and four-digit year.
        if (currLanguage.startsWith("ko") || currLanguage.startsWith("kr")) {
            retStr = DateFormat.format("yyyy년 MM월 dd일", new Date(tms)).toString() + "까지";
        } else {
            retStr = "Until " + DateFormat.format("MMM d, yyyy", new Date(tms)).toString();
        }

        return retStr;
    }

    /**
     * Returns true only while the current time is strictly before date plus afterDay days; an
     * empty or unparsable date gives false, and the exact deadline instant counts as expired.
     */
    public static boolean isValidBetweenDate(Context ctx, String date, int afterDay) {
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (TextUtils.isEmpty(date))
            return false;

        Date parsedDate = null;
        try {
            parsedDate = fullFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        long ms = parsedDate.getTime() + (afterDay * 24L * 60L * 60L * 1000L);
        long cur = System.currentTimeMillis();

        if (cur < ms) {
            return true;
        } else
            return false;
    }

    /**
     * Formats the day that is days from now in the same two locale-dependent patterns as
     * getBetweenDate but without prefix or suffix; negative days give past dates.
     */
    public static String getDateFromDays(int days) {
        long mms = System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L);
        String locale = Locale.getDefault().toString();
        String ret = null;
        Calendar costCal = Calendar.getInstance();
        costCal.setTimeInMillis(mms);

        if (locale.startsWith("ko") || locale.startsWith("kr")) {
            ret = DateFormat.format("yyyy년 MM월 dd일", costCal).toString();
        } else {
            ret = DateFormat.format("MMM d, yyyy", costCal).toString();
        }

        return ret;
    }

    /**
     * fulltext is set as spannable text so getText returns a Spannable to colour; only the first
     * occurrence of subtext is coloured, and subtext is expected to occur in fulltext since
     * indexOf gives -1 otherwise.
     */
    public static void setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();
        int i = fulltext.indexOf(subtext);
        str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Unlike getHttpImage, this neither checks the status code nor resizes; it returns null when
     * an IOException occurs or the body is not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bit = null;
        HttpURLConnection connection = null;
        InputStream input = null;

        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bit = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (connection != null)
            connection.disconnect();
        return bit;
    }

}
