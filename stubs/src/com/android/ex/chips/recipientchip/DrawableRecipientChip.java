// Stand-in for the Android recipient chips library (com.android.ex.chips), not the library itself: the chip span of one recipient.
package com.android.ex.chips.recipientchip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.android.ex.chips.RecipientEntry;

/**
 * A span over one recipient's text in a RecipientEditTextView, drawn in its place as a rounded
 * rectangle holding the recipient's photo (when there is one) and name (the destination when the
 * name is empty).
 */
public class DrawableRecipientChip extends ReplacementSpan {

    private static final int BACKGROUND_COLOR = 0xFFE0E0E0;

    private final RecipientEntry entry;
    private final Bitmap photo;
    private final int maxWidth;

    /**
     * @param photo    drawn as a circle at the chip's start, or null for none
     * @param maxWidth widest the chip may be drawn (the name is shortened to fit), or 0 for no limit
     */
    public DrawableRecipientChip(RecipientEntry entry, Bitmap photo, int maxWidth) {
        // The chips library defines DrawableRecipientChip as an interface that its span classes
        // implement; this stub makes it a single concrete ReplacementSpan that draws the chip
        // itself.
        this.entry = entry;
        this.photo = photo;
        this.maxWidth = maxWidth;
    }

    public RecipientEntry getEntry() {
        return entry;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // The chip keeps the line's own height.
            paint.getFontMetricsInt(fm);
        }
        return (int) Math.ceil(width(paint, label(paint)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        String label = label(paint);
        RectF rect = new RectF(x, y + metrics.ascent, x + width(paint, label), y + metrics.descent);

        int textColor = paint.getColor();
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(rect, height / 2, height / 2, paint);
        paint.setColor(textColor);

        float textStart = rect.left + padding(height);
        if (photo != null) {
            RectF photoRect = new RectF(rect.left, rect.top, rect.left + height, rect.bottom);
            Path circle = new Path();
            circle.addCircle(photoRect.centerX(), photoRect.centerY(), height / 2, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            canvas.drawBitmap(photo, null, photoRect, paint);
            canvas.restore();
            textStart = photoRect.right + padding(height) / 2;
        }
        canvas.drawText(label, textStart, y, paint);
        paint.setStyle(style);
    }

    private float padding(float height) {
        return height / 3;
    }

    private float width(Paint paint, String label) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        return fixedWidth(height) + paint.measureText(label);
    }

    /**
     * The chip's width without its label: the paddings and the photo.
     */
    private float fixedWidth(float height) {
        float pad = padding(height);
        return photo != null ? height + pad / 2 + pad : pad + pad;
    }

    private String label(Paint paint) {
        String name = TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
        if (name == null) {
            name = "";
        }
        if (maxWidth > 0) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float avail = maxWidth - fixedWidth(metrics.descent - metrics.ascent);
            TextPaint textPaint = new TextPaint(paint);
            name = TextUtils.ellipsize(name, textPaint, Math.max(avail, 0), TextUtils.TruncateAt.END).toString();
        }
        return name;
    }
}
