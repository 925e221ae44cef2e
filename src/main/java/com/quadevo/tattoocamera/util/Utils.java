/*
 * Static helpers for a camera app. They work out the camera preview rotation from the display
 * rotation and the camera's mounting, save a bitmap as JPEG, and decode images downsampled toward
 * a requested size. They also move a captured file into the public DCIM/Camera folder and ask the
 * media scanner to index it. Both public decode overloads lead into one private decode that makes
 * two BitmapFactory passes. The only shared state is the fixed cache file name, so every call to
 * getPhotoPath yields the same file, and each new capture saved there overwrites the last.
 */
package com.quadevo.tattoocamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  Utility functions. 
 * 
 */
public class Utils {
    private static final String PHOTO_FILE_NAME = "captured_photo.jpg";
    
    /** 
     * Calculates the appropriate rotation for a display when using a camera.
     *       
     * @param activity the application's activity.
     * @param cameraId the id of the camera to calculate rotation
     *        details for.
     * @return the angle of rotation for the given camera and the current display rotation.
     */
    public static int getDisplayOrientationToBeSet(Activity activity, int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Stays 0 if the rotation matches none of the four cases.
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 on a display rotated 90 gives (270+90)%360=0,
            // then (360-0)%360=0; the second step undoes the mirroring of front previews.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
            Log.d("tattoocamera", "Front camera. Degrees: " + degrees + ", result: " + result);
        } else { // back-facing
            // Adding 360 keeps the operand non-negative, because Java's % keeps the sign of the
            // left side. Example: back camera at 90 with display at 270 gives
            // (90-270+360)%360=180.
            result = (info.orientation - degrees + 360) % 360;
            Log.d("tattoocamera", "Back camera. Degrees: " + degrees + ", result: " + result);

        }
        return result;
    }
    
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        
        return metrics.widthPixels;
    }
    
    public static String getPhotoPath(Context context) {
        // Returns null when external cache storage is unavailable, so callers must check before
        // using the path.
        return context.getExternalCacheDir() == null
                ? null : context.getExternalCacheDir() + File.separator
                        + PHOTO_FILE_NAME;
    }
    
    /**
     * Writes at JPEG quality 100, creating or truncating the file. Returns true only when compress
     * and flush finish without an exception. The stream is closed in finally, and errors during
     * close are ignored.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        boolean result = false;
        FileOutputStream outStream = null;
        
        try {
            outStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            result = true;
        } catch (FileNotFoundException e) {
            Log.wtf("tattoocamera", "Cannot create file at path " + path, e);
        } catch (IOException e) {
            Log.w("tattoocamera", "Error saving bitmap.", e);
        } finally {
            if(null != outStream) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
        
        return result;
    }
    
    public static Bitmap decodeSampledBitmap(Resources res, int resId,
            int reqWidth, int reqHeight) {
        return decode(reqWidth, reqHeight, null, res, resId);
    }
    
    public static Bitmap decodeSampledBitmap(String filePath,
            int reqWidth, int reqHeight) {
        return decode(reqWidth, reqHeight, filePath, null, 0);
    }
    
    private static Bitmap decode(int reqWidth, int reqHeight,
            String filePath, Resources res, int resId) {
        // First decode with inJustDecodeBounds=true to check dimensions.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight without allocating pixels; the same options
        // object is then reused for the real decode.
        decode(options, filePath, res, resId);
 
        // Calculate inSampleSize.
        options.inSampleSize = calculateInSampleSize(
                options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set.
        options.inJustDecodeBounds = false;
        return decode(options, filePath, res, resId);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with 1000x1000 requested has halves 2000 and 1500. Size 1
        // passes both checks and becomes 2, then 1500/2=750 fails, so 2 is returned and the decode
        // is 2000x1500. Both sides stay at or above the request.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both height and width larger than the requested height 
            // and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    private static Bitmap decode(BitmapFactory.Options options,
            String filePath, Resources res, int resId) {
        // A non-null file path wins; otherwise the resource and id pair is used, so the file
        // overload passes null resources and id 0.
        return filePath != null ? BitmapFactory.decodeFile(filePath, options)
                : BitmapFactory.decodeResource(res, resId, options);
    }
    
    public static String moveFileToCameraDirectoryAndRefreshGallery(String filePathSource, Context context) {
        String destTargetImageFullPath = moveFileToCameraDirectory(filePathSource);
        
        if(destTargetImageFullPath != null) {
            refreshGallery(destTargetImageFullPath, context);
        }
        
        return destTargetImageFullPath;
    }
    
    public static String moveFileToCameraDirectory(String filePathSource) {
        // Millisecond timestamps keep names distinct between calls. The last four characters of
        // the source path are kept as the extension, so ".../captured_photo.jpg" becomes
        // "IMG_<timestamp>.jpg". A source path shorter than four characters makes substring throw.
        String destFileName = "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",
                  Locale.ENGLISH).format(new Date())
                + filePathSource.substring(filePathSource.length() - 4);
        String destFullPath = getFilePathInCameraDirectory(destFileName);
        File source = new File(filePathSource);
        File dest = new File(destFullPath);
        
        // A phone may have no DCIM/Camera folder yet.
        dest.getParentFile().mkdirs();
        // A failed rename returns null, and moveFileToCameraDirectoryAndRefreshGallery then skips
        // the media scan.
        if(!source.renameTo(dest)) {
            destFullPath = null;
        }
        
        return destFullPath;
    }
    
    public static String getFilePathInCameraDirectory(String fileName) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
                "/Camera/" + fileName;
    }
    
    public static void refreshGallery(String path, Context context) {
        // No MIME type or completion callback is passed, so the scan runs without the caller
        // waiting for or learning its result.
        MediaScannerConnection.scanFile(context, new String[] { path },
                null, null);
    }
}
