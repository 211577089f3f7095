/*
 * Shows one live quiz question taken from a JSONObject, collects a choice or typed answer, grades
 * choice answers locally and reports the result through Callback. The caller constructs the
 * dialog, sets the callback, then calls bind for each question and shows it. Submit runs commit,
 * which validates the input, stops the countdown, compares against the question's "answer" field,
 * swaps the card for a result panel and calls onCommit. A main-thread Handler counts mCountdown
 * down once a second and dismisses at zero. Every dismiss stops the tick and the glow animation.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdalor.chatroom.R;
import com.galdalor.chatroom.utls.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live answer dialog.
 * type: 1 single choice, 2 multi choice, 3 judge, 4 short answer.
 */
public class LiveAnswerDialog extends Dialog {

    /**
     * status is "1" for a correct choice answer, "2" for a wrong one and "3" for a short answer,
     * which is not graded here.
     */
    public interface Callback {
        void onCommit(String userAnswer, String paperStatus);
    }

    private static final int TYPE_SINGLE = 1;
    private static final int TYPE_MULTI = 2;
    private static final int TYPE_JUDGE = 3;
    private static final int TYPE_TEXT = 4;

    /**
     * One rendered option row. key is what gets submitted, selected is UI state, and icon is
     * repainted on every click.
     */
    private static class OptionItem {
        String key;
        String content;
        boolean selected;
        ImageView icon;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OptionItem> mOptions = new ArrayList<>();
    /**
     * The tick checks for zero before decrementing. With countdown 3 it shows 00:02, 00:01 and
     * 00:00 on the first three ticks, and the fourth tick dismisses, 4 seconds after start. If a
     * tick fires while the dialog is not showing, it returns without reposting and the countdown
     * stops for good.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!isShowing()) {
                return;
            }
            if (mCountdown <= 0) {
                dismiss();
                return;
            }
            mCountdown--;
            bindTimer();
            mHandler.postDelayed(this, 1000L);
        }
    };

    private Callback mCallback;
    private JSONObject mQuestion;
    private int mType = TYPE_SINGLE;
    /**
     * Only tested for zero or positive; the displayed time comes from mCountdown.
     */
    private int mSecond;
    private int mCountdown;
    /**
     * Set once a valid answer is accepted. It blocks a second submit and ignores later option
     * clicks until the next bind.
     */
    private boolean mCommitted;

    private LinearLayout mCard;
    private TextView mTypeView;
    private View mTimerRow;
    private TextView mTimerView;
    private ScrollView mScroll;
    private TextView mTitleView;
    private LinearLayout mOptionContainer;
    private EditText mInput;
    private View mResult;
    private ImageView mGlow;
    private ImageView mEmoji;
    private TextView mResultText;
    private TextView mResultButton;

    /**
     * The layout is inflated in the constructor instead of onCreate, so bind can fill the views
     * before the dialog is shown.
     */
    public LiveAnswerDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_live_answer);
        // Back and outside taps do nothing. The dialog closes through the result button, the
        // countdown reaching zero, a short-answer commit or an external dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mCard = findViewById(R.id.live_answer_card);
        mTypeView = findViewById(R.id.live_answer_type);
        mTimerRow = findViewById(R.id.live_answer_timer_row);
        mTimerView = findViewById(R.id.live_answer_timer);
        mScroll = findViewById(R.id.live_answer_scroll);
        mTitleView = findViewById(R.id.live_answer_title);
        mOptionContainer = findViewById(R.id.live_answer_options);
        mInput = findViewById(R.id.live_answer_input);
        mResult = findViewById(R.id.live_answer_result);
        mGlow = findViewById(R.id.live_answer_glow);
        mEmoji = findViewById(R.id.live_answer_emoji);
        mResultText = findViewById(R.id.live_answer_result_text);
        mResultButton = findViewById(R.id.live_answer_result_btn);

        findViewById(R.id.live_answer_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        mResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void bind(JSONObject question) {
        // A null question becomes an empty object, which yields a single-choice question with no
        // title and no options.
        mQuestion = question != null ? question : new JSONObject();
        mCommitted = false;
        mType = mQuestion.optInt("type", TYPE_SINGLE);
        mSecond = mQuestion.optInt("second", 0);
        mCountdown = mQuestion.optInt("countdown", 0);
        // Both the item list and the row views are cleared, so rebinding for the next question
        // does not add to the old rows.
        mOptions.clear();
        mOptionContainer.removeAllViews();

        mCard.setVisibility(View.VISIBLE);
        mResult.setVisibility(View.GONE);
        // Stops the glow spin left over from a previous result panel.
        mGlow.clearAnimation();

        mTypeView.setText(typeName(mType));
        mTitleView.setText(mQuestion.optString("title"));
        mInput.setText("");

        if (mType == TYPE_TEXT) {
            mOptionContainer.setVisibility(View.GONE);
            mInput.setVisibility(View.VISIBLE);
        } else {
            mInput.setVisibility(View.GONE);
            mOptionContainer.setVisibility(View.VISIBLE);
            bindOptions();
        }

        // The timer row shows for any non-zero second, including a negative one, but startTimer
        // only ticks when second and countdown are both positive.
        if (mSecond != 0) {
            mTimerRow.setVisibility(View.VISIBLE);
            bindTimer();
        } else {
            mTimerRow.setVisibility(View.GONE);
        }
        limitCardWidth();

        // Cancels any pending tick first. show() must follow within a second, or the first tick
        // finds the dialog hidden and stops.
        startTimer();
    }

    private void bindOptions() {
        // Judge questions use two fixed options A and B; the others read the "option" field.
        // Non-object entries are skipped, and "value" stands in when "content" is empty. A row is
        // labelled key.content, for example "A.text".
        JSONArray options = mType == TYPE_JUDGE ? judgeOptions() : readOptions(mQuestion);
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null) {
                continue;
            }
            final OptionItem item = new OptionItem();
            item.key = jsonText(option, "key");
            String content = jsonText(option, "content");
            if (TextUtils.isEmpty(content)) {
                content = jsonText(option, "value");
            }
            item.content = content;

            View row = View.inflate(getContext(), R.layout.item_live_answer_option, null);
            item.icon = row.findViewById(R.id.live_answer_option_icon);
            TextView text = row.findViewById(R.id.live_answer_option_text);
            text.setText(item.key + "." + item.content);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClick(item);
                }
            });

            mOptions.add(item);
            mOptionContainer.addView(row);
        }
    }

    private void onOptionClick(OptionItem clicked) {
        if (mCommitted) {
            return;
        }
        // Multi-choice toggles the tapped row. Every other type acts like radio buttons, and
        // tapping the selected row again keeps it selected.
        if (mType == TYPE_MULTI) {
            clicked.selected = !clicked.selected;
        } else {
            for (OptionItem item : mOptions) {
                item.selected = item == clicked;
            }
        }
        // All icons are repainted, because a radio-style click can clear a row other than the one
        // tapped.
        for (OptionItem item : mOptions) {
            item.icon.setImageResource(item.selected ? R.drawable.ic_live_answer_checked : R.drawable.ic_live_answer_uncheck);
        }
    }

    private void commit() {
        // A failed validation below only shows a toast and leaves mCommitted false, so the user
        // can correct the answer and submit again.
        if (mCommitted || mQuestion == null) {
            return;
        }
        String answer;
        String status = "2";
        if (mType == TYPE_TEXT) {
            answer = mInput.getText() == null ? "" : mInput.getText().toString();
            if (TextUtils.isEmpty(answer)) {
                ToastUtil.showToast(getContext(), "请填写答案");
                return;
            }
        } else if (mType == TYPE_JUDGE) {
            String selected = selectedKeys();
            if (TextUtils.isEmpty(selected)) {
                ToastUtil.showToast(getContext(), "请选择答案");
                return;
            }
            // The judge answer is submitted as "1" for key A and "2" for any other key, not as the
            // key itself.
            answer = "A".equals(selected) ? "1" : "2";
        } else {
            answer = selectedKeys();
            if (TextUtils.isEmpty(answer)) {
                ToastUtil.showToast(getContext(), "请选择答案");
                return;
            }
        }

        // The committed flag and timer stop come first, so a pending tick cannot dismiss the
        // result panel that follows.
        mCommitted = true;
        stopTimer();
        // Short answers are not graded. The dialog closes at once and the status is "3".
        if (mType == TYPE_TEXT) {
            dismiss();
            status = "3";
        } else {
            // The expected answer is normalised to match the submitted form. A judge answer of 1.0
            // becomes "1", and a choice answer ["C","A"] becomes "A,C".
            String expectedAnswer = mType == TYPE_JUDGE ? normalizeJudge(mQuestion.opt("answer"))
                    : standardChoiceAnswer(mQuestion.opt("answer"));
            // Multi-choice keys are split, sorted and rejoined, so picks "C" and "A" compare equal
            // to "A,C". Single-choice keys are compared exactly as given.
            String actualAnswer = mType == TYPE_MULTI ? standardChoiceAnswer(splitKeys(answer)) : answer;
            boolean correct = actualAnswer.equals(expectedAnswer);
            status = correct ? "1" : "2";
            showResult(correct);
        }

        if (mCallback != null) {
            mCallback.onCommit(answer, status);
        }
    }

    /**
     * Hides the question card and shows the result face, text and button label for correct or
     * wrong. It spins the glow until the next bind or dismiss.
     */
    private void showResult(boolean correct) {
        mCard.setVisibility(View.GONE);
        mResult.setVisibility(View.VISIBLE);
        mEmoji.setImageResource(correct ? R.drawable.ic_live_answer_right : R.drawable.ic_live_answer_wrong);
        mResultText.setText(correct ? "恭喜你，回答正确" : "很遗憾，回答错误");
        mResultButton.setText(correct ? "我知道啦" : "再接再厉");
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.anim_live_answer_rotate);
        mGlow.startAnimation(rotate);
    }

    /**
     * Joins selected keys with commas in display order, for example "A,C", and returns an empty
     * string when nothing is selected.
     */
    private String selectedKeys() {
        StringBuilder builder = new StringBuilder();
        for (OptionItem item : mOptions) {
            if (!item.selected) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(item.key);
        }
        return builder.toString();
    }

    private void startTimer() {
        stopTimer();
        if (mSecond > 0 && mCountdown > 0) {
            mHandler.postDelayed(mTick, 1000L);
        }
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Formats as mm:ss with negatives clamped to zero. 125 gives "02:05". Minutes are not wrapped,
     * so 6000 gives "100:00".
     */
    private void bindTimer() {
        int minute = Math.max(mCountdown, 0) / 60;
        int second = Math.max(mCountdown, 0) % 60;
        String m = minute < 10 ? "0" + minute : String.valueOf(minute);
        String s = second < 10 ? "0" + second : String.valueOf(second);
        mTimerView.setText(m + ":" + s);
    }

    /**
     * The card width is the smaller of 80% of the screen width and 360dp. A 1080px screen at
     * density 3 gives min(864, 1080) = 864px. The scroll area is reset to wrap its content, then
     * capped at half the screen height after the next layout pass, once getHeight reflects the new
     * content.
     */
    private void limitCardWidth() {
        float density = getContext().getResources().getDisplayMetrics().density;
        int maxByScreen = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
        int maxByDesign = (int) (360 * density);
        int targetWidth = Math.min(maxByScreen, maxByDesign);
        ViewGroup.LayoutParams params = mCard.getLayoutParams();
        params.width = targetWidth;
        mCard.setLayoutParams(params);
        mScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mScroll.requestLayout();
        mScroll.post(new Runnable() {
            @Override
            public void run() {
                int maxHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.5f);
                if (mScroll.getHeight() > maxHeight) {
                    mScroll.getLayoutParams().height = maxHeight;
                    mScroll.requestLayout();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // A full-screen transparent window lets the card float centred. Adjust-resize keeps
            // the short-answer input above the keyboard.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void dismiss() {
        // Removes any pending tick, so a dismissed dialog is not dismissed again from the timer.
        stopTimer();
        mGlow.clearAnimation();
        super.dismiss();
    }

    private static JSONArray judgeOptions() {
        JSONArray options = new JSONArray();
        options.put(option("A", "正确"));
        options.put(option("B", "错误"));
        return options;
    }

    /**
     * If a put throws, the exception is swallowed and the object is returned without that field.
     */
    private static JSONObject option(String key, String content) {
        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("content", content);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Accepts either a JSON array or a string holding one. Any other value, or an unparsable
     * string, gives an empty array and so no option rows.
     */
    private static JSONArray readOptions(JSONObject question) {
        Object option = question.opt("option");
        if (option instanceof JSONArray) {
            return (JSONArray) option;
        }
        if (option instanceof String && !TextUtils.isEmpty((String) option)) {
            try {
                return new JSONArray((String) option);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    /**
     * "A,C" becomes ["A","C"], and an empty or null string gives an empty array.
     */
    private static JSONArray splitKeys(String keys) {
        JSONArray array = new JSONArray();
        if (TextUtils.isEmpty(keys)) {
            return array;
        }
        String[] parts = keys.split(",");
        for (String part : parts) {
            array.put(part);
        }
        return array;
    }

    /**
     * Arrays, and strings starting with "[", have each element stringified, sorted and
     * comma-joined, so "[\"C\",\"A\"]" gives "A,C". Other strings are only trimmed and not
     * reordered. null gives "". A parse failure falls back to the untrimmed String.valueOf.
     */
    private static String standardChoiceAnswer(Object value) {
        try {
            JSONArray array;
            if (value instanceof JSONArray) {
                array = (JSONArray) value;
            } else if (value instanceof String && ((String) value).trim().startsWith("[")) {
                array = new JSONArray(((String) value).trim());
            } else {
                return value instanceof String ? ((String) value).trim() : value == null ? "" : String.valueOf(value);
            }
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object key = array.opt(i);
                keys.add(key == null ? "" : String.valueOf(key));
            }
            Collections.sort(keys);
            return TextUtils.join(",", keys);
        } catch (JSONException ignored) {
            return value == null ? "" : String.valueOf(value);
        }
    }

    /**
     * Numbers are truncated to int text, so 1.0 gives "1". Strings are trimmed and lose a trailing
     * ".0", so "2.0" gives "2". null gives "".
     */
    private static String normalizeJudge(Object value) {
        if (value instanceof Number) {
            return String.valueOf(((Number) value).intValue());
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }

    /**
     * A missing key, a JSON null and the literal text "null" all become "".
     */
    private static String jsonText(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return "";
        }
        Object value = object.opt(key);
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        return "null".equals(text) ? "" : text;
    }

    /**
     * Unknown type codes get the single-choice label. bind and onOptionClick also treat them as
     * radio-style choice questions.
     */
    private static String typeName(int type) {
        switch (type) {
            case TYPE_TEXT:
                return "简答题";
            case TYPE_MULTI:
                return "多选题";
            case TYPE_JUDGE:
                return "判断题";
            case TYPE_SINGLE:
            default:
                return "单选题";
        }
    }
}
