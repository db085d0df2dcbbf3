// Stand-in for the viewanimator library (not served by any registry): only what CallReceiver calls,
// animating for real with Android's property animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    private final View view;
    private final List<Animator> animators = new ArrayList<>();
    private final AnimatorSet set = new AnimatorSet();
    private AnimationListener.Stop stop;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator alpha(float... values) {
        animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, values));
        return this;
    }

    public ViewAnimator translationX(float... values) {
        animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values));
        return this;
    }

    public ViewAnimator accelerate() {
        set.setInterpolator(new AccelerateInterpolator());
        return this;
    }

    /**
     * Without a call here, each animator keeps Android's 300 ms default in this stub, unlike the
     * library, whose default duration is 3000 ms.
     */
    public ViewAnimator duration(long duration) {
        set.setDuration(duration);
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stop) {
        this.stop = stop;
        return this;
    }

    public ViewAnimator start() {
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stop != null) {
                    stop.onStop();
                }
            }
        });
        set.start();
        return this;
    }
}
