/*
 * Draws a shaded, tilted, rotating globe with an AGSL RuntimeShader on Android 13 and later.
 * create wraps a texture bitmap in the Api33 backend. setBounds and setAngle push shader uniforms
 * only when their values change, and draw fills the bounds rectangle with the shader. Any
 * exception from the backend sets a sticky failed flag, after which these calls return false.
 */
package com.soltatro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class GpuGlobeRenderer {
    private interface Backend {
        void setBounds(float centerX, float centerY, float radius, float coverageRadius);
        void setAngle(float angle);
        void draw(Canvas canvas, RectF bounds);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33 implements Backend {
        /**
         * Maps each pixel to unit-disc coordinates with y pointing up and lifts it onto a sphere
         * with z = sqrt(1 - x² - y²). It then rotates by the axial tilt and turns longitude and
         * latitude into texture coordinates: u wraps through fract, and v runs from 0 at latitude
         * +90° to 1 at -90°. Lighting is Lambertian toward (-0.35, 0.45, 1), whose length
         * sqrt(1.325) ≈ 1.1511 normalizes it, plus a faint specular term. Alpha fades from 1 to 0
         * across the rim, and the colour is premultiplied by it.
         */
        private static final String SOURCE = """
                uniform shader earth;
                uniform float2 textureSize;
                uniform float2 center;
                uniform float2 tilt;
                uniform float radius;
                uniform float coverageRadius;
                uniform float angle;
                half4 main(float2 point) {
                  float2 p=float2(point.x-center.x,center.y-point.y)/radius;
                  float distance=dot(p,p);
                  if(distance>1.0) return half4(0.0);
                  float z=sqrt(max(0.0,1.0-distance));
                  float tiltedX=tilt.x*p.x+tilt.y*p.y;
                  float tiltedY=-tilt.y*p.x+tilt.x*p.y;
                  float longitude=atan(tiltedX,z)+angle;
                  float latitude=asin(clamp(tiltedY,-1.0,1.0));
                  float2 uv=float2(fract(longitude/6.28318530718+0.5),0.5-latitude/3.14159265359);
                  half3 base=earth.eval(uv*textureSize+float2(0.5)).rgb;
                  float diffuse=max(0.0,(-0.35*p.x+0.45*p.y+z)/1.15108644332);
                  float light=(0.54+0.58*diffuse)*(0.55+0.45*z);
                  float shine=(12.0/255.0)*pow(diffuse,28.0);
                  float coverage=clamp((1.0-sqrt(distance))*coverageRadius+0.5,0.0,1.0);
                  float3 rgb=min(float3(1.0),float3(base)*light+shine);
                  return half4(rgb*coverage,coverage);
                }
                """;
        private final RuntimeShader shader = new RuntimeShader(SOURCE);
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        Api33(Bitmap monochrome) {
            // REPEAT across the width lets longitude wrap over the texture seam; CLAMP down the
            // height keeps the poles from sampling the opposite edge.
            BitmapShader texture = new BitmapShader(monochrome, Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP);
            texture.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
            shader.setInputShader("earth", texture);
            // Height minus one, together with the +0.5 in the shader, puts v = 0 and v = 1 on the
            // centres of the first and last texture rows.
            shader.setFloatUniform("textureSize", monochrome.getWidth(),
                monochrome.getHeight() - 1);
            double tilt = Math.toRadians(GlobeRenderer.AXIAL_TILT_DEGREES);
            shader.setFloatUniform("tilt", (float) Math.cos(tilt), (float) Math.sin(tilt));
            shader.setFloatUniform("angle", 0f);
            paint.setShader(shader);
        }

        @Override
        public void setBounds(float centerX, float centerY, float radius,
                float coverageRadius) {
            shader.setFloatUniform("center", centerX, centerY);
            shader.setFloatUniform("radius", radius);
            shader.setFloatUniform("coverageRadius", coverageRadius);
        }

        @Override
        public void setAngle(float angle) {
            shader.setFloatUniform("angle", angle);
        }

        @Override
        public void draw(Canvas canvas, RectF bounds) {
            canvas.drawRect(bounds, paint);
        }
    }

    private final Backend backend;
    /**
     * NaN never compares equal, so the first setBounds and setAngle always reach the backend.
     */
    private float lastAngle = Float.NaN;
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;
    private float lastRadius = Float.NaN;
    /**
     * Once any backend exception sets this flag it stays set; setBounds, setAngle and draw then
     * return false without touching the backend.
     */
    private boolean failed;

    private GpuGlobeRenderer(Backend backend) {
        this.backend = backend;
    }

    static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    static GpuGlobeRenderer create(Bitmap monochrome) {
        // Returns null rather than throwing when the platform is too old, the bitmap is missing or
        // recycled, or building the shader fails.
        if (!supported() || monochrome == null || monochrome.isRecycled()) return null;
        try {
            return new GpuGlobeRenderer(new Api33(monochrome));
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            return null;
        }
    }

    boolean setBounds(RectF bounds) {
        float diameter = bounds.width();
        if (failed || !Float.isFinite(diameter) || diameter <= 0f) return false;
        // The disc is sized as if rasterized at round(diameter) pixels, clamped to 3–320. A width
        // of 200 gives raster 200, coverageRadius 99.4 and radius 99.4. A width of 640 gives
        // raster 320, coverageRadius 159.4 and radius 640 × 159.4 / 320 = 318.8, so the alpha fade
        // spans about two on-screen units instead of one.
        int rasterDiameter = Math.max(3, Math.min(320, Math.round(diameter)));
        float coverageRadius = 0.5f * rasterDiameter - 0.6f;
        float radius = diameter * coverageRadius / rasterDiameter;
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        // Skips the uniform update when the center and radius match the last values that were
        // applied.
        if (centerX == lastX && centerY == lastY && radius == lastRadius) return true;
        try {
            backend.setBounds(centerX, centerY, radius, coverageRadius);
            // Cached only after the backend accepts the values, so a failed update is never
            // remembered as applied.
            lastX = centerX;
            lastY = centerY;
            lastRadius = radius;
            return true;
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            failed = true;
            return false;
        }
    }

    boolean setAngle(double longitude) {
        if (failed || !Double.isFinite(longitude)) return false;
        // Java's remainder keeps the sign of longitude, so negative angles stay negative; the
        // shader's fract still wraps them onto the texture.
        float wrapped = (float) (longitude % GlobeRenderer.TWO_PI);
        if (wrapped == lastAngle) return true;
        try {
            backend.setAngle(wrapped);
            lastAngle = wrapped;
            return true;
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            failed = true;
            return false;
        }
    }

    boolean draw(Canvas canvas, RectF bounds) {
        // On a canvas that is not hardware accelerated this returns false and draws nothing.
        if (failed || !canvas.isHardwareAccelerated()) return false;
        try {
            backend.draw(canvas, bounds);
            return true;
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            failed = true;
            return false;
        }
    }
}
