/*
 * Loads up to 100 conversations from the start of the list and keeps their info in conversations.
 * It shows their titles in a multiple-choice ListView at the same positions, so a checked position
 * indexes straight into conversations. The title bar's right button runs confirm(), which collects
 * the checked rows and opens a ForwardOneDialog; only its positive button sets the result and
 * closes the screen. The left button finishes with no result set.
 */
package com.selrivia.phone.tuikit.tuiconversation.ui.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrivia.phone.tuicore.TUIForwardMessageBeanList;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuiconversation.R;
import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo;
import com.selrivia.phone.tuikit.tuiconversation.util.ConversationUtils;
import com.selrivia.phone.tuikit.tuiconversation.util.ForwardOneDialog;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks the conversations to forward the messages of extra "forward_select_msg_infos" to. After the
 * confirmation it returns result code 101 with "forward_select_conversation_key" (id to whether it is a
 * group) and "forward_select_conversation_text" (what the user added).
 */
public class TUIForwardSelectActivity extends BaseLightActivity {

    /**
     * Filled only by the load callback, in the same order as the titles handed to the adapter.
     */
    private final List<ConversationInfo> conversations = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_select);
        TitleBarLayout titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.forward_select_title), ITitleBarLayout.Position.MIDDLE);
        titleBar.setOnLeftClickListener(v -> finish());
        titleBar.getRightTitle().setText(R.string.forward_select_send);
        titleBar.getRightGroup().setOnClickListener(v -> confirm());
        listView = findViewById(R.id.forward_conversation_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // One page: the first 100 conversations, starting from 0. On error the SDK's description
        // is toasted and the list stays empty.
        V2TIMManager.getConversationManager().getConversationList(0, 100, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult result) {
                List<String> titles = new ArrayList<>();
                for (V2TIMConversation conversation : result.getConversationList()) {
                    ConversationInfo info = ConversationUtils.convertV2TIMConversation(conversation);
                    conversations.add(info);
                    titles.add(info.getTitle());
                }
                listView.setAdapter(new ArrayAdapter<>(TUIForwardSelectActivity.this,
                        android.R.layout.simple_list_item_multiple_choice, titles));
            }

            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastShortMessage(desc);
            }
        });
    }

    private void confirm() {
        List<ConversationInfo> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < conversations.size(); i++) {
            // Unchecked and never-touched positions read false. Before the list loads,
            // conversations is empty and nothing is selected.
            if (checked.get(i)) {
                selected.add(conversations.get(i));
            }
        }
        if (selected.isEmpty()) {
            ToastUtil.toastShortMessage(getString(R.string.forward_select_none));
            return;
        }
        TUIForwardMessageBeanList messages = (TUIForwardMessageBeanList) getIntent().getSerializableExtra("forward_select_msg_infos");
        // The dialog starts from the first pick; with more than one, the whole selection is handed
        // over as its list.
        ForwardOneDialog dialog = new ForwardOneDialog(this, messages, selected.get(0));
        if (selected.size() > 1) {
            dialog.setRvData(selected);
        }
        dialog.setOnNegateListener(v -> dialog.dismiss());
        dialog.setOnPositiveListener(v -> {
            // Each id maps to whether it is a group; two picks with the same id collapse to one
            // entry.
            HashMap<String, Boolean> targets = new HashMap<>();
            for (ConversationInfo info : selected) {
                targets.put(info.getId(), info.isGroup());
            }
            // The result must be set before finish() for the caller to receive code 101 and the
            // text typed into the dialog.
            setResult(101, new Intent().putExtra("forward_select_conversation_key", targets)
                    .putExtra("forward_select_conversation_text", dialog.getEtText()));
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }
}
