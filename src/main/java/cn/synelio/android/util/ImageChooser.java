/*
 * Lets the user take a photo or pick one from the gallery, then saves it as a JPEG of exactly
 * width × height pixels and passes the bitmap and file path to PickCallback. show opens an action
 * sheet whose items start the camera or gallery activity. The host Activity must forward its
 * onActivityResult here, where the request code decides how the image is read. cameraFile carries
 * the capture target from takePhoto to that result and is deleted once the output JPEG is written.
 */
package cn.synelio.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import cn.synelio.android.view.ActionSheetDialog;
import cn.synelio.android.view.ActionSheetDialog.OnSheetItemClickListener;
import cn.synelio.android.view.ActionSheetDialog.SheetItemColor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 照片选择器：拍照或从相册选择，缩放到指定尺寸并保存为 JPEG 文件
 */
public class ImageChooser {
    /**
     * Distinct request codes let onActivityResult ignore results that belong to other callers in
     * the same Activity.
     */
    private static final int REQUEST_CAMERA = 0x3c01;
    private static final int REQUEST_ALBUM = 0x3c02;

    public interface PickCallback {
        void completion(Bitmap bitmap, String filePath);
    }

    /**
     * 保存 JPEG 的压缩质量（0-100）
     */
    public int quality = 80;

    private Activity activity;
    private int width;
    private int height;
    private PickCallback callback;
    /**
     * Set by takePhoto and cleared only after a successful save.
     */
    private File cameraFile;

    public ImageChooser(Activity activity, int width, int height, PickCallback callback) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    /**
     * 选择拍照或相册
     */
    public void show() {
        new ActionSheetDialog(activity)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setTitle("选择照片")
                .addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        takePhoto();
                    }
                })
                .addSheetItem("从相册选择", SheetItemColor.Blue, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        pickPhoto();
                    }
                })
                .show();
    }

    private void takePhoto() {
        // The name uses the current time in milliseconds so successive captures get separate
        // files.
        cameraFile = new File(storageDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            TipsToast.showMessage(activity, "没有可用的相机");
        } catch (RuntimeException e) {
            // 系统不允许传出文件地址时，改用相机返回的缩略图
            LogUtils.error("拍照输出文件不可用：" + e.getMessage());
            // This path leaves cameraFile set, but the file is never written, so its length stays
            // 0 and onActivityResult falls back to the thumbnail in the result extras.
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // When no app handles ACTION_PICK on the media store, the generic ACTION_GET_CONTENT image
        // picker is tried.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        try {
            activity.startActivityForResult(intent, REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            TipsToast.showMessage(activity, "没有可用的相册");
        }
    }

    /**
     * 由 Activity 的 onActivityResult 转交，处理拍照或相册的结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap picked = null;
        try {
            if (requestCode == REQUEST_CAMERA) {
                // A non-empty capture file means the full image was written there; otherwise the
                // small bitmap under the "data" extra is used.
                if (cameraFile != null && cameraFile.length() > 0) {
                    picked = decode(new FileInputStream(cameraFile));
                } else if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    picked = (Bitmap) extras.get("data");
                }
            } else if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                InputStream in;
                // file: URIs are opened from their path; other schemes such as content: go through
                // the ContentResolver.
                if ("file".equals(uri.getScheme())) {
                    in = new FileInputStream(uri.getPath());
                } else {
                    in = activity.getContentResolver().openInputStream(uri);
                }
                picked = decode(in);
            }
        } catch (IOException e) {
            LogUtils.error("读取照片失败：" + e.getMessage());
        }
        // Missing result data, read errors and undecodable images all end here with one toast and
        // no callback.
        if (picked == null) {
            TipsToast.showMessage(activity, "无法读取照片");
            return;
        }

        // The image is stretched to exactly width × height without keeping its aspect ratio;
        // filtering smooths the scaling.
        Bitmap bitmap = Bitmap.createScaledBitmap(picked, width, height, true);
        File out = new File(storageDir(), "image_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } catch (IOException e) {
            LogUtils.error("保存照片失败：" + e.getMessage());
            TipsToast.showMessage(activity, "保存照片失败");
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The capture file is only a source; the early return above keeps it when saving failed.
        if (cameraFile != null) {
            cameraFile.delete();
            cameraFile = null;
        }
        if (callback != null) {
            callback.completion(bitmap, out.getAbsolutePath());
        }
    }

    /**
     * 解码图片，先按目标尺寸缩小采样，避免大图占用过多内存
     */
    private Bitmap decode(InputStream in) throws IOException {
        // A null stream gives null; otherwise the stream is read fully and closed in finally, even
        // when reading throws.
        if (in == null) {
            return null;
        }
        byte[] bytes;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bytes = bos.toByteArray();
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sample = 1;
        // The sample doubles while a further halving stays at or above the target on both sides:
        // 4000 × 3000 for 800 × 600 goes to 2, then 4 (1000 × 750), and stops because 500 < 800.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private File storageDir() {
        // Uses the app's external pictures folder when available, otherwise the internal files
        // folder, creating it if missing.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
