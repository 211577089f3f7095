// Stand-in for razerdp BasePopup's AnimationHelper: builds TranslateAnimations.
package razerdp.util.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Builds one TranslateAnimation with a fixed 300 ms duration; the library combines alpha, scale
 * and other animations into one set.
 */
public class AnimationHelper {
    private static final long DURATION = 300;
    private TranslationConfig translation;

    public static AnimationHelper asAnimation() {
        return new AnimationHelper();
    }

    public AnimationHelper withTranslation(TranslationConfig config) {
        translation = config;
        return this;
    }

    public Animation toShow() {
        return build();
    }

    public Animation toDismiss() {
        return build();
    }

    private Animation build() {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, translation.fromY, Animation.RELATIVE_TO_SELF, translation.toY);
        a.setDuration(DURATION);
        return a;
    }
}
