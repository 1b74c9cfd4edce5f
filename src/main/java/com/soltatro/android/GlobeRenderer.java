/*
 * Draws a lit, tilted sphere from an equirectangular ARGB texture at any rotation angle. The
 * constructor does all per-pixel geometry once: for each pixel inside the disc it stores a
 * fixed-point texture column, two texture rows with a row fraction, plus lighting, highlight and
 * edge opacity. render then adds the rotation as a column shift and samples the texture
 * bilinearly, wrapping across the left and right edges. Each call returns the same internal pixel
 * array, and pixels outside the disc are never written. FramePacer separately limits frames to
 * about 30 per second.
 */
package com.soltatro.android;

/** Render a bounded number of precomputed, wrap-aware ARGB lookups for a spherical image. */
final class GlobeRenderer {
    static final double AXIAL_TILT_DEGREES = 23.5;
    static final double TWO_PI = Math.PI * 2.0;
    /**
     * Tilt sine and cosine are computed once and shared by both projection helpers.
     */
    private static final double COS_TILT = Math.cos(Math.toRadians(AXIAL_TILT_DEGREES));
    private static final double SIN_TILT = Math.sin(Math.toRadians(AXIAL_TILT_DEGREES));

    private final int width;
    private final int height;
    private final int[] texture;
    private final int diameter;
    /**
     * Output frame reused and overwritten by render; pixels outside the disc stay 0, which is
     * fully transparent.
     */
    private final int[] pixels;
    /**
     * Maps each visible-pixel slot to its index in pixels; only the first visiblePixels entries
     * are used.
     */
    private final int[] indices;
    /**
     * Texture x at rotation 0 in fixed point with 8 fraction bits, e.g. 2.5 columns is stored as
     * 640.
     */
    private final int[] longitude;
    private final int[] row;
    private final int[] nextRow;
    private final int[] latitudeFraction;
    private final int[] lighting;
    private final int[] shine;
    private final int[] opacity;
    private final int visiblePixels;

    GlobeRenderer(int width, int height, int[] argbTexture, int diameter) {
        if (width < 2 || height < 2 || diameter < 3
                || argbTexture.length != width * height) {
            throw new IllegalArgumentException("Invalid sphere texture or dimensions");
        }
        this.width = width;
        this.height = height;
        this.texture = argbTexture;
        this.diameter = diameter;
        int pixelCount = diameter * diameter;
        pixels = new int[pixelCount];
        indices = new int[pixelCount];
        longitude = new int[pixelCount];
        row = new int[pixelCount];
        nextRow = new int[pixelCount];
        latitudeFraction = new int[pixelCount];
        lighting = new int[pixelCount];
        shine = new int[pixelCount];
        opacity = new int[pixelCount];
        double center = diameter / 2.0;
        // The radius is a little under half the diameter, so the disc stays inside the square.
        double radius = center - 0.6;
        // Length of the light direction (-0.35, 0.45, 1).
        double clipWidth = Math.sqrt(1.325);
        int visible = 0;
        for (int y = 0; y < diameter; y++) {
            for (int x = 0; x < diameter; x++) {
                double offsetX = (x + 0.5 - center) / radius;
                double offsetY = (center - y - 0.5) / radius;
                double planar = offsetX * offsetX + offsetY * offsetY;
                // Pixels outside the unit disc are skipped and get no slot.
                if (planar > 1.0) continue;
                double depth = Math.sqrt(Math.max(0.0, 1.0 - planar));
                int index = visible++;
                indices[index] = y * diameter + x;
                // Parallel rotations share one latitude range; only longitude wraps across u=1/0.
                double u = wrap(longitudeAt(offsetX, offsetY, 0.0) / TWO_PI + 0.5);
                double v = 0.5 - latitudeAt(offsetX, offsetY) / Math.PI;
                double wrappedX = u * width;
                // v is scaled by height-1 so the bottom row is reached without reading past it;
                // nextRow is clamped to the last row.
                double scaledY = v * (height - 1);
                longitude[index] = (int) Math.floor(wrappedX * 256.0);
                int floorY = Math.max(0, Math.min(height - 1, (int) Math.floor(scaledY)));
                row[index] = floorY * width;
                nextRow[index] = Math.min(height - 1, floorY + 1) * width;
                // Row fraction in 0..255, e.g. scaledY 10.25 gives row 10 and fraction 64.
                latitudeFraction[index] = Math.max(0, Math.min(255, (int) ((scaledY - floorY) * 256.0)));
                double towardLight = -0.35 * offsetX + 0.45 * offsetY + depth;
                double lit = Math.max(0.0, towardLight / clipWidth);
                // Lighting in 1/256 units: 0.54 ambient plus up to 0.58 diffuse, dimmed toward the
                // rim by depth. At the centre lit is about 0.87, giving about 1.04*256 = 267,
                // slightly brightening.
                lighting[index] = (int) ((0.54 + 0.58 * lit)
                    * 256.0
                    * (0.55 + 0.45 * depth));
                // The 28th power confines the highlight, at most 12 levels, to where lit is near
                // 1.
                shine[index] = (int) (Math.pow(lit, 28.0) * 12.0);
                // Alpha is 255 times min(1, pixels from the edge + 0.5), so a pixel right at the
                // rim gets about 127.
                opacity[index] = (int) (Math.min(1.0, (1.0 - Math.sqrt(planar)) * radius + 0.5) * 255.0);
            }
        }
        visiblePixels = visible;
    }

    int diameter() { return diameter; }

    int[] render(double angle) {
        if (!Double.isFinite(angle)) throw new IllegalArgumentException("Non-finite rotation");
        int lonWidth = width * 256;
        // Turns the rotation into a fixed-point column shift below lonWidth, so one subtraction
        // brings lon back into range.
        int shift = (int) Math.floor(wrap(angle / TWO_PI) * lonWidth);
        for (int i = 0; i < visiblePixels; i++) {
            int lon = longitude[i] + shift;
            if (lon >= lonWidth) lon -= lonWidth;
            int x = lon >>> 8;
            int nextX = x + 1;
            // The right neighbour wraps to column 0 at the texture's seam.
            if (nextX == width) nextX = 0;
            int lonFraction = lon & 255;
            int topFraction = latitudeFraction[i];
            int texel = texture[row[i] + x];
            int sideTexel = texture[row[i] + nextX];
            int lowerTexel = texture[nextRow[i] + x];
            int lowerSideTexel = texture[nextRow[i] + nextX];
            int red = lit(sample(
                texel >>> 16 & 255,
                sideTexel >>> 16 & 255,
                lowerTexel >>> 16 & 255,
                lowerSideTexel >>> 16 & 255,
                lonFraction,
                topFraction
            ), lighting[i], shine[i]);
            int green = lit(sample(
                texel >>> 8 & 255,
                sideTexel >>> 8 & 255,
                lowerTexel >>> 8 & 255,
                lowerSideTexel >>> 8 & 255,
                lonFraction,
                topFraction
            ), lighting[i], shine[i]);
            int blue = lit(sample(
                texel & 255,
                sideTexel & 255,
                lowerTexel & 255,
                lowerSideTexel & 255,
                lonFraction,
                topFraction
            ), lighting[i], shine[i]);
            // Channels are repacked as ARGB with the precomputed edge opacity.
            pixels[indices[i]] = blue | (green << 8) | (red << 16) | (opacity[i] << 24);
        }
        return pixels;
    }

    private static int lit(int channel, int lighting, int shine) {
        // Scales the channel by lighting/256, then adds the highlight, capped at 255.
        return Math.min(255, ((channel * lighting) >>> 8) + shine);
    }

    private static double wrap(double value) {
        return value - Math.floor(value);
    }

    private static double tiltedY(double x, double y) {
        return -SIN_TILT * x + COS_TILT * y;
    }

    /**
     * Inverse of the renderer's orthographic projection and fixed axial tilt.
     */
    static double latitudeAt(double x, double y) {
        // Only points on the unit disc are accepted; the asin input is clamped against rounding.
        requireOnSphere(x, y);
        return Math.asin(Math.max(-1.0, Math.min(1.0, tiltedY(x, y))));
    }

    /**
     * Longitude at rotation 0 is measured from the viewer's direction after the tilt; angle is
     * simply added.
     */
    static double longitudeAt(double x, double y, double angle) {
        requireOnSphere(x, y);
        double depth = Math.sqrt(Math.max(0.0, 1.0 - x * x - y * y));
        double axialDepth = COS_TILT * x + SIN_TILT * y;
        return Math.atan2(axialDepth, depth) + angle;
    }

    private static void requireOnSphere(double x, double y) {
        // Allows 1e-10 beyond the unit circle to absorb rounding.
        if (!Double.isFinite(x) || !Double.isFinite(y) || x * x + y * y > 1.0000000001) {
            throw new IllegalArgumentException("Point outside sphere");
        }
    }

    /**
     * Bilinear blend in 1/256 steps, first across by fraction, then down by latFrac; e.g. 0 and
     * 255 at fraction 128 give 127.
     */
    private static int sample(int topLeft, int topRight, int bottomLeft, int bottomRight, int fraction, int latFrac) {
        int inverse = 256 - fraction;
        int top = (topLeft * inverse + topRight * fraction) >>> 8;
        int bottom = (bottomLeft * inverse + bottomRight * fraction) >>> 8;
        return (top * (256 - latFrac) + bottom * latFrac) >>> 8;
    }

    static final class FramePacer {
        /**
         * Integer division gives 33,333,333 ns, about 33.3 ms per frame.
         */
        static final long PERIOD_NANOS = 1_000_000_000L / 30;
        private static final long ROUNDING_TOLERANCE_NANOS = 1_000_000;
        private long next = Long.MIN_VALUE;
        private long last = Long.MIN_VALUE;

        boolean isDue(long nanos) {
            // The first call, or a clock that went backwards, restarts the schedule and draws at
            // once.
            if (next == Long.MIN_VALUE || nanos < last) {
                next = nanos + PERIOD_NANOS;
                last = nanos;
                return true;
            }
            last = nanos;
            // A frame up to 1 ms early still counts as due.
            if (nanos + ROUNDING_TOLERANCE_NANOS < next) return false;
            long elapsed = nanos - next;
            // Skips missed slots so next lands after nanos; e.g. being 2.5 periods late advances
            // next by 3 periods.
            long steps = Math.max(1, elapsed / PERIOD_NANOS + 1);
            next += steps * PERIOD_NANOS;
            return true;
        }

        /**
         * Makes the next isDue call return true and restart timing.
         */
        void reset() {
            next = Long.MIN_VALUE;
            last = Long.MIN_VALUE;
        }
    }
}
