package com.quadevo.tattoocamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadevo.tattoocamera.util.Utils;

/**
 * Shows the photo that MainActivity saved, and moves it to the camera folder of the gallery on
 * request.
 */
public class PhotoDetailsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_details);

        // Sampled down to the screen width, since the photo is larger than the screen.
        int screenWidth = Utils.getScreenWidth(this);
        ImageView photoImageView = (ImageView) findViewById(R.id.photo);
        photoImageView.setImageBitmap(
                Utils.decodeSampledBitmap(Utils.getPhotoPath(this), screenWidth, screenWidth));
    }

    public void saveToGalleryButtonClicked(View v) {
        // The path is null when the photo could not be moved.
        String galleryPath = Utils.moveFileToCameraDirectoryAndRefreshGallery(
                Utils.getPhotoPath(this), this);
        Toast.makeText(this, galleryPath == null
                ? R.string.error_msg_cannot_save_photo : R.string.photo_saved,
                Toast.LENGTH_LONG).show();
    }
}
