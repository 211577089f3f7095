// Stand-in for MagicIndicator's colour-blending title (not served): pages switch without a swipe offset here, so the
// colour changes at once.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;

public class ColorTransitionPagerTitleView extends SimplePagerTitleView {

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }
}
