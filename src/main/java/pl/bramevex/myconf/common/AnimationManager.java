/*
 * Builds fade and slide-in animations and attaches them either to a ViewGroup, as a layout
 * animation for its children, or to a single View. setAnimationOnObject picks the builder from the
 * type constant. It does nothing while the static useAnimation switch is false or the type is
 * unknown.
 */
package pl.bramevex.myconf.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Class created for animations handling on different views in mobile application.
 *
 */
public class AnimationManager {
    public static final int LIST_VIEW_EXPAND_ANIMATION = 1;
    public static final int ALPHA = 2;
    public static boolean useAnimation = true;


    /**
     * ViewGroup is tested first because every ViewGroup is also a View; an object of any other
     * class gets no animation. The 0.5 passed to LayoutAnimationController staggers each child's
     * start by half the animation's duration.
     */
    public static void setAnimationOnObject(Object object, int type, int time) {
        if (useAnimation) {
            AnimationSet animation = null;
            switch (type) {
                case LIST_VIEW_EXPAND_ANIMATION:
                    animation = getListViewExpandAnimation(time);
                    break;
                case ALPHA:
                    animation = getAlphaAnimation(time);
                    break;
                default:
                    return;
            }
            if (object instanceof ViewGroup) {
                LayoutAnimationController controller = new LayoutAnimationController(
                        animation, 0.5f);
                ((ViewGroup) object).setLayoutAnimation(controller);
            } else if (object instanceof View) {
                ((View) object).setAnimation(animation);
            }

        }

    }

    /**
     * The fade-in always lasts 50 ms whatever time is; only the slide takes time milliseconds,
     * moving from one own height above its final place (-1.0 relative to self) down to it.
     */
    public static AnimationSet getListViewExpandAnimation(int time) {
        // true makes both child animations share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(time);
        set.addAnimation(animation);

        return set;
    }

    public static AnimationSet getAlphaAnimation(int time) {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(time);
        set.addAnimation(animation);

        return set;
    }

}
