/*
 * Keeps the state of the tattoo overlay and renders a bitmap that matches it for the captured
 * photo. Selection, rotation, size and opacity are applied straight to the ImageView for the live
 * view. Rotation, alpha and the resource id are also kept so that getTattooBitmap can reproduce
 * them. Size lives only in the view's layout params, and the rendered bitmap follows it through
 * the view's width and height. Tattoos and thumbnails are drawables found by name, t<n> and
 * thumb<n>, where n is the gallery position.
 */
package com.quadevo.tattoocamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TattooHelper {

    private static final String TATTOO_DRAWABLE_PREFIX = "t";
    private static final String TATTOO_THUMBNAIL_PREFIX = "thumb";
    private static final int UNIT_ROTATION_DEGREES = 30;
    private static final int UNIT_SCALE_PX = 10;
    private static final float UNIT_OPACITY = 0.1F;

    private Context context;
    /**
     * Degrees, summed over rotate calls and never wrapped. Four right turns give 120, and four
     * left turns from 0 give -120.
     */
    private int tattooRotation = 0;
    /**
     * The opacity methods keep this between 0 and 1. At 0, getTattooBitmap returns null.
     */
    private float tattooAlpha = 1.0F;
    /**
     * Stays 0 until a tattoo is selected. It is also 0 when t0 is missing, because the lookup
     * returns 0 for a missing drawable.
     */
    private int selectedTattooResId;
    private ImageView tattooImageView;

    public TattooHelper(ImageView tattooImageView) {
        this.tattooImageView = tattooImageView;
        context = tattooImageView.getContext();
    }

    public void showFirstTattooOnScreen() {
        selectTattoo(getTattooResId(0));
    }

    public void selectTattoo(int tattooResId) {
        tattooImageView.setImageResource(tattooResId);
        selectedTattooResId = tattooResId;
    }

    public void rotateLeft() {
        tattooRotation -= UNIT_ROTATION_DEGREES;
        tattooImageView.setRotation(tattooRotation);
    }

    public void rotateRight() {
        tattooRotation += UNIT_ROTATION_DEGREES;
        tattooImageView.setRotation(tattooRotation);
    }

    public void zoomIn() {
        // The cast and the arithmetic assume RelativeLayout.LayoutParams with the width and height
        // given in pixels.
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) tattooImageView.getLayoutParams();
        layoutParams.width += UNIT_SCALE_PX;
        layoutParams.height += UNIT_SCALE_PX;
        // On a 720-pixel-wide screen the limit is 690. Only the width is compared; when it is
        // clamped the height gets the same value, so the view becomes square.
        int maxAllowableSize = Utils.getScreenWidth(context) - 30;
        if (layoutParams.width > maxAllowableSize) {
            layoutParams.width = maxAllowableSize;
            layoutParams.height = maxAllowableSize;
        }
        tattooImageView.setLayoutParams(layoutParams);
    }

    public void zoomOut() {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) tattooImageView.getLayoutParams();
        layoutParams.width -= UNIT_SCALE_PX;
        layoutParams.height -= UNIT_SCALE_PX;
        // The floor is 50 pixels. As in zoomIn, clamping makes the view square.
        int minAllowableSize = 50;
        if (layoutParams.width < minAllowableSize) {
            layoutParams.width = minAllowableSize;
            layoutParams.height = minAllowableSize;
        }
        tattooImageView.setLayoutParams(layoutParams);
    }

    public void increaseOpacity() {
        // From 1.0, three decreases give about 0.7. The clamp also absorbs float drift past 1.0.
        tattooAlpha += UNIT_OPACITY;
        if (tattooAlpha > 1.0F) {
            tattooAlpha = 1.0F;
        }
        tattooImageView.setAlpha(tattooAlpha);
    }

    public void decreaseOpacity() {
        tattooAlpha -= UNIT_OPACITY;
        // Clamps at 0, the value that makes getTattooBitmap skip drawing.
        if (tattooAlpha < 0) {
            tattooAlpha = 0;
        }
        tattooImageView.setAlpha(tattooAlpha);
    }

    public Bitmap getTattooBitmap() {
        Bitmap rotatedBitmap = null;
        if (tattooAlpha != 0 && selectedTattooResId != 0) {
            // The decode uses the view's current size, so the view must already be laid out for
            // the sizes here and in scaleTattoo to be nonzero.
            Bitmap originalBitmap = Utils.decodeSampledBitmap(
                    context.getResources(), selectedTattooResId,
                    tattooImageView.getWidth(), tattooImageView.getHeight());
            Bitmap scaledBitmap = scaleTattoo(originalBitmap);
            // A step may hand back its input when there is nothing to change, so the previous
            // bitmap is recycled only when the step made a new one.
            if (scaledBitmap != originalBitmap) {
                originalBitmap.recycle();
            }

            rotatedBitmap = correctTattooOrientation(scaledBitmap);
            if (rotatedBitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }

            // A fully opaque tattoo skips the extra copy.
            if (tattooAlpha < 1.0F) {
                rotatedBitmap = correctTattooOpacity(rotatedBitmap);
            }
        }
        return rotatedBitmap;
    }

    /**
     * The height/width of the scaled bitmap should be proportional to the that of the original bitmap.
     * <p/>
     * If the {@link ImageView} contains a square image but the original tattooBitmap is rectangular:
     * - Find the longer edge of the original tattooBitmap
     * - Set the size of the longer edge equal to the ImageView's height/width, whichever is applicable.
     * - Find the new size of the shorter edge to keep it proportional to the longer edge.
     *
     * @param tattooBitmap Tattoo image to be scaled.
     * @return Scaled tattoo image.
     */
    private Bitmap scaleTattoo(Bitmap tattooBitmap) {
        int maxWidth;
        int maxHeight;

        // Example with a 300x300 view: a 400x200 tattoo becomes 300x150. A 200x400 or square
        // tattoo takes the view's height instead, giving 150x300 or 300x300. A view of zero width
        // or height gives a zero target size, which createScaledBitmap rejects.
        if (tattooBitmap.getWidth() > tattooBitmap.getHeight()) {
            maxWidth = tattooImageView.getWidth();
            maxHeight = (int) (((float) tattooBitmap.getHeight() / tattooBitmap.getWidth()) * maxWidth);
        } else {
            maxHeight = tattooImageView.getHeight();
            maxWidth = (int) (((float) tattooBitmap.getWidth() / tattooBitmap.getHeight()) * maxHeight);
        }

        return Bitmap.createScaledBitmap(tattooBitmap, maxWidth, maxHeight, true);
    }

    private Bitmap correctTattooOrientation(Bitmap scaledBitmap) {
        Matrix matrix = new Matrix();
        // Uses the same angle as the view's rotation. The result is the bounding box of the turned
        // image, so 300x150 at 90 degrees becomes 150x300, and at 30 degrees it grows to fit the
        // corners.
        matrix.postRotate(tattooRotation);
        return Bitmap.createBitmap(
                scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }

    private Bitmap correctTattooOpacity(Bitmap rotatedBitmap) {
        // A new ARGB_8888 bitmap, so the result has an alpha channel whatever the source's config.
        Bitmap transBitmap = Bitmap.createBitmap(
                rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transBitmap);
        Paint paint = new Paint();
        // Alpha 0.7 gives 178 of 255, because the cast truncates 178.5.
        paint.setAlpha((int) (tattooAlpha * 255));
        canvas.drawBitmap(rotatedBitmap, 0, 0, paint);
        return transBitmap;
    }

    public int getTattooResId(int position) {
        return getResId(position, TATTOO_DRAWABLE_PREFIX);
    }

    private int getResId(int position, String prefix) {
        // Looks up a drawable in this package by name: position 3 gives "t3" or "thumb3".
        // getIdentifier returns 0 when no such drawable exists, and callers treat that as the end
        // of the list.
        return context.getResources().getIdentifier(
                prefix + position, "drawable", context.getPackageName());
    }

    public int getTattooThumbnailResId(int position) {
        return getResId(position, TATTOO_THUMBNAIL_PREFIX);
    }
}
