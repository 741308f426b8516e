// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (the library is not served); own code.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows an image, rotates it, and crops it to a window the user drags over it. Only the calls
 * EditorImagen makes are offered. The work is done at once on the calling thread; the result still
 * arrives through the listener, as with the library.
 */
public class CropImageView extends ImageView {

    /** Receives the result of getCroppedImageAsync(). */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The cropped bitmap, or the error that prevented it. */
    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    /** Smallest crop window side, in view pixels; a smaller drag counts as no window. */
    private static final float MIN_WINDOW = 8f;

    private OnCropImageCompleteListener listener;
    /** The decoded image, unrotated. */
    private Bitmap original;
    /** The image as shown: original turned by degrees. */
    private Bitmap rotated;
    private int degrees;
    /** Crop window in view coordinates, or null for the whole image. */
    private RectF cropWindow;
    private float startX;
    private float startY;
    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setColor(Color.WHITE);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x99000000);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /** Loads the image at uri through the ContentResolver; a failed load leaves the view empty. */
    public void setImageUriAsync(Uri uri) {
        clearImage();
        if (uri == null)
            return;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            original = (in != null) ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            original = null;
        }
        showImage();
    }

    /** Drops the image, its rotation and the crop window. */
    public void clearImage() {
        original = null;
        rotated = null;
        degrees = 0;
        cropWindow = null;
        setImageBitmap(null);
    }

    /** Turns the image by degrees from its current rotation (negative is anticlockwise). */
    public void rotateImage(int degrees) {
        // The library turns the crop window along with the image. This stub instead drops the
        // window on every turn, so a crop after rotating takes the whole image.
        if (original == null)
            return;
        this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
        // The window was drawn over the old orientation.
        cropWindow = null;
        showImage();
    }

    /**
     * Crops the shown image to the crop window (the whole image when there is none) and hands the
     * result to the listener.
     */
    public void getCroppedImageAsync() {
        if (listener == null)
            return;
        Bitmap bitmap = null;
        Exception error = null;
        try {
            bitmap = getCroppedImage();
            if (bitmap == null)
                error = new IllegalStateException("No image loaded");
        } catch (Exception e) {
            error = e;
        }
        listener.onCropImageComplete(this, new CropResult(bitmap, error));
    }

    private Bitmap getCroppedImage() {
        if (rotated == null)
            return null;
        // With no window, the whole image is returned. The library instead starts with a window
        // inset from the image edges (a tenth by default), so an untouched crop there is smaller
        // than the image.
        Rect area = new Rect(0, 0, rotated.getWidth(), rotated.getHeight());
        if (cropWindow != null) {
            // View coordinates to bitmap coordinates, through the inverse of the image matrix.
            Matrix inverse = new Matrix();
            if (getImageMatrix().invert(inverse)) {
                RectF mapped = new RectF(cropWindow);
                mapped.offset(-getPaddingLeft(), -getPaddingTop());
                inverse.mapRect(mapped);
                // Drawable coordinates to bitmap pixels, in case the drawable was scaled for density.
                if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
                    Matrix scale = new Matrix();
                    scale.setScale(rotated.getWidth() / (float) getDrawable().getIntrinsicWidth(),
                            rotated.getHeight() / (float) getDrawable().getIntrinsicHeight());
                    scale.mapRect(mapped);
                }
                Rect window = new Rect();
                mapped.round(window);
                if (window.intersect(area) && !window.isEmpty())
                    area = window;
            }
        }
        return Bitmap.createBitmap(rotated, area.left, area.top, area.width(), area.height());
    }

    private void showImage() {
        if (original == null) {
            rotated = null;
            setImageBitmap(null);
            return;
        }
        if (degrees == 0) {
            rotated = original;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
        setImageBitmap(rotated);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rotated == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                cropWindow = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                cropWindow = new RectF(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                        Math.max(startX, event.getX()), Math.max(startY, event.getY()));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (cropWindow.width() < MIN_WINDOW || cropWindow.height() < MIN_WINDOW)
                        cropWindow = null;
                    performClick();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cropWindow = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropWindow != null) {
            float w = getWidth();
            float h = getHeight();
            canvas.drawRect(0, 0, w, cropWindow.top, shadePaint);
            canvas.drawRect(0, cropWindow.bottom, w, h, shadePaint);
            canvas.drawRect(0, cropWindow.top, cropWindow.left, cropWindow.bottom, shadePaint);
            canvas.drawRect(cropWindow.right, cropWindow.top, w, cropWindow.bottom, shadePaint);
            canvas.drawRect(cropWindow, borderPaint);
        }
    }
}
