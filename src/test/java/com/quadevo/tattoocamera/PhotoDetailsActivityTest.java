/*
 * Writes a blank photo to the path that capture uses, opens PhotoDetailsActivity on it and checks
 * the sampled preview. It then checks the move into the gallery's camera folder, and that a second
 * move fails because the source is gone.
 */
package com.quadevo.tattoocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.quadevo.tattoocamera.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailsActivityTest {

    @Test
    public void showsSavedPhotoAndMovesItToGallery() {
        Application app = RuntimeEnvironment.getApplication();
        String photoPath = Utils.getPhotoPath(app);
        // 960 by 1280, the size the capture tests expect the saved photo to have.
        Utils.saveBitmap(photoPath, Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888));
        // Robolectric's storage has DCIM but no Camera folder in it yet.
        File cameraDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        PhotoDetailsActivity activity = Robolectric.setupActivity(PhotoDetailsActivity.class);
        ImageView photo = activity.findViewById(R.id.photo);
        // Sampled by 2 for the 320 px screen.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Half of the 960 px width.
        assertEquals(480, shown.getWidth());

        activity.findViewById(R.id.save_to_gallery_button).performClick();
        File[] saved = cameraDir.listFiles();
        assertEquals(1, saved.length);
        // The moved file lands in the Camera folder, created on demand, with a name starting IMG_
        // and ending .jpg.
        assertTrue(saved[0].getName().matches("IMG_.*\\.jpg"));
        // Moved, not copied: the source file is gone.
        assertFalse(new File(photoPath).exists());
        // The gallery is told about the new file through the media scanner, with its full path.
        assertEquals(saved[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());

        // The photo is gone from the cache, so a second save fails.
        activity.findViewById(R.id.save_to_gallery_button).performClick();
        assertEquals(activity.getString(R.string.error_msg_cannot_save_photo),
                ShadowToast.getTextOfLatestToast());
    }
}
