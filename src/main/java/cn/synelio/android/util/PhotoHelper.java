/*
 * handleResult is the single entry point: it finds a file path from the result's data URI, or for
 * a camera thumbnail writes one to the cache folder, then decodes that file and records the path
 * in resultPath only when decoding succeeds.
 */
package cn.synelio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns the result of a photo pick (gallery) or a camera shot into a Bitmap and the path of its
 * file. Only its own request codes are handled; any other gives null.
 */
public class PhotoHelper {
    /** 相册选图 */
    public static final int REQUEST_PICK_PHOTO = 0x3101;
    /** 拍照 */
    public static final int REQUEST_TAKE_PHOTO = 0x3102;

    private Activity activity;
    private String resultPath;

    private PhotoHelper(Activity activity) {
        this.activity = activity;
    }

    public static PhotoHelper create(Activity activity) {
        return new PhotoHelper(activity);
    }

    /**
     * 图片路径；最近一次取图成功时的文件，否则为null
     */
    public String getResultPath() {
        return resultPath;
    }

    public Bitmap handleResult(int requestCode, Intent data) {
        // A null Intent returns before resultPath is touched, so an earlier path stays readable.
        if ((requestCode != REQUEST_PICK_PHOTO && requestCode != REQUEST_TAKE_PHOTO) || data == null) {
            return null;
        }
        // Cleared for every handled attempt, so a later failure leaves getResultPath returning
        // null.
        resultPath = null;
        String path = null;
        if (data.getData() != null) {
            path = getPath(data.getData());
        } else if (requestCode == REQUEST_TAKE_PHOTO && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            // The camera gave only a small picture: it is written to a file so it can be uploaded.
            path = savePhoto((Bitmap) data.getExtras().get("data"));
        }
        // A path that points to a file which no longer exists is treated like no path.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        // The file is decoded at full size, with no sampling.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            resultPath = path;
        }
        return bitmap;
    }

    private String getPath(Uri uri) {
        // file: URIs carry the path directly; others are looked up through the media store DATA
        // column, giving null when there is no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    private String savePhoto(Bitmap bitmap) {
        // Thumbnails are saved as JPEG at quality 90 in the app's cache folder, named by the
        // current time in milliseconds; any error gives null.
        File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
