/*
 * Tests the live answer dialog on a plain Robolectric activity. Each case binds a question from
 * JSON, clicks option views and the submit button, and records the (answer, status) pair the
 * dialog hands its callback in committed. The tests show status "1" for a right choice, "2" for a
 * wrong one and "3" for a typed answer. Questions with a countdown close without committing once
 * time runs out. After each test the app's static state is reset.
 */
package com.galdalor.chatroom.chatroom.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdalor.chatroom.R;

import org.json.JSONObject;
import com.selrivia.coral.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveAnswerDialogTest {

    @After
    public void endProcess() {
        // Clears what the app keeps in static fields, so the next test starts as a new process
        // would.
        AppRun.endProcess();
    }


    /**
     * JUnit builds a new test instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The last pair the callback received, as {answer, status}; null means nothing was committed.
     */
    private String[] committed;

    private LiveAnswerDialog show(String question) throws Exception {
        LiveAnswerDialog dialog = new LiveAnswerDialog(activity);
        // The callback is set before bind and show, so a commit made at any point after showing is
        // recorded.
        dialog.setCallback((answer, status) -> committed = new String[]{answer, status});
        dialog.bind(new JSONObject(question));
        dialog.show();
        return dialog;
    }

    /** Picks the options at the given places, submits and returns what was committed. */
    private String[] answer(String question, int... picks) throws Exception {
        // Cleared first, so a submit that commits nothing leaves null, as the empty pick below
        // expects.
        committed = null;
        LiveAnswerDialog dialog = show(question);
        ViewGroup options = dialog.findViewById(R.id.live_answer_options);
        // Picks are child indexes in the options container; picking the same index twice in a
        // multiple choice toggles that option off again.
        for (int pick : picks) options.getChildAt(pick).performClick();
        dialog.findViewById(R.id.live_answer_submit).performClick();
        return committed;
    }

    @Test
    public void eachKindOfQuestionIsGradedAgainstItsAnswer() throws Exception {
        // The answer key has spaces around it, yet picking B (index 1) is graded right with status
        // "1".
        String single = "{\"type\":1,\"option\":[{\"key\":\"A\",\"content\":\"1\"},{\"key\":\"B\",\"content\":\"2\"}],\"answer\":\" B \"}";
        assertArrayEquals(new String[]{"B", "1"}, answer(single, 1));
        assertArrayEquals(new String[]{"A", "2"}, answer(single, 0));
        // With no pick, submitting commits nothing and shows a toast instead.
        assertNull(answer(single));
        assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());

        // Here the options arrive as a JSON string holding the array, keyed by "value" rather than
        // "content", and the answer is an array in a different order.
        String multi = "{\"type\":2,\"option\":\"[{\\\"key\\\":\\\"A\\\",\\\"value\\\":\\\"2\\\"},{\\\"key\\\":\\\"B\\\",\\\"value\\\":\\\"3\\\"},"
                + "{\\\"key\\\":\\\"C\\\",\\\"value\\\":\\\"4\\\"}]\",\"answer\":[\"C\",\"A\"]}";
        // Picking C then A commits "A,C", in option order, and is right because it holds the same
        // keys as ["C","A"].
        assertArrayEquals(new String[]{"A,C", "1"}, answer(multi, 2, 0));
        // C is picked, A is picked, then C is picked again and drops out, so only "A" is committed
        // and it is graded wrong.
        assertArrayEquals(new String[]{"A", "2"}, answer(multi, 2, 0, 2));

        // The answer is the number 1.0, yet the first option, committed as "1", is graded right.
        String judge = "{\"type\":3,\"answer\":1.0}";
        assertArrayEquals(new String[]{"1", "1"}, answer(judge, 0));
        LiveAnswerDialog wrong = show(judge);
        ((ViewGroup) wrong.findViewById(R.id.live_answer_options)).getChildAt(1).performClick();
        wrong.findViewById(R.id.live_answer_submit).performClick();
        assertArrayEquals(new String[]{"2", "2"}, committed);
        // A wrong answer also writes the failure text into the result view.
        assertEquals("很遗憾，回答错误", ((TextView) wrong.findViewById(R.id.live_answer_result_text)).getText().toString());

        LiveAnswerDialog text = show("{\"type\":4,\"answer\":\"\"}");
        ((EditText) text.findViewById(R.id.live_answer_input)).setText("7");
        text.findViewById(R.id.live_answer_submit).performClick();
        // A typed answer is committed as entered with status "3", and submitting closes the
        // dialog.
        assertArrayEquals(new String[]{"7", "3"}, committed);
        assertFalse(text.isShowing());
    }

    @Test
    public void theCountdownClosesTheQuestionWithoutAnAnswer() throws Exception {
        committed = null;
        // The timer starts from countdown (2), not from second (30).
        LiveAnswerDialog dialog = show("{\"type\":1,\"second\":30,\"countdown\":2,\"option\":[{\"key\":\"A\",\"content\":\"1\"}],\"answer\":\"A\"}");
        TextView timer = dialog.findViewById(R.id.live_answer_timer);
        assertEquals("00:02", timer.getText().toString());
        // Advancing the main looper's clock by one second fires one tick of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00", timer.getText().toString());
        assertTrue(dialog.isShowing());
        // The tick after 00:00 dismisses the dialog without calling the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertNull(committed);
    }
}
