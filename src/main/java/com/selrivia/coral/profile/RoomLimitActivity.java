/*
 * Shows why a live room can't be entered: reads the "status" bundle from the launching intent and
 * picks an illustration, message and text style for status "1" (one-time viewing used up) or "2"
 * (room full). The title bar's back button only finishes the activity.
 */
package com.selrivia.coral.profile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;

public class RoomLimitActivity extends BaseLightActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_limit);
        TitleBarLayout titleBar = findViewById(R.id.title_bar);
        titleBar.setOnLeftClickListener(v->{
            finish();
        });
        titleBar.setTitle("珊瑚课堂", ITitleBarLayout.Position.MIDDLE);
        ImageView iv_tip = findViewById(R.id.iv_tip);
        TextView tv_txt = findViewById(R.id.tv_txt);
        Bundle status = getIntent().getBundleExtra("status");
        // Without the bundle, the layout's default image and text stay on screen.
        if (status == null) {
            return;
        }
        // toString lets a String or a number such as 2 both become "2" for the switch; a missing
        // key makes get return null and toString throws.
        String roomStatus = status.get("status").toString();
        switch (roomStatus) {
            case "1":
                iv_tip.setImageResource(R.drawable.ic_one_join);
                tv_txt.setText("此直播间为一次性体验，您已观看完毕。\n感谢您的参与，期待下次相遇~");
                tv_txt.setTextColor(Color.parseColor("#48515E"));
                break;
            case "2":
                iv_tip.setImageResource(R.drawable.ic_count_limit);
                tv_txt.setText("直播间人数上限，稍等空位");
                tv_txt.setTextColor(Color.parseColor("#202020"));
                // A null typeface keeps the default font family and applies only bold.
                tv_txt.setTypeface(null, Typeface.BOLD);
                break;
        }
    }
}
