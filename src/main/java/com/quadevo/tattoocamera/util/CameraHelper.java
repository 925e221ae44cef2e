/*
 * Drives a camera preview on a SurfaceView and takes still photos with the android.hardware.Camera
 * API. The surface callbacks open the back camera when the surface appears and release it when the
 * surface goes away; toggleCamera swaps to the other facing. takePicture stores the caller's
 * callback, and the JPEG bytes arrive in onPictureTaken. That method decodes them, fits the image
 * to 1280x960 or 960x1280, rotates it to match the display and hands the result to the stored
 * callback.
 */
package com.quadevo.tattoocamera.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.quadevo.tattoocamera.R;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraHelper implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final int PHOTO_MAX_WIDTH = 1280;

    private static final int PHOTO_MAX_HEIGHT = 960;

	private Activity activity;
    private SurfaceView cameraPreview;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Index of the camera now in use, as passed to Camera.open. It is 0 until a camera is opened,
     * and getCameraFace and the rotation both read it.
     */
    private int currentCameraId;
    /**
     * Replaced by each takePicture call; onPictureTaken uses whichever callback was stored last.
     */
    private PictureTakenCallback pictureTakenCallback;

    public CameraHelper(SurfaceView cameraPreview) {
        this.cameraPreview = cameraPreview;
        // The cast requires the preview to have an Activity context. The activity is kept to read
        // the display orientation and to finish on preview failure.
        activity = (Activity) cameraPreview.getContext();
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created
        // and destroyed.
        surfaceHolder = cameraPreview.getHolder();
        surfaceHolder.addCallback(this);
    }

    public boolean isFrontCameraAvailable() {
        // Only counts cameras: two or more give true, without checking which way either one faces.
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Every new surface reopens the back camera, so a front-camera choice does not survive the
        // surface being destroyed and recreated.
        openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private void openCamera(int cameraFace) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Takes the first camera with the wanted facing. If none matches, the loop ends without
        // touching the open camera or currentCameraId.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFace) {
                if (camera != null) {
                    // The previous camera is released before the next one opens, since the Camera
                    // API lets only one client hold a camera at a time.
                    camera.release();
                }

                currentCameraId = i;
                camera = Camera.open(currentCameraId);
                camera.setDisplayOrientation(
                        Utils.getDisplayOrientationToBeSet(activity, currentCameraId));
                startCameraPreview();
                break;
            }
        }
    }

    private void startCameraPreview() {
        // Posted to the view's message queue, so the preview starts on the UI thread after the
        // current work finishes. An IOException shows a toast and closes the activity.
        cameraPreview.post(new Runnable() {
            @Override
            public void run() {
                try {
                	camera.setPreviewDisplay(surfaceHolder);
                	camera.startPreview();
                } catch (IOException e) {
                    Toast.makeText(cameraPreview.getContext(),
                            R.string.error_msg_cannot_start_camera_preview, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Assumes surfaceCreated opened a camera. The field is not cleared here; the next
        // openCamera replaces it.
        camera.stopPreview();
        camera.release();
    }

    public void toggleCamera() {
        int cameraFace = getCameraFace();
        // If the other facing is absent, openCamera finds no match and the current camera stays in
        // use.
        int newCameraFace = (cameraFace == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera(newCameraFace);
    }

    /**
     * @return {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}.
     */
    private int getCameraFace() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        return cameraInfo.facing;
    }

    public void takePicture(PictureTakenCallback pictureTakenCallback) {
        this.pictureTakenCallback = pictureTakenCallback;
        // No shutter or raw callbacks are passed; only the JPEG result comes back to
        // onPictureTaken.
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] photoBytes, Camera camera) {
        // Mutable, so that the steps below never hand back the decoded bitmap itself and the tattoo
        // can be drawn into the result.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
    	Bitmap capturedPhoto = BitmapFactory.decodeByteArray(
                photoBytes, 0, photoBytes.length, options);
        // Scaling comes before rotation, so the landscape-or-portrait limit is chosen from the
        // unrotated capture.
        Bitmap capturedPhotoCorrected = correctCapturedPhotoOrientation(
                scaleCapturedPhoto(capturedPhoto));
        pictureTakenCallback.onPictureTaken(capturedPhotoCorrected);
    }

    private Bitmap scaleCapturedPhoto(Bitmap capturedPhoto) {
        int maxWidth = PHOTO_MAX_WIDTH;
        int maxHeight = PHOTO_MAX_HEIGHT;
        // The capture keeps its aspect ratio and fits 1280x960 landscape or 960x1280 portrait. For
        // example, 3264x2448 becomes 1280x960 and 1920x1080 becomes 1280x720.
        if (capturedPhoto.getWidth() < capturedPhoto.getHeight()) {
            maxWidth = PHOTO_MAX_HEIGHT;
            maxHeight = PHOTO_MAX_WIDTH;
        }
        // The smaller ratio keeps both sides within the limits. A capture smaller than the limit
        // gets a scale above 1 and is enlarged: 640x480 gives 2 and becomes 1280x960.
        float scale = Math.min((float) maxWidth / capturedPhoto.getWidth(),
                (float) maxHeight / capturedPhoto.getHeight());
        return Bitmap.createScaledBitmap(capturedPhoto,
                Math.round(capturedPhoto.getWidth() * scale),
                Math.round(capturedPhoto.getHeight() * scale), true);
    }

    /**
     * Correct orientation of the captured photo
     *
     * @param capturedPhotoScaled
     * @return the rotated photo
     */
    private Bitmap correctCapturedPhotoOrientation(Bitmap capturedPhotoScaled) {
        Matrix matrix = new Matrix();
        // createBitmap with this matrix sizes the result to the rotated content, so a turn of 90
        // or 270 degrees swaps the sides, e.g. 1280x960 becomes 960x1280.
        matrix.postRotate(getCorrectRotationAngle());
        return Bitmap.createBitmap(capturedPhotoScaled, 0, 0, capturedPhotoScaled.getWidth(),
                capturedPhotoScaled.getHeight(), matrix, true);
    }

    /**
     * Get the actual rotation that should be applied to the captured bitmap.
     *
     * @return Angle to be rotated.
     */
    private int getCorrectRotationAngle() {
        int correctRotationAngle = Utils.getDisplayOrientationToBeSet(activity, currentCameraId);
        if (getCameraFace() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera needs the mirrored angle
            correctRotationAngle = (360 - correctRotationAngle) % 360;
        }
        return correctRotationAngle;
    }

    public interface PictureTakenCallback {
        public void onPictureTaken(Bitmap capturedPhoto);
    }
}
