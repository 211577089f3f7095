package com.selrivia.coral.profile;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;

/**
 * The profile tab's header: the user's avatar, name and account, opening the own profile, and the
 * settings row. Shows the saved user when it is attached and each time its screen comes back to the front.
 */
public class ProfileLayout extends LinearLayout {

    private final ImageView icon;
    private final TextView name;
    private final TextView account;

    public ProfileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.profile_layout, this, true);
        icon = findViewById(R.id.profile_icon);
        name = findViewById(R.id.profile_name);
        account = findViewById(R.id.profile_account);
        findViewById(R.id.profile_self).setOnClickListener(v -> context.startActivity(new Intent(context, SelfBaseActivity.class)));
        findViewById(R.id.profile_settings).setOnClickListener(v -> context.startActivity(new Intent(context, AboutIMActivity.class)));
    }

    /** The red dot on the avatar that asks for an own picture. */
    public void setRedVisible(int visibility) {
        findViewById(R.id.profile_red).setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showUser();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) showUser();
    }

    private void showUser() {
        UserBean user = UserBean.getInstance();
        GlideEngine.loadUserIcon(icon, user.icon, getResources().getDimensionPixelSize(R.dimen.demo_profile_face_radius));
        name.setText(user.nick_name);
        account.setText(user.account);
    }
}
