/*
 * Builds bitmaps by layering drawable resources, bitmaps and text onto one ARGB_8888 canvas, and
 * inserts images into spannable text. The start factories create an ImageMerge whose base is an
 * empty bitmap or a drawable rendered at its intrinsic or given size; applyImage and applyText
 * calls then draw over it in call order, and getBitmap or getBitmapDescriptor return the result,
 * for example as a map marker icon. Other helpers convert dp to pixels and read the night mode
 * flag.
 */
package eu.obdalia.lib.image;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ImageUtil {
    /**
     * Width and height are in pixels and must be positive for createBitmap to succeed.
     */
    public static ImageMerge startRawImageInMerge(final Context context, final int width, final int height) {
        return new ImageMerge(context, width, height);
    }

    /**
     * Null color, filter and size make the base the untinted drawable at its intrinsic size.
     */
    public static ImageMerge startImageInMerge(final Context context, @DrawableRes final int image) {
        return new ImageMerge(context, image, null, null, null, null);
    }

    public static ImageMerge startImageInMerge(final Context context, @DrawableRes final int image, @ColorInt int color) {
        return new ImageMerge(context, image, color, null, null, null);
    }

    public static ImageMerge startImageInMerge(final Context context, @DrawableRes final int image, @ColorInt int color, final int width, final int height) {
        return new ImageMerge(context, image, color, null, width, height);
    }

    public static ImageMerge startImageInMerge(final Context context, @DrawableRes final int image, final ColorFilter colorFilter) {
        return new ImageMerge(context, image, null, colorFilter, null, null);
    }


    /**
     * Renders the drawable at intrinsic size, untinted, and wraps it for use on a map.
     */
    public static BitmapDescriptor vectorToBitmapDesc(Context context, @DrawableRes int id) {
        return BitmapDescriptorFactory.fromBitmap(vectorToBitmap(context, id));
    }

    public static Bitmap vectorToBitmap(Context context, @DrawableRes int id) {
        return startImageInMerge(context, id).getBitmap();
    }

    public static Bitmap vectorToBitmap(Context context, @DrawableRes int id, int color) {
        return startImageInMerge(context, id, color).getBitmap();
    }

    /**
     * Appends one space carrying the drawable, sized sizeDip by sizeDip in pixels and aligned to
     * the text baseline; resource id 0 adds nothing.
     */
    public static void addImage(final Context context, SpannableStringBuilder sb, final int image, final int sizeDip) {
        if (image == 0) {
            return;
        }

        try {
            Drawable drawable = AppCompatResources.getDrawable(context, image);
            sb.append(" ");
            int sizePx = dpToPx(sizeDip);
            drawable.setBounds(0, 0, sizePx, sizePx);
            sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), sb.length() - 1, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (OutOfMemoryError e) {
            // The image is dropped and the error reported; because the drawable is loaded before
            // the append, a failure while loading leaves the builder unchanged, while a later
            // failure may leave a bare space.
            System.gc();
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Like the resource version, but the bitmap keeps its own size and the space is appended
     * before the span is made, so a failure may leave a bare space.
     */
    public static void addImage(final Context context, SpannableStringBuilder sb, final Bitmap image) {
        if (image == null) {
            return;
        }

        try {
            sb.append(" ");
            sb.setSpan(new ImageSpan(context, image, ImageSpan.ALIGN_BASELINE), sb.length() - 1, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Convert dp image size to pixel image size
     *
     * @param dp size in dp
     * @return size in pixels
     */
    public static int dpToPx(int dp) {
        // Uses the system display density, not the context's; the cast truncates, so 15 dp at
        // density 2.625 gives 39.375, returned as 39.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean usingDarkMode(Context context) {
        // Keeps only the night bits of uiMode; an undefined night mode counts as not dark.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Owns one mutable bitmap and a canvas drawing into it; every apply call paints over what is
     * already there, and context is kept to load resources for later overlays.
     */
    public static class ImageMerge {
        Context context;
        Canvas canvas;
        Bitmap bitmap;

        public ImageMerge(Context context, int width, int height) {
            this.context = context;
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);
        }

        /**
         * Color and colorFilter are optional; a null width or height falls back to the drawable's
         * intrinsic size in that dimension.
         */
        public ImageMerge(Context context, @DrawableRes int id, @ColorInt Integer color, ColorFilter colorFilter, Integer width, Integer height) {
            this.context = context;

            // mutate gives this drawable its own state, so the tint and filter below do not change
            // other users of the same resource.
            Drawable vectorDrawable = AppCompatResources.getDrawable(context, id).mutate();
            bitmap = Bitmap.createBitmap(width == null ? vectorDrawable.getIntrinsicWidth() : width, height == null ? vectorDrawable.getIntrinsicHeight() : height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(bitmap);
            // Bounds fill the whole canvas, so a given width and height stretch the drawable.
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            if (colorFilter != null) {
                vectorDrawable.setColorFilter(colorFilter);
            }
            if (color != null) {
                DrawableCompat.setTint(vectorDrawable, color);
            }
            vectorDrawable.draw(canvas);
        }

        /**
         * Scales the whole bitmap into the rectangle whose top-left corner is x,y, in pixels.
         */
        public void applyImage(Bitmap image, int x, int y, int width, int height) {
            Rect imageRect = new Rect(x, y, x + width, y + height);
            canvas.drawBitmap(image, null, imageRect, null);
        }

        private void applyImage(@DrawableRes int id, int x, int y, int width, int height, @ColorInt Integer color, ColorFilter colorFilter) {
            Drawable vectorDrawable = AppCompatResources.getDrawable(context, id).mutate();
            // Unlike the base drawable, an overlay fills only this rectangle; x=8, y=8, width 16,
            // height 16 covers from pixel 8 up to 24 on both axes.
            vectorDrawable.setBounds(x, y, x + width, y + height);
            if (colorFilter != null) {
                vectorDrawable.setColorFilter(colorFilter);
            }
            if (color != null) {
                DrawableCompat.setTint(vectorDrawable, color);
            }
            vectorDrawable.draw(canvas);
        }

        public void applyImage(@DrawableRes int id, int x, int y, int width, int height) {
            applyImage(id, x, y, width, height, null, null);
        }

        private void applyImage(@DrawableRes int id, @ColorInt Integer color, ColorFilter colorFilter) {
            applyImage(id, 0, 0, canvas.getWidth(), canvas.getHeight(), color, colorFilter);
        }

        public ImageMerge applyImage(@DrawableRes int id) {
            applyImage(id, null, null);
            return this;
        }

        public ImageMerge applyImage(@DrawableRes int id, @ColorInt int color) {
            applyImage(id, Integer.valueOf(color), null);
            return this;
        }

        public ImageMerge applyImage(@DrawableRes int id, ColorFilter colorFilter) {
            applyImage(id, null, colorFilter);
            return this;
        }

        public ImageMerge applyCenteredText(String text, int sizeSp, @ColorInt int color) {
            return applyText(text, sizeSp, color, Layout.Alignment.ALIGN_CENTER);
        }

        public ImageMerge applyRightText(String text, int sizeSp, @ColorInt int color) {
            return applyText(text, sizeSp, color, Layout.Alignment.ALIGN_OPPOSITE);
        }

        public ImageMerge applyLeftText(String text, int sizeSp, @ColorInt int color) {
            return applyText(text, sizeSp, color, Layout.Alignment.ALIGN_NORMAL);
        }

        /**
         * Null text leaves the bitmap unchanged. Text wraps at the canvas width and is drawn from
         * the top-left corner, so alignment places lines within that width; lines below the canvas
         * bottom are not visible.
         */
        public ImageMerge applyText(String text, int sizeSp, @ColorInt int color, Layout.Alignment alignment) {
            if (text != null) {
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // sizeSp is multiplied by density, not scaledDensity, so the user's font scale is
                // not applied; 12 at density 3 gives 36 px.
                textPaint.setTextSize(sizeSp * context.getResources().getDisplayMetrics().density);
                textPaint.setColor(color);
                StaticLayout staticLayout;
                int w = canvas.getWidth();
                // Both branches build the same layout, with no extra line spacing, multiplier 1
                // and no font padding; the builder is used from API 23 on.
                if (Build.VERSION.SDK_INT >= 23) {
                    staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, w)
                            .setAlignment(alignment)
                            .setLineSpacing(0, 1)
                            .setIncludePad(false)
                            .build();
                } else {
                    staticLayout = new StaticLayout(text, textPaint,
                            w, alignment, 1,
                            0, false);
                }
                staticLayout.draw(canvas);
            }
            return this;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        /**
         * Returns the bitmap itself, so later apply calls still change it.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        public BitmapDescriptor getBitmapDescriptor() {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }

    }
}
