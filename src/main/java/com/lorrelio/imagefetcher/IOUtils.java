/*
 * Stream and file helpers. copy moves bytes through an 8 KB buffer; readToByteArray collects them
 * in memory, and readToString decodes that array as UTF-8. silentlyClose closes resources and logs
 * failures instead of throwing. getFileList walks a directory tree.
 */
package com.lorrelio.imagefetcher;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class IOUtils {

    public static final String UTF8 = "utf-8";
    public static final int BUFFER_SIZE = 1024 * 8;

    // Null entries are skipped, and each close has its own try, so one failing close does not stop
    // the rest.
    public static void silentlyClose(@NonNull Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Log.d("IOUtils", e.toString());
                }
            }
        }
    }

    @NonNull
    public static String readToString(@NonNull InputStream is) throws IOException {
        // Reads to end of stream and holds the whole content in memory before decoding.
        return new String(readToByteArray(is), UTF8);
    }

    @NonNull
    public static byte[] readToByteArray(@NonNull InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copy(is, baos);
        return baos.toByteArray();
    }

    // Loops until read returns -1, writing only the bytesRead bytes of each pass; neither stream
    // is flushed or closed here, so the caller owns both.
    public static void copy(@NonNull InputStream is, @NonNull OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    /** Recursively collects files under {@code p}; with extensions given, keeps only names ending in one of them. */
    @NonNull
    public static ArrayList<File> getFileList(@NonNull File p, @NonNull String... exts) {
        ArrayList<File> ret = new ArrayList<>();
        // listFiles returns null when p is not a readable directory, which yields an empty list.
        File[] list = p.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile()) {
                    if (exts.length == 0) {
                        ret.add(f);
                    } else {
                        for (String s : exts) {
                            // Only the file name is lowercased, so extensions must be given in
                            // lowercase: "A.JPG" matches ".jpg" but not ".JPG". The break adds a
                            // file once even when several extensions match.
                            if (f.getName().toLowerCase().endsWith(s)) {
                                ret.add(f);
                                break;
                            }
                        }
                    }
                } else {
                    // Anything that is not a file is recursed into with the same filter.
                    ret.addAll(getFileList(f, exts));
                }
            }
        }
        return ret;
    }

}
