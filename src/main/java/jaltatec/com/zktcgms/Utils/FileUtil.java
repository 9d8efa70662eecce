package jaltatec.com.zktcgms.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** App files: asset text, pictures in the app's external pictures dir, content Uris for them. */
public final class FileUtil {
    private static int sSeq;

    private FileUtil() {
    }

    public static String getJsonFileFromAsset(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            AppConfigUtil.log_d("wy", "getJsonFileFromAsset " + fileName + ": " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** dir under the app's external files dir (internal files dir when there is no external storage), created. */
    private static File appDir(String type) {
        Context ctx = AppConfigUtil.getApplicationContext();
        File dir = ctx.getExternalFilesDir(type);
        if (dir == null) dir = type == null ? ctx.getFilesDir() : new File(ctx.getFilesDir(), type);
        dir.mkdirs();
        return dir;
    }

    public static File generatePicFile() {
        return generatePicFile("IMG");
    }

    /** A new, not yet existing .jpg path in the pictures dir. */
    public static synchronized File generatePicFile(String prefix) {
        return new File(appDir(Environment.DIRECTORY_PICTURES), prefix + "_" + System.currentTimeMillis() + "_" + (sSeq++) + ".jpg");
    }

    public static File saveFullQualtyImageFile(Bitmap bitmap) {
        return save(bitmap, 100);
    }

    /** Scaled so that the longer side is at most 1024 px, JPEG quality 60. */
    public static File saveLowQualtyImageFile(Bitmap bitmap) {
        if (bitmap == null) return null;
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max > 1024) {
            float s = 1024f / max;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * s), Math.round(bitmap.getHeight() * s), true);
        }
        return save(bitmap, 60);
    }

    private static File save(Bitmap bitmap, int quality) {
        if (bitmap == null) return null;
        File file = generatePicFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return file;
        } catch (IOException e) {
            AppConfigUtil.log_d("wy", "save image failed: " + e);
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * content:// Uri of the app's FileProvider on API 24+ (a file:// Uri would throw when handed
     * to the camera or crop app); file:// below, or for a file outside the provider's paths.
     */
    public static Uri fromFile(File file) {
        if (file == null) return null;
        if (Build.VERSION.SDK_INT >= 24) {
            Context ctx = AppConfigUtil.getApplicationContext();
            try {
                return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            } catch (RuntimeException e) {
                AppConfigUtil.log_d("wy", "fromFile: no provider path for " + file + ": " + e);
            }
        }
        return Uri.fromFile(file);
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            AppConfigUtil.log_d("wy", "deleteFile failed: " + file);
        }
    }

    /** dir/name.ext under the app's external files dir, its parent created. */
    public static File getFile(String dir, String name, String ext) {
        return new File(appDir(dir), name + "." + ext);
    }
}
