/*
 * Wraps a lazily created GaugeRenderer as an Android Drawable, forwarding drawing, hit tests,
 * start, stop and bound changes to it. applyViewConfig must be called first, because it builds the
 * renderer; later calls only update the renderer's config. Before that, start and stop throw
 * IllegalStateException, while draw, hitTest and onBoundsChange quietly do nothing. The renderer
 * asks for redraws through callback, which turns them into invalidateSelf on this drawable.
 */
package app.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;

public final class ProgressDrawable extends Drawable {

    public GaugeRenderer renderer;
    public final Paint paint;
    public final Context context;

    public ProgressDrawable(@NotNull Context context) {
        super();
        this.context = context;
        // This paint holds the alpha that getOpacity reads.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Only invalidation requests are relayed; schedule and unschedule requests are dropped, so
        // the renderer cannot post timed frames through this callback.
        this.callback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(@NotNull Drawable d) {
                ProgressDrawable.this.invalidateSelf();
            }

            @Override
            public void scheduleDrawable(@NotNull Drawable d, @NotNull Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(@NotNull Drawable d, @NotNull Runnable what) {
            }
        };
    }

    public final Callback callback;

    public final void applyViewConfig(@NotNull ViewConfig viewConfig) {
        GaugeRenderer gaugeRenderer = this.renderer;
        if (gaugeRenderer == null) {
            // The renderer gets the bounds as they stand now, which are an empty rect if none have
            // been set yet; onBoundsChange resizes it later.
            this.renderer =
                    new GaugeRenderer(this.callback, this.context, viewConfig, this.getBounds());
        } else {
            gaugeRenderer.updateViewConfig(viewConfig);
        }

    }

    public final boolean hitTest(float x, float y) {
        GaugeRenderer currentRenderer = this.renderer;
        // Returns false while no renderer exists, so nothing registers as hit before
        // applyViewConfig.
        return currentRenderer != null ? currentRenderer.hitTest(x, y) : false;
    }

    public final void start() {
        this.ensureBuilt();
        GaugeRenderer currentRenderer = this.renderer;
        if (currentRenderer != null) {
            currentRenderer.start();
        }

    }

    public final void stop() {
        this.ensureBuilt();
        GaugeRenderer currentRenderer = this.renderer;
        if (currentRenderer != null) {
            currentRenderer.stop();
        }

    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        GaugeRenderer currentRenderer = this.renderer;
        if (currentRenderer != null) {
            currentRenderer.draw(canvas);
        }

    }

    public final void ensureBuilt() {
        if (this.renderer == null) {
            throw new IllegalStateException("View is not build up. Call method build()");
        }
    }

    @Override
    public int getOpacity() {
        // Any alpha below 255, for example 254, reports TRANSLUCENT; the color filter plays no
        // part in this choice.
        return this.paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public void onBoundsChange(@NotNull Rect bounds) {
        super.onBoundsChange(bounds);
        GaugeRenderer currentRenderer = this.renderer;
        if (currentRenderer != null) {
            // The current screen orientation is passed along with the new bounds, and redraws
            // happen only when a renderer exists.
            currentRenderer.resize(
                    bounds, this.context.getResources().getConfiguration().orientation);
            this.invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@NotNull ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
