package com.pritatix.balloonburst;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * A balloon picture tinted with its colour. It rises once from below the game area to above its
 * top; a touch pops it. The context that creates it is told when it pops or escapes.
 */
@SuppressLint("ViewConstructor")
public class Balloon extends ImageView {

    public interface BalloonListener {
        /** userTouch is true when the balloon was popped, false when it escaped at the top. */
        void onBalloonPopped(Balloon balloon, boolean userTouch);
    }

    private final BalloonListener listener;
    private final int colorCode;
    private ValueAnimator animator;
    private boolean popped;

    /** rawHeight is the balloon's height in dp; its width is two thirds of that. */
    public Balloon(Context context, int color, int rawHeight, int resId) {
        super(context);
        listener = (BalloonListener) context;
        colorCode = color;
        setImageResource(resId);
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawHeight,
                context.getResources().getDisplayMetrics());
        setLayoutParams(new ViewGroup.LayoutParams(height * 2 / 3, height));
    }

    public int getColorCode() {
        return colorCode;
    }

    /** Rises from screenHeight to just above the top in duration ms. */
    public void releaseBalloon(int screenHeight, int duration) {
        animator = ValueAnimator.ofFloat(screenHeight, -getLayoutParams().height);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> setY((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!popped) {
                    popped = true;
                    listener.onBalloonPopped(Balloon.this, false);
                }
            }
        });
        animator.start();
    }

    /** A popped balloon stops rising and tells no one. */
    public void setPopped(boolean popped) {
        this.popped = popped;
        if (popped && animator != null) {
            animator.cancel();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!popped && event.getAction() == MotionEvent.ACTION_DOWN) {
            setPopped(true);
            listener.onBalloonPopped(this, true);
        }
        return true;
    }
}
