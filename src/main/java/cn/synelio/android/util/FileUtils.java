/*
 * Loads a whole file into memory and returns it as an in-memory stream, so the file handle is
 * closed before the caller reads anything. Null comes back when external storage is not mounted,
 * the file does not exist, or reading fails. Errors are printed, not thrown.
 */
package cn.synelio.android.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static InputStream readFileAsStream(File dir, String filename) {
        InputStream inputStream = null;
        // The mount check is made for any directory passed in, even one not on external storage.
        if (isExternalStorageMounted()) {
            String fileUri = dir.getAbsolutePath() + File.separator + filename;
            File file = new File(fileUri);
            if (!file.exists()) {
                return null;
            }
            ByteArrayOutputStream outputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                int len = 0;
                // Copies in 1 KB chunks: a 2,500-byte file takes reads of 1024, 1024 and 452 bytes
                // before read returns -1.
                byte[] data = new byte[1024];
                while ((len = bufferedInputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                    outputStream.flush();
                }
                byte[] dataBytes = outputStream.toByteArray();
                // Assigned only after the whole read succeeds, so a failure partway through leaves
                // the result null rather than partial.
                inputStream = new ByteArrayInputStream(dataBytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whatever happened in the try block.
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return inputStream;

    }
}
