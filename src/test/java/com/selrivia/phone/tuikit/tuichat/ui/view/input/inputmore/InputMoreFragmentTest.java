package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.AppRun;
import com.selrivia.coral.AppTest;
import com.selrivia.phone.tuikit.tuichat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-reply panel of the chat input. No chat screen hosts it yet, so the test puts it on the main screen.
 */
public class InputMoreFragmentTest extends AppTest {

    final List<String> picked = new ArrayList<>();

    private InputMoreFragment open(String account, String password) throws Exception {
        FragmentActivity main = (FragmentActivity) AppRun.logInToMain(account, password);
        InputMoreFragment panel = new InputMoreFragment();
        panel.setIuiReplyCallback(picked::add);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        return panel;
    }

    @Test
    public void aPhrasePickedInTheListOrTheSearchIsHandedOn() throws Exception {
        InputMoreFragment panel = open("13800000001", "Study2024");
        RecyclerView list = panel.getView().findViewById(R.id.rv_reply);
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        TextView count = ((ReplyTextAdapter) list.getAdapter()).getFooterLayout().findViewById(R.id.tv_count);
        assertEquals("共3条", count.getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_content).performClick();
        assertEquals(List.of("收到，谢谢老师。"), picked);

        panel.getView().findViewById(R.id.iv_reply_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView results = search.findViewById(R.id.rc_search);
        EditText query = search.findViewById(R.id.edt_search);
        query.setText("请假");
        assertEquals(1, results.getAdapter().getItemCount());
        query.setText(" 老师 ");
        assertEquals(3, results.getAdapter().getItemCount());
        query.setText("");
        assertEquals(3, results.getAdapter().getItemCount());
        query.setText("谢谢");
        AppRun.waitFor(() -> results.findViewHolderForAdapterPosition(0) != null);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_text).performClick();
        assertEquals(List.of("收到，谢谢老师。", "收到，谢谢老师。"), picked);
        assertFalse(search.isShowing());
    }

    @Test
    public void withNoPhrasesTheSearchIsRefused() throws Exception {
        InputMoreFragment panel = open("13800000002", "Coral#5678");
        RecyclerView list = panel.getView().findViewById(R.id.rv_reply);
        AppRun.waitFor(() -> list.getAdapter() != null);
        panel.getView().findViewById(R.id.iv_reply_search).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("请添加常用语!", toast.getText().toString());
    }
}
