/*
 * Runs the camera screen: a live preview from CameraHelper, a tattoo ImageView over it that
 * TattooHelper moves, rotates, sizes and fades, and a paged strip of thumbnails that picks the
 * tattoo. The public methods that take a View each pass one action to one of the two helpers. A
 * capture shows a progress dialog and asks CameraHelper for a photo, with this activity as the
 * callback. onPictureTaken then draws the tattoo bitmap at the photo's center, saves the result to
 * the path Utils gives, and either opens PhotoDetailsActivity or shows an error. Each of those
 * outcomes dismisses the progress dialog, so capture must create it first.
 */
package com.quadevo.tattoocamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadevo.tattoocamera.util.AppRater;
import com.quadevo.tattoocamera.util.CameraHelper;
import com.quadevo.tattoocamera.util.TattooHelper;
import com.quadevo.tattoocamera.util.Utils;
import com.ironsource.mobilcore.MobileCore;
import com.mobilecorestats.ra4.RAmanager;

public class MainActivity extends Activity implements CameraHelper.PictureTakenCallback {

    /**
     * Created in init(). It opens a camera only once the preview surface exists, not at
     * construction.
     */
    private CameraHelper cameraHelper;
    private TattooHelper tattooHelper;
    /**
     * Set by showProgressDialog() on each capture and dismissed by onPictureTaken or
     * showErrorMessage. Those paths assume a capture has created it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RAmanager.setContentView(this, R.layout.activity_main, true);
        AppRater.app_launched(this);
        // Runs last because it finds views by id in activity_main, which is passed to the layout
        // call above. AppRater runs on every creation and may show its own dialog.
        init();
    }
    
    private void init() {
        SurfaceView cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        ImageView changeCameraButton = (ImageView) findViewById(R.id.change_camera_button);
        ImageView tattooImageView = (ImageView) findViewById(R.id.tattoo);
        ViewPager tattooGallery = (ViewPager) findViewById(R.id.tattoo_gallery);
        
        cameraHelper = new CameraHelper(cameraPreview);
        // Hide front camera toggle if front camera is not available
        if (!cameraHelper.isFrontCameraAvailable()) {
            changeCameraButton.setVisibility(View.GONE);
        }
        
        tattooHelper = new TattooHelper(tattooImageView);
        // Selects t0 so that a tattoo is on screen before any thumbnail is tapped.
        tattooHelper.showFirstTattooOnScreen();
        tattooGallery.setAdapter(new TattooGalleryAdapter(tattooHelper));
    }

    public void rotateLeft(View v) {
        tattooHelper.rotateLeft();
    }

    public void rotateRight(View v) {
        tattooHelper.rotateRight();
    }

    public void zoomIn(View v) {
        tattooHelper.zoomIn();
    }

    public void zoomOut(View v) {
        tattooHelper.zoomOut();
    }

    public void increaseOpacity(View v) {
        tattooHelper.increaseOpacity();
    }

    public void decreaseOpacity(View v) {
        tattooHelper.decreaseOpacity();
    }

    public void changeCameraButtonClicked(View v) {
        cameraHelper.toggleCamera();
    }

    public void captureButtonClicked(View v) {
        showProgressDialog();
        cameraHelper.takePicture(this);
    }

    private void showProgressDialog() {
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // waits for the save result.
        progressDialog = ProgressDialog.show(
                this, null, getString(R.string.please_wait), true, false);
    }

    @Override
    public void onPictureTaken(Bitmap capturedPhoto) {
        // Null when the tattoo is fully transparent or none is selected. The photo is then saved
        // as captured.
        Bitmap tattoo = tattooHelper.getTattooBitmap();

        // Draw the tattoo over the captured photo
        Bitmap finalPhoto = overlayTattooOverCapturedPhoto(capturedPhoto, tattoo);

        // Save captured photo with the tattoo on it
        String photoPath = Utils.getPhotoPath(this);
        // A null path ends the capture with the SD-card message instead of saving.
        if (photoPath == null) {
            showErrorMessage(R.string.error, R.string.error_msg_sd_card_mounted);
        } else {
            boolean saveSuccess = Utils.saveBitmap(photoPath, finalPhoto);
            if (!saveSuccess) {
                showErrorMessage(R.string.error, R.string.error_msg_cannot_save_photo);
            } else {
                // No extras are passed, so this intent tells the new screen nothing about where
                // the photo went.
                startActivity(new Intent(getApplicationContext(), PhotoDetailsActivity.class));
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The Canvas wraps capturedPhoto itself, so both draws write into the caller's bitmap and the
     * returned object is that same bitmap. The first draw paints the photo onto its own pixels.
     */
    private Bitmap overlayTattooOverCapturedPhoto(Bitmap capturedPhoto, Bitmap tattoo) {
        BitmapDrawable capturedPhotoDrawable = new BitmapDrawable(getResources(), capturedPhoto);
        capturedPhotoDrawable.setBounds(0, 0, capturedPhoto.getWidth(), capturedPhoto.getHeight());

        Canvas canvas = new Canvas(capturedPhoto);
        capturedPhotoDrawable.draw(canvas);

        if (tattoo != null) {
            // The tattoo is always placed at the center
            int tattooPosX = (capturedPhoto.getWidth() - tattoo.getWidth()) / 2;
            int tattooPosY = (capturedPhoto.getHeight() - tattoo.getHeight()) / 2;
            BitmapDrawable tattooDrawable = new BitmapDrawable(getResources(), tattoo);
            tattooDrawable.setBounds(tattooPosX, tattooPosY,
                    tattooPosX + tattoo.getWidth(), tattooPosY + tattoo.getHeight());

            tattooDrawable.draw(canvas);
        }
        return capturedPhoto;
    }

    private void showErrorMessage(int titleResId, int msgResId) {
        // Clears the capture's progress dialog before the error dialog appears. The alert has a
        // title and message but no buttons.
        progressDialog.dismiss();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(msgResId)
                .create();
        dialog.show();
    }
    
    /**
     * Each page is a plain ImageView for one tattoo; it shows thumb<n> and selects t<n> when
     * tapped.
     */
    private class TattooGalleryAdapter extends PagerAdapter {

        private TattooHelper tattooHelper;

        public TattooGalleryAdapter(TattooHelper tattooHelper) {
            this.tattooHelper = tattooHelper;
        }

        @Override
        public int getCount() {
            int noOfTattoos = 0;
            // Probes t0, t1, ... until getIdentifier finds none and returns 0; with t0 to t4
            // present the count is 5. Tattoos must be numbered without gaps, because the first
            // missing number ends the count. The probe runs again on every call.
            while (tattooHelper.getTattooResId(noOfTattoos) != 0) {
                noOfTattoos++;
            }
            return noOfTattoos;
        }
        
        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return v == obj;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            ImageView imageView = new ImageView(MainActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(tattooHelper.getTattooThumbnailResId(position));
            imageView.setBackgroundResource(R.drawable.tattoo_thumbnail_bg);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured by the listener, so each thumbnail selects
                    // the tattoo with its own number.
                    tattooHelper.selectTattoo(tattooHelper.getTattooResId(position));
                }
            });

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 17% of the pager's width, so about six thumbnails (1 / 0.17 ≈ 5.9)
            // show at once.
            return 0.17F;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            // The bitmap is shared with the resource cache and later pages, so it is let go, not
            // recycled.
            imageView.setImageDrawable(null);
            container.removeView(imageView);
        }
        
    }
    
    @Override
    public void onBackPressed() {
    	// Requests the interstitial with the APP_EXIT trigger before the default back handling
    	// finishes the activity.
    	RAmanager.showInterstitial(this, MobileCore.AD_UNIT_SHOW_TRIGGER.APP_EXIT, null);
    	super.onBackPressed();
    }
}
