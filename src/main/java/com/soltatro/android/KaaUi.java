/*
 * Supplies the app's dark green palette, a dp-to-pixel helper, rounded backgrounds, and line-art
 * icon and country flag drawables painted straight onto a Canvas. Both drawable kinds share a base
 * class. It fits a square, sized to the smaller side of the bounds, at the centre of the bounds
 * and scales it so every shape is written in a fixed 24-by-24 unit grid. Subclasses only implement
 * drawShape, and they route paint setup through prepare so that setAlpha and setColorFilter take
 * effect. Icons are picked by lowercase name, with a fallback glyph for unknown names, and back
 * and chevron are mirrored when the app locale is right-to-left. Flags paint stripes for two
 * country codes and a globe outline for any other.
 */
package com.soltatro.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

final class KaaUi {
    /**
     * Packed ARGB values with alpha FF, so every palette color is fully opaque; MUTED is also the
     * stroke color of the fallback globe flag.
     */
    public static final int BG = 0xFF05070A;
    public static final int SURFACE = 0xFF0B1210;
    public static final int CARD = 0xFF101915;
    public static final int BORDER = 0xFF24382D;
    public static final int ACCENT = 0xFF19C37D;
    public static final int TEXT = 0xFFF3F6F4;
    public static final int MUTED = 0xFF9FB0A7;
    public static final int GLOW = 0xFF3EF0A0;

    private KaaUi() {
    }

    /**
     * Rounds to the nearest pixel rather than truncating: at density 2.75, 10dp is 27.5 and
     * becomes 28 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a new drawable on each call, and the radius is given in dp and converted here.
     */
    public static GradientDrawable background(Context context, int color, float radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(context, radiusDp));
        return value;
    }

    /**
     * Returns a new drawable on each call; the name is matched case-insensitively, and unknown or
     * null names draw the fallback glyph.
     */
    public static Drawable icon(String name, int color) {
        return new IconDrawable(name, color);
    }

    /**
     * The view is a fixed dp square and is excluded from accessibility, so any spoken label has to
     * come from a surrounding view.
     */
    public static ImageView iconView(Context context, String name, int color, int sizeDp) {
        ImageView value = new ImageView(context);
        value.setImageDrawable(icon(name, color));
        value.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = dp(context, sizeDp);
        value.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * A null code draws the globe outline.
     */
    public static Drawable flag(String countryCode) {
        return new FlagDrawable(countryCode);
    }

    /**
     * Keeps alpha and color filter state that subclasses apply only through prepare; a subclass
     * that sets its paint directly would ignore setAlpha and setColorFilter.
     */
    private abstract static class ScalableDrawable extends Drawable {
        int alpha = 255;
        ColorFilter colorFilter;

        @Override
        public final void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Skips drawing on empty bounds, which would otherwise give a zero scale.
            if (bounds.isEmpty()) return;
            // Example: for bounds 0,0 to 100,60, size is 60. The origin moves to (50-30, 30-30) =
            // (20, 0) and the scale is 60/24 = 2.5, so the 24-unit square fills a centred 60-pixel
            // square.
            float size = Math.min(bounds.width(), bounds.height());
            // Restoring to the saved count undoes the translate and scale, plus anything drawShape
            // adds, before the caller's canvas is used again.
            int save = canvas.save();
            canvas.translate(bounds.exactCenterX() - size / 2F, bounds.exactCenterY() - size / 2F);
            canvas.scale(size / 24F, size / 24F);
            drawShape(canvas);
            canvas.restoreToCount(save);
        }

        abstract void drawShape(Canvas canvas);

        /**
         * The color is set first because setColor overwrites paint alpha; the drawable alpha is
         * then multiplied in. Example: color alpha 128 with setAlpha(128) gives round(64.25) = 64.
         */
        void prepare(Paint paint, int color, Paint.Style style) {
            paint.setColor(color);
            paint.setAlpha(Math.round(Color.alpha(color) * alpha / 255F));
            paint.setColorFilter(colorFilter);
            paint.setStyle(style);
        }

        @Override
        public void setAlpha(int value) {
            // Out-of-range values are clamped to 0..255, and invalidateSelf asks the host to
            // redraw.
            alpha = Math.max(0, Math.min(255, value));
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            this.colorFilter = colorFilter;
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent because strokes leave most of the square transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Intrinsic size equals the grid, so at native size one unit is one pixel.
            return 24;
        }

        @Override
        public int getIntrinsicHeight() {
            return 24;
        }
    }

    private static final class IconDrawable extends ScalableDrawable {
        private final String name;
        private final int color;
        /**
         * One paint is reused for every draw; prepare resets its color, alpha, filter and style
         * each time.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconDrawable(String name, int color) {
            // ROOT locale keeps the lowercasing independent of the device language, and a null
            // name becomes empty, which matches no case.
            this.name = name == null ? "" : name.toLowerCase(Locale.ROOT);
            this.color = color;
            // Stroke width is in grid units and scales with the canvas: 1.8 units is 3.6 px in a
            // 48 px square.
            paint.setStrokeWidth(1.8F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        void drawShape(Canvas canvas) {
            prepare(paint, color, Paint.Style.STROKE);
            // Translate-then-scale maps x to 24 - x. For example, the back arrow's tip at 7.5
            // lands at 16.5, so it points the other way. The flip lasts until the base class
            // restores the canvas.
            if (LocaleIds.rtl(I18n.locale().toLanguageTag())
                    && (name.equals("back") || name.equals("chevron"))) {
                canvas.translate(24F, 0F);
                canvas.scale(-1F, 1F);
            }
            switch (name) {
                case "profile":
                    canvas.drawCircle(12F, 7F, 3.2F, paint);
                    Path profile = new Path();
                    profile.moveTo(5F, 21F);
                    profile.lineTo(5F, 18F);
                    profile.cubicTo(5F, 12.5F, 19F, 12.5F, 19F, 18F);
                    profile.lineTo(19F, 21F);
                    profile.close();
                    canvas.drawPath(profile, paint);
                    break;
                case "subscription":
                    roundRect(canvas, 2.5F, 5F, 21.5F, 19F, 2.4F);
                    line(canvas, 3F, 9.5F, 21F, 9.5F);
                    line(canvas, 16F, 15F, 18.5F, 15F);
                    break;
                case "help": {
                    canvas.drawCircle(12F, 12F, 9.2F, paint);
                    Path mark = new Path();
                    mark.moveTo(9.5F, 8.5F);
                    mark.cubicTo(9.5F, 5.7F, 14.6F, 5.7F, 14.6F, 8.7F);
                    mark.cubicTo(14.6F, 10.5F, 12F, 10.7F, 12F, 13F);
                    canvas.drawPath(mark, paint);
                    // A 0.1-unit line with a round cap renders as a dot.
                    line(canvas, 12F, 16.5F, 12F, 16.6F);
                    break;
                }
                case "location":
                    Path pin = new Path();
                    pin.moveTo(12F, 21F);
                    pin.cubicTo(9F, 18F, 5F, 13.2F, 5F, 9F);
                    pin.cubicTo(5F, 5.1F, 8.1F, 2F, 12F, 2F);
                    pin.cubicTo(15.9F, 2F, 19F, 5.1F, 19F, 9F);
                    pin.cubicTo(19F, 13.2F, 15F, 18F, 12F, 21F);
                    pin.close();
                    canvas.drawPath(pin, paint);
                    canvas.drawCircle(12F, 9F, 2.4F, paint);
                    break;
                case "shield":
                    Path shield = new Path();
                    shield.moveTo(12F, 2.5F);
                    shield.cubicTo(9F, 4.5F, 6F, 5F, 4.5F, 5F);
                    shield.lineTo(4.5F, 11F);
                    shield.cubicTo(4.5F, 16F, 8F, 19F, 12F, 21.5F);
                    shield.cubicTo(16F, 19F, 19.5F, 16F, 19.5F, 11F);
                    shield.lineTo(19.5F, 5F);
                    shield.cubicTo(18F, 5F, 15F, 4.5F, 12F, 2.5F);
                    shield.close();
                    canvas.drawPath(shield, paint);
                    // The check mark is drawn after the shield outline, so it sits inside it.
                    path(canvas, 8F, 11.5F, 11F, 14.5F, 16F, 9.5F);
                    break;
                case "search":
                    canvas.drawCircle(10.5F, 10.5F, 6.8F, paint);
                    line(canvas, 15.5F, 15.5F, 21F, 21F);
                    break;
                case "back":
                    path(canvas, 14.5F, 5F, 7.5F, 12F, 14.5F, 19F);
                    break;
                case "check":
                    path(canvas, 4F, 12F, 9.5F, 17.5F, 20F, 6.5F);
                    break;
                case "close":
                    line(canvas, 5F, 5F, 19F, 19F);
                    line(canvas, 19F, 5F, 5F, 19F);
                    break;
                case "home":
                    path(canvas, 3F, 10.5F, 12F, 3F, 21F, 10.5F);
                    // A single open polyline draws the walls with a door notch; the roof is the
                    // separate path above.
                    path(canvas, 5.5F, 9F, 5.5F, 21F, 9.5F, 21F, 9.5F, 14.5F, 14.5F, 14.5F, 14.5F, 21F, 18.5F, 21F, 18.5F, 9F);
                    break;
                case "mail":
                    roundRect(canvas, 2.5F, 5F, 21.5F, 19F, 2F);
                    path(canvas, 3F, 6F, 12F, 13F, 21F, 6F);
                    break;
                case "phone":
                    roundRect(canvas, 6.5F, 2F, 17.5F, 22F, 2F);
                    line(canvas, 10.5F, 18.7F, 13.5F, 18.7F);
                    break;
                case "external":
                    path(canvas, 10F, 4F, 5F, 4F, 3.5F, 5.5F, 3.5F, 18.5F, 5F, 20F, 18.5F, 20F, 20F, 18.5F, 20F, 14F);
                    path(canvas, 13F, 3.5F, 20.5F, 3.5F, 20.5F, 11F);
                    line(canvas, 10F, 14F, 20F, 4F);
                    break;
                case "refresh":
                    Path refresh = new Path();
                    refresh.moveTo(5F, 8F);
                    refresh.cubicTo(8F, 2F, 16F, 2F, 20F, 7F);
                    // A second moveTo starts a disconnected arc in the same path, so the two
                    // arrows share one draw call.
                    refresh.moveTo(19F, 16F);
                    refresh.cubicTo(16F, 22F, 8F, 22F, 4F, 17F);
                    canvas.drawPath(refresh, paint);
                    path(canvas, 20F, 3F, 20F, 8F, 15F, 8F);
                    path(canvas, 4F, 21F, 4F, 16F, 9F, 16F);
                    break;
                case "link":
                    Path link = new Path();
                    link.moveTo(10F, 15F);
                    link.lineTo(8F, 17F);
                    link.cubicTo(6F, 19F, 3F, 18F, 3F, 15F);
                    link.cubicTo(3F, 13F, 4F, 12F, 6F, 10F);
                    link.lineTo(8F, 8F);
                    link.cubicTo(10F, 6F, 13F, 7F, 14F, 9F);
                    // The path restarts at the same point, so the two link halves are separate
                    // subpaths.
                    link.moveTo(14F, 9F);
                    link.lineTo(16F, 7F);
                    link.cubicTo(18F, 5F, 21F, 6F, 21F, 9F);
                    link.cubicTo(21F, 11F, 20F, 12F, 18F, 14F);
                    link.lineTo(16F, 16F);
                    link.cubicTo(14F, 18F, 11F, 17F, 10F, 15F);
                    canvas.drawPath(link, paint);
                    line(canvas, 8.5F, 15.5F, 15.5F, 8.5F);
                    break;
                case "logout":
                    path(canvas, 10F, 3F, 4F, 3F, 4F, 21F, 10F, 21F);
                    line(canvas, 9F, 12F, 20F, 12F);
                    path(canvas, 15F, 7F, 20F, 12F, 15F, 17F);
                    break;
                case "chevron":
                    path(canvas, 9F, 5F, 16F, 12F, 9F, 19F);
                    break;
                default:
                    // Fallback glyph, a circle with an exclamation mark, drawn for unknown names
                    // including the empty one.
                    canvas.drawCircle(12F, 12F, 8F, paint);
                    line(canvas, 12F, 8F, 12F, 13F);
                    line(canvas, 12F, 16F, 12F, 16.1F);
                    break;
            }
        }

        private void line(Canvas canvas, float startX, float startY, float endX, float endY) {
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        private void roundRect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
            canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
        }

        /**
         * Takes x,y pairs: the first pair moves and each later pair draws a line, leaving the
         * shape open. It needs an even count of at least two values. Example: (4,12, 9.5,17.5,
         * 20,6.5) draws the two strokes of a check.
         */
        private void path(Canvas canvas, float... points) {
            Path value = new Path();
            value.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2)
                value.lineTo(points[index], points[index + 1]);
            canvas.drawPath(value, paint);
        }
    }

    private static final class FlagDrawable extends ScalableDrawable {
        private final String country;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The clip circle is built once, with radius 11 around the centre, leaving a one-unit
         * margin.
         */
        private final Path circle = new Path();

        FlagDrawable(String countryCode) {
            // A null code becomes OTHER, which matches neither flag and draws the globe.
            country = countryCode == null ? "OTHER" : countryCode.toUpperCase(Locale.ROOT);
            paint.setStrokeWidth(1.8F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            circle.addCircle(12F, 12F, 11F, Path.Direction.CW);
        }

        @Override
        void drawShape(Canvas canvas) {
            if ("FR".equals(country) || "PL".equals(country)) {
                // Saving before clipping confines the circular clip to the stripes; the return
                // skips the globe.
                int save = canvas.save();
                canvas.clipPath(circle);
                if ("FR".equals(country)) {
                    // The 22-unit span from 1 to 23 is split into thirds of about 7.33 units, at
                    // 8.33 and 15.67; the Polish branch splits it at 12 into halves.
                    fill(canvas, Color.rgb(0, 85, 164), 1F, 1F, 8.33F, 23F);
                    fill(canvas, Color.WHITE, 8.33F, 1F, 15.67F, 23F);
                    fill(canvas, Color.rgb(239, 65, 53), 15.67F, 1F, 23F, 23F);
                } else {
                    fill(canvas, Color.WHITE, 1F, 1F, 23F, 12F);
                    fill(canvas, Color.rgb(220, 20, 60), 1F, 12F, 23F, 23F);
                }
                canvas.restoreToCount(save);
                return;
            }
            // The globe is drawn as strokes: outer circle, meridian oval, equator and two
            // half-ellipse latitude arcs.
            prepare(paint, MUTED, Paint.Style.STROKE);
            canvas.drawCircle(12F, 12F, 10F, paint);
            canvas.drawOval(new RectF(7F, 2F, 17F, 22F), paint);
            canvas.drawLine(2F, 12F, 22F, 12F, paint);
            canvas.drawArc(new RectF(3F, 5F, 21F, 13F), 0F, 180F, false, paint);
            canvas.drawArc(new RectF(3F, 11F, 21F, 19F), 180F, 180F, false, paint);
        }

        private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
            // Switches the shared paint to FILL on each call.
            prepare(paint, color, Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
