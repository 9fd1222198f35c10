package com.sytevia.utils;

import android.content.Context;

import com.androidquery.util.AQUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, asset and stream helpers. Which ones throw is part of their contract: the asset copy and
 * the unzip throw, the others report failure by their return value.
 */
public final class EdoIOUtilities {
    static final String TAG = EdoIOUtilities.class.getSimpleName();

    private EdoIOUtilities() {
    }

    /**
     * Copies src over dst. Returns false, without throwing, when the copy fails.
     */
    public static boolean copyFile(Context ctx, File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            AQUtility.copy(in, out);
            return true;
        } catch (IOException e) {
            EdoLog.e(TAG, "copy " + src + " to " + dst + " failed", e);
            return false;
        } finally {
            AQUtility.close(in);
            AQUtility.close(out);
        }
    }

    /**
     * Copies the asset at assetPath (e.g. "fonts/DINPro-Bold.otf") into dstDir under its own file
     * name, creating the folder. An existing file is kept unless overwrite is set.
     */
    public static void copyFile(Context ctx, String assetPath, File dstDir, boolean overwrite)
            throws IOException {
        File dst = new File(dstDir, new File(assetPath).getName());
        if (dst.exists() && !overwrite) {
            return;
        }
        dstDir.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(assetPath);
            out = new FileOutputStream(dst);
            AQUtility.copy(in, out);
        } finally {
            AQUtility.close(in);
            AQUtility.close(out);
        }
    }

    /**
     * The UTF-8 text of an asset, or null when it cannot be read.
     */
    public static String readAssetsFile(String assetPath) {
        try {
            return readStream(AQUtility.getContext().getAssets().open(assetPath));
        } catch (IOException e) {
            EdoLog.e(TAG, "asset " + assetPath + " not readable", e);
            return null;
        }
    }

    /**
     * The UTF-8 text of a file, or null when it is missing or unreadable.
     */
    public static String readTextFile(String absPath) {
        return EdoUtilities.readTextFile2(absPath);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream or a read error gives
     * null.
     */
    public static String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AQUtility.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            EdoLog.e(TAG, "stream not readable", e);
            return null;
        } finally {
            AQUtility.close(in);
        }
    }

    /**
     * Extracts every entry of the zip stream below destDir, replacing existing files. The stream
     * is left open for the caller to close.
     */
    public static void unZipFolder(InputStream zip, String destDir) throws Exception {
        File root = new File(destDir);
        ZipInputStream zin = new ZipInputStream(zip);
        String rootPath = root.getCanonicalPath();
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            File target = new File(root, entry.getName());
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                throw new IOException("zip entry outside " + destDir + ": " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    AQUtility.copy(zin, out);
                } finally {
                    out.close();
                }
            }
            zin.closeEntry();
        }
    }
}
