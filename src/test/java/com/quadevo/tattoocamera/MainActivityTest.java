/*
 * Drives MainActivity through Robolectric the way a user would, on a shadowed camera whose
 * facings, photo size and preview failure each test sets, and checks what the screen shows and
 * saves. Each test first calls start, which registers the cameras, launches the activity from the
 * launcher intent and fires the preview surface's creation. It then taps buttons by id and reads
 * back views, the saved photo file, dialogs, toasts and started intents. The DeviceCamera statics
 * are shared by every test and reset in setUp, so a test must change them before start for the
 * change to reach the capture.
 */
package com.quadevo.tattoocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadevo.tattoocamera.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceCamera.class)
public class MainActivityTest {

    /**
     * Each facing passed to start is registered under its index, so the first facing given gets
     * camera id 0.
     */
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    // The colours of the placeholder tattoos t0 and t1, and of the photo the camera takes.
    private static final int T0_COLOR = Color.rgb(229, 57, 53);
    private static final int T1_COLOR = Color.rgb(30, 136, 229);
    private static final int PHOTO_COLOR = Color.rgb(67, 160, 71);

    /**
     * The device's part: the camera takes a photo of the set size, its sensor keeps its
     * orientation when the display orientation is set, and its preview may fail.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow itself; tests reach it only through these
         * fields, which setUp resets before each test.
         */
        static boolean previewFails;
        static int photoWidth;
        static int photoHeight;
        @RealObject private Camera realCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Builds a solid PHOTO_COLOR frame of the set size and hands it at once to the JPEG
            // callback, so a capture completes inside the click; the shutter and raw callbacks are
            // never called.
            Bitmap photo = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO_COLOR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }

        /**
         * Left empty so the orientation of 90 given in start is not changed by the activity.
         */
        @Implementation
        protected void setDisplayOrientation(int degrees) {
        }

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            if (previewFails) {
                // Raises the checked IOException that a real camera declares, although this method
                // has no throws clause.
                DeviceCamera.<RuntimeException>throwUnchecked(new IOException("no preview"));
            }
            super.setPreviewDisplay(holder);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

    /** A device without external storage. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class NoExternalStorage extends ShadowContextImpl {
        @Implementation
        protected File getExternalCacheDir() {
            // A null external cache dir is the case that captureShowsErrorWithoutExternalStorage
            // checks for.
            return null;
        }
    }

    @Before
    public void setUp() {
        // Defaults: the preview starts and the camera returns a 640 by 480 photo.
        DeviceCamera.previewFails = false;
        DeviceCamera.photoWidth = 640;
        DeviceCamera.photoHeight = 480;
    }

    /** Launches the app as Android does, with cameras of the given facings, and shows the preview. */
    private static MainActivity start(int... cameraFacings) {
        for (int id = 0; id < cameraFacings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cameraFacings[id];
            // Every camera reports a sensor orientation of 90, the value that the capture tests'
            // expected photo sizes rest on.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry points at any class but MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume in turn, the order Android uses on launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself, so the test calls surfaceCreated on each
        // registered callback to start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs any work the activity posted to the main thread, so the screen is settled before
        // the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(MainActivity activity, int buttonId, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(buttonId).performClick();
        }
    }

    private static ImageView tattoo(MainActivity activity) {
        return activity.findViewById(R.id.tattoo);
    }

    private static int centreColor(ImageView imageView) {
        // Throws ClassCastException if the view holds anything but a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The saved photo, checked to be of the given size. */
    private static Bitmap savedPhoto(MainActivity activity, int width, int height) {
        Bitmap photo = BitmapFactory.decodeFile(Utils.getPhotoPath(activity));
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        return photo;
    }

    /** JPEG shifts colours a little. */
    private static void assertColorNear(int expected, int actual) {
        // Each channel may differ by up to 8 of 255.
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    private static String latestErrorMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchShowsPreviewFirstTattooAndGallery() {
        MainActivity activity = start(BACK);
        // The single back camera, registered at id 0, is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(T0_COLOR, centreColor(tattoo(activity)));
        ViewPager gallery = activity.findViewById(R.id.tattoo_gallery);
        // The two placeholder tattoos, t0 and t1, make two gallery pages.
        assertEquals(2, gallery.getAdapter().getCount());
        // With a single camera there is nothing to switch to, so the button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.change_camera_button).getVisibility());
    }

    @Test
    public void galleryPageShowsItsThumbnailAgainAfterBeingDestroyed() {
        MainActivity activity = start(BACK);
        ViewPager gallery = activity.findViewById(R.id.tattoo_gallery);
        PagerAdapter adapter = gallery.getAdapter();
        // The pager's child order need not be its page order, so page 0 is found by its colour.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (centreColor((ImageView) gallery.getChildAt(i)) == T0_COLOR) {
                adapter.destroyItem(gallery, 0, gallery.getChildAt(i));
            }
        }
        // Recreating page 0 must give a view showing the thumbnail again.
        assertEquals(T0_COLOR, centreColor((ImageView) adapter.instantiateItem(gallery, 0)));
    }

    @Test
    public void tappingThumbnailShowsItsTattoo() {
        MainActivity activity = start(BACK);
        ViewPager gallery = activity.findViewById(R.id.tattoo_gallery);
        for (int i = 0; i < gallery.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) gallery.getChildAt(i);
            if (centreColor(thumbnail) == T1_COLOR) {
                thumbnail.performClick();
            }
        }
        assertEquals(T1_COLOR, centreColor(tattoo(activity)));
    }

    @Test
    public void rotateButtonsTurnTattooThirtyDegreesATap() {
        MainActivity activity = start(BACK);
        click(activity, R.id.rotate_left_button, 1);
        // Each tap turns the tattoo 30 degrees: one left gives -30, then two right give -30 + 60 =
        // 30.
        assertEquals(-30F, tattoo(activity).getRotation(), 0F);
        click(activity, R.id.rotate_right_button, 2);
        assertEquals(30F, tattoo(activity).getRotation(), 0F);
    }

    @Test
    public void zoomButtonsResizeTattooWithinLimits() {
        MainActivity activity = start(BACK);
        ViewGroup.LayoutParams size = tattoo(activity).getLayoutParams();
        click(activity, R.id.zoom_in_button, 1);
        // The expected sizes fit a 10 px step from 200: one tap in gives 210, and the tattoo stays
        // square.
        assertEquals(210, size.width);
        assertEquals(210, size.height);
        // The screen is 320 px wide.
        click(activity, R.id.zoom_in_button, 20);
        // Twenty more taps would reach 410, but the size stops at 290, 30 px short of the screen
        // width; forty taps out then stop at 50.
        assertEquals(290, size.width);
        click(activity, R.id.zoom_out_button, 40);
        assertEquals(50, size.width);
        assertEquals(50, size.height);
    }

    @Test
    public void opacityButtonsFadeTattooWithinLimits() {
        MainActivity activity = start(BACK);
        click(activity, R.id.decrease_opacity_button, 1);
        // One tap lowers alpha by 0.1; fifteen more stop at 0 rather than going negative, and
        // fifteen up stop at 1.
        assertEquals(0.9F, tattoo(activity).getAlpha(), 0.001F);
        click(activity, R.id.decrease_opacity_button, 15);
        assertEquals(0F, tattoo(activity).getAlpha(), 0F);
        click(activity, R.id.increase_opacity_button, 15);
        assertEquals(1F, tattoo(activity).getAlpha(), 0F);
    }

    @Test
    public void changeCameraButtonSwitchesBetweenBackAndFront() {
        MainActivity activity = start(BACK, FRONT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_camera_button).getVisibility());
        click(activity, R.id.change_camera_button, 1);
        // Each tap opens the other camera: id 1, the front one, then back to id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.change_camera_button, 1);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void captureSavesPhotoWithTattooAtCentreAndOpensDetails() {
        MainActivity activity = start(BACK);
        click(activity, R.id.capture_button, 1);
        // The 640 by 480 photo from a sensor at 90 degrees, taken in portrait, is expected upright
        // and at twice its size, 960 by 1280, with the tattoo over its centre pixel (480, 640).
        Bitmap photo = savedPhoto(activity, 960, 1280);
        assertColorNear(T0_COLOR, photo.getPixel(480, 640));
        // A corner pixel away from the tattoo keeps the photo's colour.
        assertColorNear(PHOTO_COLOR, photo.getPixel(10, 10));
        // The last dialog shown during capture is closed again before the details screen opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The capture hands over to PhotoDetailsActivity, which reads the photo from
        // Utils.getPhotoPath.
        assertEquals(PhotoDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captureKeepsPhotoAspectRatio() {
        DeviceCamera.photoHeight = 360;
        MainActivity activity = start(BACK);
        click(activity, R.id.capture_button, 1);
        // A 640 by 360 photo turned upright is 360 by 640; scaled to a long side of 1280 it
        // becomes 720 by 1280, still 9:16, with its centre at (360, 640).
        assertColorNear(T0_COLOR, savedPhoto(activity, 720, 1280).getPixel(360, 640));
    }

    @Test
    public void captureInLandscapeAtMaximumSize() {
        DeviceCamera.photoWidth = 1280;
        DeviceCamera.photoHeight = 960;
        // Turned a quarter to the left, the display undoes the sensor's orientation of 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        MainActivity activity = start(BACK);
        click(activity, R.id.capture_button, 1);
        // In landscape the 1280 by 960 photo needs no turning and its long side is already 1280,
        // so its size is kept and its centre is (640, 480).
        assertColorNear(T0_COLOR, savedPhoto(activity, 1280, 960).getPixel(640, 480));
    }

    @Test
    public void captureWithUnrotatedTattooAtItsOwnSize() {
        MainActivity activity = start(BACK);
        // The 80 px tattoo needs no scaling in an 80 px view.
        click(activity, R.id.zoom_out_button, 12);
        // Lets the layout that the resize requested run, so the tattoo view has its new size when
        // the capture reads it.
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.capture_button, 1);
        assertColorNear(T0_COLOR, savedPhoto(activity, 960, 1280).getPixel(480, 640));
    }

    @Test
    public void capturedTattooKeepsItsOpacity() {
        MainActivity activity = start(BACK);
        click(activity, R.id.decrease_opacity_button, 5);
        click(activity, R.id.capture_button, 1);
        // Five taps leave alpha at 0.5, so the centre is the channel-wise mean of tattoo and
        // photo, (148, 108, 62).
        int halfway = Color.rgb((229 + 67) / 2, (57 + 160) / 2, (53 + 71) / 2);
        assertColorNear(halfway, savedPhoto(activity, 960, 1280).getPixel(480, 640));

        // A fully faded tattoo leaves the photo as it was taken.
        click(activity, R.id.decrease_opacity_button, 5);
        click(activity, R.id.capture_button, 1);
        // The second capture writes to the same path, so savedPhoto reads the new photo.
        assertColorNear(PHOTO_COLOR, savedPhoto(activity, 960, 1280).getPixel(480, 640));
    }

    @Test
    public void captureShowsErrorWhenPhotoCannotBeSaved() {
        MainActivity activity = start(BACK);
        // A folder stands where the photo should be written.
        new File(Utils.getPhotoPath(activity)).mkdirs();
        click(activity, R.id.capture_button, 1);
        assertEquals(activity.getString(R.string.error_msg_cannot_save_photo), latestErrorMessage());
        // On failure the details screen is not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = NoExternalStorage.class)
    public void captureShowsErrorWithoutExternalStorage() {
        MainActivity activity = start(BACK);
        click(activity, R.id.capture_button, 1);
        // Without an external cache dir the capture stops with this message and opens nothing.
        assertEquals(activity.getString(R.string.error_msg_sd_card_mounted), latestErrorMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenClosesWhenPreviewCannotStart() {
        DeviceCamera.previewFails = true;
        MainActivity activity = start(BACK);
        // A preview that fails to start is reported in a toast, and the activity finishes instead
        // of staying open.
        assertEquals(activity.getString(R.string.error_msg_cannot_start_camera_preview),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesScreen() {
        MainActivity activity = start(BACK);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The rate prompt's buttons, in order: rate, remind later, no thanks. */
    private static View ratePromptButton(Dialog prompt, int index) {
        ViewGroup content = prompt.findViewById(android.R.id.content);
        // Child 0 of the dialog's layout is skipped, so button index 0 is the layout's second
        // child; any change to the prompt's layout order moves these indices.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index + 1);
    }

    @Test
    public void ratePromptFromSecondLaunchOpensMarket() {
        start(BACK);
        // The first launch shows no prompt; the launch count carries over between start calls
        // within a test, so the second launch shows it.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = start(BACK);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Rate opens the app's store page and closes the prompt.
        ratePromptButton(prompt, 0).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.quadevo.tattoocamera", market.getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void ratePromptRemindsLaterUntilDeclined() {
        start(BACK);
        start(BACK);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Remind later closes the prompt and lets the next launch show a new one.
        ratePromptButton(prompt, 1).performClick();
        assertFalse(prompt.isShowing());
        start(BACK);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        // No thanks closes this prompt for good: the fourth launch shows no dialog, so the latest
        // one is still this one.
        ratePromptButton(again, 2).performClick();
        assertFalse(again.isShowing());
        start(BACK);
        assertSame(again, ShadowDialog.getLatestDialog());
    }
}
