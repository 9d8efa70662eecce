/*
 * Launches the system crop activity on an image Uri and reads an image Uri back into a Bitmap. The
 * crop result is not returned in the result Intent; the crop app writes a JPEG to the output Uri,
 * which the caller then decodes with decodeUriAsBitmap.
 */
package jaltatec.com.zktcgms.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.InputStream;

public final class CameraUtil {
    private CameraUtil() {
    }

    /** Starts the system crop activity on src, writing an outputX x outputY JPEG to out. */
    public static void cropImageUri(Activity activity, Uri src, Uri out, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        // The aspect ratio equals the output size, so the crop box keeps the output shape; for
        // example, 300 x 300 gives a square box.
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false, no bitmap travels back in the result Intent, which keeps the
        // result small; the image is read from out instead.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Grants reach the data Uri and every ClipData Uri, so the output Uri is put there too.
        if (out != null) intent.setClipData(ClipData.newRawUri("output", out));
        // These flags apply to the data Uri and to every ClipData Uri, so the crop app may read
        // src and write out, including content Uris that FileUtil.fromFile makes on API 24+.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the crop action, a toast is shown instead of a crash, and
            // the caller gets no result for requestCode.
            Toast.makeText(activity, "没有可用的图片裁剪程序", Toast.LENGTH_SHORT).show();
        }
    }

    /** The image behind uri, or null when it cannot be read. */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        if (uri == null) return null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, so null stands for both failure
            // cases.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppConfigUtil.log_d("wy", "decodeUriAsBitmap failed: " + e);
            return null;
        } finally {
            try {
                // The stream is closed in finally, so it is released whether decoding returned or
                // threw.
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
