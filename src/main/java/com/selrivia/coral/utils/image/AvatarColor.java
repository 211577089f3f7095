/*
 * Holds a pair of colors for an avatar, its text color and its background color, as two public
 * mutable strings. The constructor only stores them and does not parse or check their format.
 */
package com.selrivia.coral.utils.image;

// -----------------------------------------------------------------------------
// Class AvatarColor
// -----------------------------------------------------------------------------

public class AvatarColor {

    // 属性 -----------------------------------------------------------------------------
    public String textColor;
    public String bgColor;

    // 方法 -----------------------------------------------------------------------------
    public AvatarColor(String textColor, String bgColor) {
        this.textColor = textColor;
        this.bgColor = bgColor;
    }
}
