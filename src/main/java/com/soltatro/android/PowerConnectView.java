/*
 * Draws a square connection control made of an ambient glow, an Earth globe, a tinted hologram
 * overlay and a central power button with a fitted label, all laid out from the padded size in
 * onSizeChanged. setMode and setPreparing update the label, content description and enabled state,
 * then call updateAnimation, which weighs visibility, window focus and system animator settings to
 * start or stop a single Choreographer frame chain. The globe comes from a GPU renderer when the
 * view is hardware accelerated and the renderer loads, otherwise from a CPU rasterizer. Both are
 * prepared on one background worker and handed back to the main thread through session objects
 * whose valid and permitted flags let stale or hidden work be dropped. A VisualState carries the
 * last CPU bitmap and the GlobeMotion phase across view instances, and render requests run only
 * while this view owns that motion.
 */
package com.soltatro.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PowerConnectView extends View {
	/**
	 * Connection modes accepted by setMode; any other int throws IllegalArgumentException.
	 */
	public static final int OFF = 0, CONNECTING = 1, ON = 2;
	/**
	 * Fractions of the orb side that place the Earth disk: for a 400px orb the disk centre lies
	 * 212px below the orb top and its radius is about 138.8px.
	 */
	private static final float EARTH_X = 0.50f, EARTH_Y = 0.530f, EARTH_RADIUS = 0.347f;
	/**
	 * One time origin for every instance, so the breathing and wave phases computed in onDraw stay
	 * continuous when a view is recreated.
	 */
	private static final long ANIMATION_EPOCH = SystemClock.elapsedRealtime();
	// Single daemon worker for resource decoding and CPU globe rasterization,
	// so neither runs on the UI thread.
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Tasks run one at a time in submission order, so CPU frames and GPU loads never overlap; the
	 * factory lowers priority inside the new thread itself, so the setting applies to the worker.
	 */
	private static final ExecutorService RENDERER =
		Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(() -> {
				android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_BACKGROUND);
				runnable.run();
			}, "KaaGlobe");
			thread.setDaemon(true);
			return thread;
		});

	// Decoded once and shared by all instances.
	private static Texture sharedEarth;
	private static Bitmap sharedHologram;

	/**
	 * Shared by every fill, stroke and bitmap draw, so each drawing step sets the shader, filter,
	 * alpha and style it relies on and resets what later steps expect.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint.FontMetrics labelMetrics = new Paint.FontMetrics();
	private final RectF orbBounds = new RectF(), earthBounds = new RectF();
	private final RectF controlBounds = new RectF(), glyphBounds = new RectF();
	private final Rect visibleBounds = new Rect();
	private final float density, labelSize;
	private final Bitmap hologram;
	private final Matrix artMatrix = new Matrix(), waveMatrix = new Matrix();
	private final Choreographer choreographer = Choreographer.getInstance();
	/**
	 * Decides which Choreographer ticks produce work; stopAnimation resets it.
	 */
	private final GlobeRenderer.FramePacer pacer = new GlobeRenderer.FramePacer();
	/**
	 * Background tasks capture only this weak reference, so queued work does not keep a discarded
	 * view alive and its posted result is dropped once the view is gone.
	 */
	private final WeakReference<PowerConnectView> weakSelf =
		new WeakReference<>(this);

	// One Choreographer chain drives all animation so an invisible dashboard can
	// never accumulate several independently requested frames.
	private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
		@Override
		public void doFrame(long frameTimeNanos) {
			// Cleared first so scheduleFrame below can post the next tick from inside this
			// callback.
			frameScheduled = false;
			// When animation is no longer allowed the chain is not renewed; updateAnimation stops
			// it and still refreshes render permissions and globe state.
			if (!canAnimate()) {
				updateAnimation();
				return;
			}
			// A tick the pacer rejects does no work but keeps the chain alive.
			if (!pacer.isDue(frameTimeNanos)) {
				scheduleFrame();
				return;
			}
			// While connected the globe rotates: the GPU renderer takes a new
			// angle, the CPU fallback requests a new frame. Other modes only redraw.
			if (mode == ON) {
				if (gpuGlobe != null) {
					// Redraws only if the renderer accepted the new angle; a rejected angle has
					// already switched to the CPU path.
					if (updateGpuAngle()) invalidate();
				} else {
					// An animated-frame request; the CPU path ignores it while the previous frame
					// is still in flight.
					requestEarthFrame(false);
				}
			}
			else invalidate();
			scheduleFrame();
		}
	};

	private int mode = OFF;
	/**
	 * initialized stays false until the constructor finishes, so updateAnimation and orbVisible do
	 * nothing for callbacks that arrive earlier; viewportVisible starts true until a host says
	 * otherwise.
	 */
	private boolean preparing, attached, frameScheduled, viewportVisible = true, initialized;
	private Bitmap globeBitmap;
	private RenderSession renderSession;
	private GpuLoadSession gpuLoad;
	private GpuGlobeRenderer gpuGlobe;
	/**
	 * lastFrameStatic and lastGpuStatic record whether the shown globe was a still frame, so
	 * updateAnimation can re-render when mode or animator settings flip that.
	 */
	private boolean gpuUnavailable, lastFrameStatic, lastGpuStatic;
	private float orbSide;
	private Shader ambientGlow, earthAtmosphere, controlShade, waveArt;
	private StaticLayout actionLayout;
	private SweepGradient wave;
	/**
	 * Key of the text, size, width and locale behind actionLayout; drawControl rebuilds the layout
	 * whenever its freshly built key differs.
	 */
	private String actionLayoutKey = "";
	/**
	 * Per-channel scales for the hologram: OFF drops red, green and blue to 53%, 70% and 64% and
	 * alpha to 90%, while CONNECTING dims less and keeps full alpha.
	 */
	private final ColorMatrixColorFilter offTint = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
		0.53f, 0, 0, 0, 0,
		0, 0.70f, 0, 0, 0,
		0, 0, 0.64f, 0, 0,
		0, 0, 0, 0.90f, 0
	}));
	private final ColorMatrixColorFilter connectingTint = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
		0.78f, 0, 0, 0, 0,
		0, 0.84f, 0, 0, 0,
		0, 0, 0.82f, 0, 0,
		0, 0, 0, 1f, 0
	}));

	/**
	 * Presentation state kept outside the view, so a recreated view can resume
	 * with the last rendered globe and the same motion phase.
	 */
	static final class VisualState {
		final GlobeMotion motion = new GlobeMotion();
		/**
		 * Updated each time a CPU frame is published and read back by the next view's constructor.
		 */
		Bitmap lastBitmap;
		boolean lastStatic;
	}

	private final VisualState visualState;
	private final GlobeMotion motion;

	public PowerConnectView(Context context) {
		this(context, new VisualState());
	}

	/**
	 * Claims the shared motion for this view, since orbVisible and the GPU load callback require
	 * motion.ownedBy(this), then restores the last bitmap and its static flag.
	 */
	PowerConnectView(Context context, VisualState visualState) {
		super(context);
		this.visualState = visualState;
		this.motion = visualState.motion;
		motion.claim(this);
		globeBitmap = visualState.lastBitmap;
		lastFrameStatic = visualState.lastStatic;
		// Checked once; any later GPU failure sets this flag for the rest of this view's life.
		gpuUnavailable = !GpuGlobeRenderer.supported();
		density = getResources().getDisplayMetrics().density;
		labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f,
			getResources().getDisplayMetrics());
		labelPaint.setTextSize(labelSize);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		labelPaint.getFontMetrics(labelMetrics);
		hologram = hologram(context);
		setClickable(true);
		setFocusable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		// Set before updateAction so updateAnimation and orbVisible start working from here on.
		initialized = true;
		updateAction();
	}

	/**
	 * Lazy decode on the calling thread, synchronized on the class; a null decode is retried on
	 * the next construction, and every drawing step checks hologram for null.
	 */
	private static synchronized Bitmap hologram(Context context) {
		if (sharedHologram == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			// Bit-for-bit art asset.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			sharedHologram = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.kaa_hologram, options);
		}
		return sharedHologram;
	}

	/**
	 * Reached from the worker thread; the class lock makes concurrent callers share one decode. A
	 * failed decode leaves sharedEarth null, the caller gets null and a later call tries again.
	 */
	private static synchronized Texture earth(Context context) {
		if (sharedEarth == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			// Decode unscaled at full ARGB precision.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.kaa_earth_texture, options);
			if (bitmap != null) {
				// A failing prepareToDraw is ignored and the texture is still kept.
				try { bitmap.prepareToDraw(); }
				catch (RuntimeException ignored) {}
				sharedEarth = new Texture(bitmap);
			}
		}
		return sharedEarth;
	}

	/**
	 * Setting the current mode again skips updateAction and invalidation but still refreshes
	 * animation, so callers can use it to re-sync.
	 */
	public void setMode(int mode) {
		if (mode != OFF && mode != CONNECTING && mode != ON)
			throw new IllegalArgumentException("Unknown connection mode");
		if (this.mode == mode) {
			updateAnimation();
			return;
		}
		this.mode = mode;
		updateAction();
		updateAnimation();
		invalidate();
	}

	public void setPreparing(boolean preparing) {
		if (this.preparing == preparing) return;
		this.preparing = preparing;
		updateAction();
		invalidate();
	}

	public void setViewportVisible(boolean visible) {
		viewportVisible = visible;
		updateAnimation();
	}

	/**
	 * preparing only matters while CONNECTING, where it turns the cancel action into a connecting
	 * status.
	 */
	private String label() {
		if (mode == ON) return I18n.text(R.string.kaa_action_disconnect);
		if (mode == CONNECTING) return preparing
			? I18n.text(R.string.kaa_vpn_connecting)
			: I18n.text(R.string.kaa_action_cancel_connection);
		return I18n.text(R.string.kaa_action_connect);
	}

	private void updateAction() {
		// Disabled only while CONNECTING and preparing; the cancel action shown otherwise stays
		// clickable.
		setEnabled(mode != CONNECTING || !preparing);
		String description = mode == ON ? I18n.text(R.string.kaa_message_d53ed34281)
			: mode == CONNECTING ? preparing
				? I18n.text(R.string.kaa_vpn_connecting)
				: I18n.text(R.string.kaa_message_a5fab6a79d)
			: I18n.text(R.string.kaa_message_25d7671517);
		// A null current description compares as empty, and an unchanged description is not set
		// again.
		CharSequence current = getContentDescription();
		if (!description.contentEquals(current == null ? "" : current))
			setContentDescription(description);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Desired side is 320dp plus padding; at density 2 with 16px side padding an unconstrained
		// width is 672px, leaving 640px usable, so 640px plus vertical padding is requested as
		// height.
		int size = Math.round(320f * density);
		int widthSize = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		// Square view: the height follows the usable width.
		int usableWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
		setMeasuredDimension(widthSize,
			resolveSize(usableWidth + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The orb is the largest square that fits the padded area, centred horizontally and pinned
		// to the top padding.
		float availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		orbSide = Math.min(availableWidth, Math.max(0, height - getPaddingTop() - getPaddingBottom()));
		float left = getPaddingLeft() + (availableWidth - orbSide) * 0.5f;
		float top = getPaddingTop();
		orbBounds.set(left, top, left + orbSide, top + orbSide);
		float centerX = left + orbSide * 0.5f;
		float centerY = top + orbSide * EARTH_Y;
		float radius = orbSide * EARTH_RADIUS;
		earthBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// Bounds are set even for zero size so onDraw and orbVisible see an empty orb;
		// RadialGradient rejects a non-positive radius, so shaders are built only past this point.
		if (orbSide <= 0) return;

		// For a 400px orb the button radius is 42px, centred on the Earth.
		float buttonRadius = orbSide * 0.105f;
		controlBounds.set(centerX - buttonRadius, centerY - buttonRadius,
			centerX + buttonRadius, centerY + buttonRadius);
		// Shadow disk behind the button, shifted slightly down, fading from the background colour
		// to transparent.
		controlShade = new RadialGradient(centerX,
			centerY + orbSide * 0.025f, orbSide * 0.23f,
			new int[] { alpha(KaaUi.BG, 218), alpha(KaaUi.BG, 170), 0 },
			new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
		ambientGlow = new RadialGradient(orbBounds.centerX(), orbBounds.centerY(), orbSide * 0.50f,
			new int[] { 0, alpha(KaaUi.ACCENT, 19), alpha(KaaUi.GLOW, 31), 0 },
			new float[] { 0f, 0.60f, 0.85f, 1f }, Shader.TileMode.CLAMP);
		earthAtmosphere = new RadialGradient(centerX, centerY, radius * 1.045f,
			new int[] { 0, alpha(KaaUi.GLOW, 26), alpha(KaaUi.GLOW, 82), 0 },
			new float[] { 0f, 0.91f, 0.96f, 1f }, Shader.TileMode.CLAMP);
		if (hologram != null) {
			BitmapShader art = new BitmapShader(hologram, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			artMatrix.reset();
			// Stretches the hologram over the orb square whatever its pixel size, matching
			// drawBitmap into orbBounds in onDraw.
			artMatrix.setScale(orbSide / hologram.getWidth(), orbSide / hologram.getHeight());
			artMatrix.postTranslate(left, top);
			art.setLocalMatrix(artMatrix);
			// Only the slice from 5% to 28% of the turn is opaque, peaking at 16%; DST_IN keeps
			// the hologram only under that slice, and onDraw rotates it while CONNECTING.
			wave = new SweepGradient(centerX, centerY, new int[] {
				0, 0, alpha(Color.WHITE, 190), 0, 0
			}, new float[] { 0f, 0.05f, 0.16f, 0.28f, 1f });
			waveArt = new ComposeShader(art, wave, PorterDuff.Mode.DST_IN);
		}

		// Size of the CPU-rendered Earth disk, capped at 320px.
		int textureSize = Math.max(3, Math.min(320, Math.round(radius * 2f)));
		// A session at another size is invalidated and its bitmap dropped; requestCpuEarthFrame
		// rebuilds one from the same formula.
		if (renderSession != null && renderSession.size != textureSize) discardSession();
		// A renderer that rejects the new bounds falls back to the CPU path.
		if (gpuGlobe != null && !gpuGlobe.setBounds(earthBounds)) disableGpu("bounds");
		updateAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (orbSide <= 0) return;
		// With system animators disabled time is pinned at 0, freezing the breath and wave phases.
		long animationTime = ValueAnimator.areAnimatorsEnabled()
			? Math.max(0, SystemClock.elapsedRealtime() - ANIMATION_EPOCH) : 0;
		// Raised-cosine breath over 4.2s: 0 at the start, 1 at 2.1s, back to 0 at 4.2s.
		float breath = (float) (0.5 - Math.cos(animationTime % 4_200L
			* Math.PI * 2.0 / 4_200.0) * 0.5);

		paint.setStyle(Paint.Style.FILL);
		paint.setColorFilter(null);
		paint.setShader(ambientGlow);
		// Glow alpha breathes from 210 to 245 while ON and is fixed at 150 for CONNECTING and 55
		// for OFF.
		paint.setAlpha(mode == ON ? Math.round(210f + breath * 35f)
			: mode == CONNECTING ? 150 : 55);
		canvas.drawCircle(orbBounds.centerX(), orbBounds.centerY(), orbSide * 0.5f, paint);
		paint.setShader(null);
		paint.setAlpha(255);

		drawEarth(canvas);

		if (hologram != null) {
			paint.setShader(null);
			paint.setColorFilter(mode == OFF ? offTint : mode == CONNECTING ? connectingTint : null);
			// Breathes between 237 and 255 while ON; tinted modes stay opaque.
			paint.setAlpha(mode == ON ? Math.round(237f + breath * 18f) : 255);
			canvas.drawBitmap(hologram, null, orbBounds, paint);
			paint.setColorFilter(null);
			paint.setAlpha(255);

			if (mode == CONNECTING && waveArt != null) {
				// One wave turn every 2.4s around the Earth centre; 600ms into a cycle gives 90
				// degrees.
				waveMatrix.setRotate(animationTime % 2_400L * 360f / 2_400f,
					earthBounds.centerX(), earthBounds.centerY());
				wave.setLocalMatrix(waveMatrix);
				paint.setShader(waveArt);
				canvas.drawRect(orbBounds, paint);
				paint.setShader(null);
			}
		}

		if (isPressed() && isEnabled()) {
			paint.setColor(alpha(KaaUi.GLOW, 18));
			canvas.drawCircle(earthBounds.centerX(), earthBounds.centerY(),
				earthBounds.width() * 0.5f, paint);
		}
		if (isFocused() && isEnabled()) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f * density);
			paint.setColor(KaaUi.GLOW);
			// Focus ring sits just inside the orb edge, one dp in from 48.5% of the side.
			canvas.drawCircle(orbBounds.centerX(), orbBounds.centerY(),
				Math.max(0, orbSide * 0.485f - density), paint);
			paint.setStyle(Paint.Style.FILL);
		}
		// Drawn last so the button and label sit above the globe, hologram and overlays.
		drawControl(canvas);
	}

	private void drawControl(Canvas canvas) {
		float centerX = earthBounds.centerX();
		float centerY = earthBounds.centerY();
		paint.setShader(controlShade);
		paint.setColorFilter(null);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY + orbSide * 0.025f, orbSide * 0.23f, paint);
		paint.setShader(null);

		int accent = mode == ON ? KaaUi.GLOW
			: mode == CONNECTING ? KaaUi.ACCENT : 0xff4da78d;
		paint.setColor(alpha(KaaUi.SURFACE, 225));
		canvas.drawOval(controlBounds, paint);
		paint.setStyle(Paint.Style.STROKE);
		// At least 1dp wide, otherwise 0.25% of the orb side.
		paint.setStrokeWidth(Math.max(density, orbSide * 0.0025f));
		paint.setColor(alpha(accent, mode == ON ? 180 : 110));
		canvas.drawOval(controlBounds, paint);

		float glyphRadius = orbSide * 0.052f;
		glyphBounds.set(centerX - glyphRadius, centerY - glyphRadius,
			centerX + glyphRadius, centerY + glyphRadius);
		paint.setStrokeWidth(Math.max(3f * density, orbSide * 0.012f));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(accent);
		// Arcs run clockwise from the right, so starting at -45 degrees and sweeping 270 leaves a
		// 90-degree gap centred at the top for the vertical bar.
		canvas.drawArc(glyphBounds, -45f, 270f, false, paint);
		canvas.drawLine(centerX, centerY - glyphRadius * 1.2f,
			centerX, centerY - glyphRadius * 0.08f, paint);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStyle(Paint.Style.FILL);

		// Shrink the label to fit and lay it out in the locale's text direction;
		// the layout is rebuilt only when text, size, width or locale change.
		labelPaint.setColor(KaaUi.TEXT);
		labelPaint.setTextSize(labelSize);
		String action = label();
		// The label may use 77% of the Earth diameter; a 150px natural width against a 120px limit
		// is drawn at 80% of the base size.
		float maxTextWidth = Math.max(1f, earthBounds.width() * 0.77f);
		float naturalWidth = labelPaint.measureText(action);
		if (naturalWidth > maxTextWidth)
			labelPaint.setTextSize(labelSize * maxTextWidth / naturalWidth);
		labelPaint.getFontMetrics(labelMetrics);
		String key = action + "|" + labelPaint.getTextSize() + "|" + maxTextWidth
			+ "|" + I18n.locale().toLanguageTag();
		if (!key.equals(actionLayoutKey)) {
			// Paint alignment is set to LEFT because centring is done by the layout's ALIGN_CENTER
			// inside the maxTextWidth box.
			TextPaint layoutPaint = new TextPaint(labelPaint);
			layoutPaint.setTextAlign(Paint.Align.LEFT);
			boolean rtl = LocaleIds.rtl(I18n.locale().toLanguageTag());
			actionLayout = StaticLayout.Builder.obtain(action, 0,
					action.length(), layoutPaint, Math.max(1, (int) maxTextWidth))
				.setAlignment(Layout.Alignment.ALIGN_CENTER)
				.setTextDirection(rtl ? TextDirectionHeuristics.RTL
					: TextDirectionHeuristics.FIRSTSTRONG_LTR)
				.setIncludePad(false).setMaxLines(1).build();
			actionLayoutKey = key;
		}
		canvas.save();
		// Shifting left by half the box width centres the text on the Earth; its middle sits 15.5%
		// of the orb side below centre, beneath the 10.5% button.
		canvas.translate(centerX - maxTextWidth * 0.5f,
			centerY + orbSide * 0.155f - actionLayout.getHeight() * 0.5f);
		actionLayout.draw(canvas);
		canvas.restore();
	}

	private void drawEarth(Canvas canvas) {
		// Nothing, including the atmosphere, is drawn until a globe source exists.
		if (gpuGlobe == null && globeBitmap == null) return;
		paint.setShader(earthAtmosphere);
		paint.setAlpha(255);
		paint.setColorFilter(null);
		// The ring radius is 104.5% of the Earth radius, the same as the atmosphere gradient's
		// radius.
		canvas.drawCircle(earthBounds.centerX(), earthBounds.centerY(),
			earthBounds.width() * 0.5225f, paint);
		paint.setShader(null);
		if (gpuGlobe != null) {
			// If the GPU draw fails, switch to the CPU renderer and draw the
			// retained bitmap, if any, for this frame.
			if (gpuGlobe.draw(canvas, earthBounds)) return;
			// The reason records whether the failure came from a software canvas.
			disableGpu(canvas.isHardwareAccelerated() ? "draw" : "software_canvas");
		}
		if (globeBitmap != null)
			canvas.drawBitmap(globeBitmap, null, earthBounds, paint);
	}

	private void requestEarthFrame(boolean staticFrame) {
		// The GPU renderer needs a hardware-accelerated view; otherwise the
		// globe is rasterized on the CPU.
		if (!gpuUnavailable && isHardwareAccelerated()) {
			requestGpuRenderer();
			return;
		}
		requestCpuEarthFrame(staticFrame);
	}

	private void requestGpuRenderer() {
		// At most one renderer and one pending load; nothing starts while hidden or once the GPU
		// has been ruled out.
		if (!orbVisible() || gpuUnavailable || gpuGlobe != null) return;
		if (gpuLoad != null) {
			// A load is already pending or finished; publish it once it is ready.
			if (gpuLoad.completed && gpuLoad.prepared != null) publishGpu(gpuLoad);
			return;
		}
		GpuLoadSession session = new GpuLoadSession(getContext());
		// Set before the task is queued; the volatile flag is what the worker reads to decide
		// whether to proceed.
		session.permitted = true;
		gpuLoad = session;
		WeakReference<PowerConnectView> owner = weakSelf;
		RENDERER.execute(() -> {
			GpuGlobeRenderer prepared = null;
			// valid and permitted are checked before and after the decode, so a view hidden or
			// detached meanwhile gets ok false and no renderer is created.
			boolean ok = session.valid && session.permitted;
			try {
				if (ok) {
					Texture texture = earth(session.context);
					ok = session.valid && session.permitted;
					if (ok && texture != null)
						prepared = GpuGlobeRenderer.create(texture.bitmap);
				}
			} catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
			boolean succeeded = ok;
			GpuGlobeRenderer completed = prepared;
			MAIN.post(() -> {
				PowerConnectView view = owner.get();
				// Results for a replaced or invalidated session, or for a view that no longer owns
				// the motion, are dropped.
				if (view == null || session != view.gpuLoad
					|| !session.valid || !view.motion.ownedBy(view)) return;
				if (!succeeded) {
					// Keep gpuUnavailable false when the worker was disabled
					// by lifecycle rather than by a genuine load failure.
					view.gpuLoad = null;
					view.updateAnimation();
					return;
				}
				// Kept on the session so a view hidden at this moment can publish later through
				// requestGpuRenderer.
				session.completed = true;
				session.prepared = completed;
				if (completed == null) {
					view.disableGpu("init");
					return;
				}
				if (view.orbVisible()) view.publishGpu(session);
			});
		});
	}

	/**
	 * Installs the renderer only if it accepts the current bounds and motion angle; any rejection
	 * moves to the CPU path.
	 */
	private void publishGpu(GpuLoadSession session) {
		if (session != gpuLoad || !session.valid || !orbVisible()
			|| session.prepared == null) return;
		GpuGlobeRenderer prepared = session.prepared;
		if (!prepared.setBounds(earthBounds)
			|| !prepared.setAngle(motion.angleAt(SystemClock.elapsedRealtime()))) {
			disableGpu("uniform");
			return;
		}
		gpuGlobe = prepared;
		// Recorded so updateAnimation can push a fresh angle when the static state flips.
		lastGpuStatic = mode != ON || !ValueAnimator.areAnimatorsEnabled();
		// The CPU renderer is no longer needed once the GPU one draws.
		if (renderSession != null) {
			renderSession.valid = false;
			renderSession.permitted = false;
			renderSession = null;
		}
		Log.i("KaaGlobe", "gpu_ready_api33");
		invalidate();
		updateAnimation();
	}

	/**
	 * Returns true only when the renderer now holds the current angle.
	 */
	private boolean updateGpuAngle() {
		if (gpuGlobe == null) return false;
		if (!gpuGlobe.setAngle(motion.angleAt(SystemClock.elapsedRealtime()))) {
			disableGpu("angle");
			return false;
		}
		lastGpuStatic = mode != ON || !ValueAnimator.areAnimatorsEnabled();
		return true;
	}

	/**
	 * Logs only the first fallback and sets gpuUnavailable for good, so later requests go straight
	 * to the CPU renderer; the replacement frame is static whenever the globe should not rotate.
	 */
	private void disableGpu(String reason) {
		if (!gpuUnavailable) Log.w("KaaGlobe", "cpu_fallback_" + reason);
		gpuUnavailable = true;
		gpuGlobe = null;
		if (gpuLoad != null) {
			gpuLoad.valid = false;
			gpuLoad = null;
		}
		if (orbVisible()) requestCpuEarthFrame(
			mode != ON || !ValueAnimator.areAnimatorsEnabled());
	}

	private void requestCpuEarthFrame(boolean staticFrame) {
		if (!orbVisible() || earthBounds.width() <= 0) return;
		// Uses the same size formula as onSizeChanged, so a resize can detect a stale session.
		if (renderSession == null) renderSession = new RenderSession(getContext(),
			Math.max(3, Math.min(320, Math.round(earthBounds.width()))));
		RenderSession session = renderSession;
		session.permitted = true;
		// At most one frame in flight per session, and a failed session produces no frames until
		// it is discarded.
		if (session.busy || session.failed) return;

		session.busy = true;
		// The angle is taken on the main thread at request time, not when the worker runs.
		double commandedAngle = motion.angleAt(SystemClock.elapsedRealtime());
		WeakReference<PowerConnectView> owner = weakSelf;
		RENDERER.execute(() -> {
			int[] pixels = null;
			try {
				if (session.valid && session.permitted) {
					// The GlobeRenderer is built lazily on the worker from the shared texture's
					// pixel array at the session's size.
					if (session.globe == null) {
						Texture texture = earth(session.context);
						if (texture == null) session.failed = true;
						else session.globe = new GlobeRenderer(texture.width,
							texture.height, texture.pixels(), session.size);
					}
					if (session.valid && session.permitted && session.globe != null) {
						int[] rendered = session.globe.render(commandedAngle);
						// Until first published, the frame is copied on the worker into a
						// session-owned bitmap the main thread can show as is; later frames are
						// copied on the main thread.
						if (!session.bitmapPublished) {
							if (session.firstBitmap == null)
								session.firstBitmap = Bitmap.createBitmap(session.size,
									session.size, Bitmap.Config.ARGB_8888);
							session.firstBitmap.setPixels(rendered, 0, session.size, 0, 0,
								session.size, session.size);
						}
						pixels = rendered;
					}
				}
			} catch (RuntimeException | OutOfMemoryError ignored) {
				session.failed = true;
			}
			int[] completed = pixels;
			MAIN.post(() -> {
				PowerConnectView view = owner.get();
				// A frame is shown only if it still matches the current static or animated state;
				// otherwise it is dropped.
				if (view != null && session == view.renderSession && session.valid
					&& completed != null && view.orbVisible()
					&& staticFrame == (view.mode != ON
						|| !ValueAnimator.areAnimatorsEnabled())) {
					// The first frame publishes the session bitmap; later frames
					// update that bitmap in place.
					if (!session.bitmapPublished) {
						view.globeBitmap = session.firstBitmap;
						session.bitmapPublished = true;
					} else {
						view.globeBitmap.setPixels(completed, 0, session.size, 0, 0,
							session.size, session.size);
					}
					view.lastFrameStatic = staticFrame;
					view.visualState.lastBitmap = view.globeBitmap;
					view.visualState.lastStatic = staticFrame;
					view.invalidate();
				}
				// Cleared whatever the outcome, so the next request can run.
				session.busy = false;
				// updateAnimation then decides whether another frame is needed, for instance after
				// a dropped result.
				if (view != null && session == view.renderSession) view.updateAnimation();
			});
		});
	}

	/**
	 * The flags make an in-flight task skip its work and its posted result be ignored; visualState
	 * keeps its last bitmap even though globeBitmap is cleared.
	 */
	private void discardSession() {
		if (renderSession != null) {
			renderSession.valid = false;
			renderSession.permitted = false;
			renderSession = null;
		}
		globeBitmap = null;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Exposed to accessibility services as a button.
		return Button.class.getName();
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(Button.class.getName());
		// Reported clickable only while enabled, so no click action is offered while preparing.
		info.setClickable(isClickable() && isEnabled());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		// Stop the shared motion before releasing all render work.
		motion.setRunningFor(this, false, SystemClock.elapsedRealtime());
		stopAnimation();
		// Invalidating both sessions makes pending results ignored; after reattach updateAnimation
		// starts fresh loads because the bitmap and sessions are gone.
		discardSession();
		if (gpuLoad != null) {
			gpuLoad.valid = false;
			gpuLoad.permitted = false;
			gpuLoad = null;
		}
		gpuGlobe = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateAnimation();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateAnimation();
	}

	/**
	 * True only when the view is constructed, owns the shared motion, is attached, sized, marked
	 * visible by its host, shown in a focused visible window, and its visible rectangle overlaps
	 * the orb square.
	 */
	private boolean orbVisible() {
		return initialized && motion.ownedBy(this) && attached && viewportVisible && orbSide > 0
			&& getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE
			&& hasWindowFocus() && isShown() && getLocalVisibleRect(visibleBounds)
			&& visibleBounds.right > orbBounds.left && visibleBounds.left < orbBounds.right
			&& visibleBounds.bottom > orbBounds.top && visibleBounds.top < orbBounds.bottom;
	}

	/**
	 * OFF never animates; other modes also need a visible orb and system animators enabled.
	 */
	private boolean canAnimate() {
		return mode != OFF && orbVisible() && ValueAnimator.areAnimatorsEnabled();
	}

	/**
	 * frameScheduled keeps at most one frame callback posted.
	 */
	private void scheduleFrame() {
		if (frameScheduled) return;
		frameScheduled = true;
		choreographer.postFrameCallback(frame);
	}

	/**
	 * Central re-evaluation called from setters, lifecycle callbacks and finished work: it syncs
	 * motion and session permissions with visibility, starts the needed globe source, then starts
	 * or stops the frame chain.
	 */
	private void updateAnimation() {
		if (!initialized) return;
		boolean visible = orbVisible();
		boolean globeStatic = mode != ON || !ValueAnimator.areAnimatorsEnabled();
		// The shared motion runs only while ON and animating, so its angle holds still otherwise.
		motion.setRunningFor(this, mode == ON && canAnimate(), SystemClock.elapsedRealtime());
		// Hiding revokes permission so queued work skips rendering; becoming visible grants it
		// again.
		if (renderSession != null) renderSession.permitted = visible;
		if (gpuLoad != null) gpuLoad.permitted = visible;
		if (visible) {
			// Render again when nothing is shown yet or when the globe switched
			// between static and animated.
			if (gpuGlobe != null) {
				if (lastGpuStatic != globeStatic && updateGpuAngle()) invalidate();
			} else if (!gpuUnavailable && isHardwareAccelerated()) {
				requestGpuRenderer();
			} else if (renderSession == null || globeBitmap == null
				|| lastFrameStatic != globeStatic) {
				requestCpuEarthFrame(globeStatic);
			}
		}
		if (canAnimate()) scheduleFrame();
		else stopAnimation();
	}

	private void stopAnimation() {
		choreographer.removeFrameCallback(frame);
		frameScheduled = false;
		pacer.reset();
	}

	/**
	 * Replaces the alpha byte: alpha(0xff112233, 218) gives 0xda112233.
	 */
	private static int alpha(int color, int alpha) {
		return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
	}

	/**
	 * Wraps the shared Earth bitmap and copies its pixels once, on first request, into the array
	 * the CPU renderer reads; pixels() is only called from the worker task.
	 */
	private static final class Texture {
		final Bitmap bitmap;
		final int width, height;
		private int[] pixels;

		Texture(Bitmap bitmap) {
			this.bitmap = bitmap;
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		int[] pixels() {
			if (pixels == null) {
				pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			}
			return pixels;
		}
	}

	// CPU rendering state for one globe size; the volatile flags are shared
	// between the render worker and the main thread.
	private static final class RenderSession {
		final Context context;
		final int size;
		volatile boolean permitted, valid = true, failed, bitmapPublished;
		/**
		 * busy is read and written only on the main thread.
		 */
		boolean busy;
		GlobeRenderer globe;
		Bitmap firstBitmap;

		RenderSession(Context context, int size) {
			// The application context is kept so queued work holds no reference to the view's
			// context.
			this.context = context.getApplicationContext();
			this.size = size;
		}
	}

	// Tracks one background creation of the GPU renderer.
	private static final class GpuLoadSession {
		final Context context;
		volatile boolean permitted, valid = true;
		/**
		 * completed and prepared are written only on the main thread.
		 */
		boolean completed;
		GpuGlobeRenderer prepared;

		GpuLoadSession(Context context) {
			this.context = context.getApplicationContext();
		}
	}
}
