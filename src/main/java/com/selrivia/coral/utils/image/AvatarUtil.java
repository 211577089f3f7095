/*
 * Renders a square avatar bitmap for a nickname and saves it as a PNG in the app's cache folder,
 * returning the file's path. The colour pair comes from the nickname's hash, and the file name
 * from the drawn character plus the background, so equal inputs reuse one file name.
 */
package com.selrivia.coral.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.blankj.utilcode.util.EncryptUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a default avatar: the first character of the nickname on a colour picked from the nickname.
 */
public class AvatarUtil {

    private static final AvatarColor[] COLORS = {
            new AvatarColor("#FFFFFF", "#3D7EFF"),
            new AvatarColor("#FFFFFF", "#FF8A3D"),
            new AvatarColor("#FFFFFF", "#2DB77B"),
            new AvatarColor("#FFFFFF", "#9B5CF6"),
    };
    private static final int SIZE = 200;

    /**
     * @return the path of the PNG file written to the cache folder
     */
    public static String displayUrl(Context context, String nickName) {
        // An empty or null nickname draws "?"; otherwise the nickname's first char is drawn.
        String text = TextUtils.isEmpty(nickName) ? "?" : nickName.substring(0, 1);
        // String.valueOf makes a null nickname hash as the text "null". The hash's absolute value
        // modulo the table length (four) picks the pair; for example, a hash of 10 gives index 2.
        AvatarColor color = COLORS[Math.abs(String.valueOf(nickName).hashCode()) % COLORS.length];
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(color.bgColor));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(color.textColor));
        paint.setTextSize(SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyph vertically. For example, ascent -80 and descent 20 put the baseline
        // at 130.
        canvas.drawText(text, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        File file = new File(context.getCacheDir(), "avatar_" + EncryptUtils.encryptMD5ToString(text + color.bgColor) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
