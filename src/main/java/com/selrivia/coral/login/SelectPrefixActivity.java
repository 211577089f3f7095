/*
 * Lists the country prefixes from a string-array resource and returns the tapped one to the caller
 * as a number, then closes. The back icon closes without setting a result.
 */
package com.selrivia.coral.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;

/**
 * Picks the phone number's country prefix; answers result code 110 with the int extra "MOBILE_PREFIX".
 */
public class SelectPrefixActivity extends BaseLightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_prefix);
        TitleBarLayout titleBar = findViewById(R.id.main_title_bar);
        titleBar.setLeftIcon(R.drawable.chat_back);
        titleBar.setTitle("选择国家和地区", ITitleBarLayout.Position.MIDDLE);
        titleBar.setOnLeftClickListener(v -> finish());
        String[] prefixes = getResources().getStringArray(R.array.mobile_prefix);
        ListView listView = findViewById(R.id.lv_prefix);
        // simple_list_item_1 shows each array string unchanged, so the text on screen is also the
        // text that gets parsed.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, prefixes));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = prefixes[position];
            // The number is whatever follows the last '+', so an entry written "Name +44" gives
            // 44. Every entry must end in digits after a '+' for parseInt to succeed.
            int prefix = Integer.parseInt(item.substring(item.lastIndexOf('+') + 1));
            setResult(110, new Intent().putExtra("MOBILE_PREFIX", prefix));
            finish();
        });
    }
}
