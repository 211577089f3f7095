// Stand-in for the interactive-class SDK's class page (not served): a plain page naming the class it was given
// in the "tcic_init_config" extra.
package com.tencent.tcic.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.tcic.TCICClassConfig;

public class TCICClassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TCICClassConfig config = getIntent().getParcelableExtra("tcic_init_config");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(config == null ? "互动课堂" : "互动课堂 " + config.classId);
        setContentView(text);
    }
}
