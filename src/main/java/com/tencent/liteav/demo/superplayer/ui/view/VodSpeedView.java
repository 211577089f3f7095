/*
 * Speed picker: the user taps a preset radio button split across two RadioGroups or types a custom
 * value into an EditText. The chosen speed is held in saveFloat and sent to Callback.onSpeedChange
 * when the confirm view is tapped. Because the two groups do not uncheck each other, each preset
 * pick first clears every button through revertUIFalse. Clicking, editing or finishing input in
 * the custom field sets isSelectAuto instead. A valid custom value is saved to SPUtils under
 * HABIT_SEEK and filled back in the next time the view is created.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tencent.liteav.demo.superplayer.R;

/**
 * 倍速选择界面
 **/
public class VodSpeedView extends RelativeLayout implements RadioGroup.OnCheckedChangeListener {
	private static final float MIN_SPEED = 0.5f;
	private static final float MAX_SPEED = 3.0f;
	/**
	 * Custom values within 0.01 below the maximum snap to it, e.g. 2.995 becomes 3.0. Values above
	 * 3.0 are rejected before the snap.
	 */
	private static final float MAX_SPEED_SNAP_EPSILON = 0.01f;
	/**
	 * Preference key of the last custom speed. A stored 0 (the read default) means none was saved.
	 */
	public static String HABIT_SEEK = "habit_seek";
	private Context      mContext;
	private RadioGroup   mRadioGroup;
	private RadioGroup   mRadioGroup2;
	private RadioButton  rb_speed50;
	private RadioButton  rb_speed75;
	private RadioButton  rb_speed100;
	private RadioButton  rb_speed125;
	private RadioButton  rb_speed150;
	private RadioButton  rb_speed200;
	private RadioButton  rb_speed225;
	private RadioButton  rb_speed250;
	private RadioButton  rb_speed275;
	private EditText     rb_speed300;
	private TextView     tv_sure;
	private Callback     mCallback;

	/**
	 * Speed sent on confirm. It starts at 1.0, so confirming with no choice made reports 1.0.
	 */
	private float        saveFloat = 1.0f;
	private float        autoFloat;
	/**
	 * True while the custom field is the active choice. Any preset pick sets it back to false.
	 */
	private boolean      isSelectAuto;

	public VodSpeedView(Context context) {
		super(context);
		init(context);
	}

	public VodSpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VodSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		LayoutInflater.from(context).inflate(R.layout.superplayer_speed_popup_view, this);

		mRadioGroup = (RadioGroup) findViewById(R.id.superplayer_rg);
		mRadioGroup2 = (RadioGroup) findViewById(R.id.superplayer_rg2);
		rb_speed50 = (RadioButton) findViewById(R.id.superplayer_rb_speed50);
		rb_speed75 = (RadioButton) findViewById(R.id.superplayer_rb_speed75);
		rb_speed100 = (RadioButton) findViewById(R.id.superplayer_rb_speed100);
		rb_speed125 = (RadioButton) findViewById(R.id.superplayer_rb_speed125);
		rb_speed150 = (RadioButton) findViewById(R.id.superplayer_rb_speed150);
		rb_speed200 = (RadioButton) findViewById(R.id.superplayer_rb_speed200);
		rb_speed225 = (RadioButton) findViewById(R.id.superplayer_rb_speed225);
		rb_speed250 = (RadioButton) findViewById(R.id.superplayer_rb_speed250);
		rb_speed275 = (RadioButton) findViewById(R.id.superplayer_rb_speed275);
		rb_speed300 = (EditText) findViewById(R.id.superplayer_rb_speed300);
		tv_sure = (TextView) findViewById(R.id.tv_sure);

		mRadioGroup.setOnCheckedChangeListener(this);
		mRadioGroup2.setOnCheckedChangeListener(this);

		rb_speed300.setOnClickListener(v -> setAutoClick());
		rb_speed300.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// This also fires on programmatic setText calls, so the text changes made in
				// setAutoClick and setSpeedChange re-enter setAutoClick. The second pass does
				// nothing, because the text is no longer "x" and isSelectAuto is already true.
				setAutoClick();
			}
		});
		rb_speed300.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 如果actionId是完成/确认等表示已完成输入的
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setAutoClick();
					hideSoftInput();
					return true;
				}
				return false;

			}
		});
		// Non-numeric custom text makes Float.parseFloat throw NumberFormatException, which shows
		// a toast here.
		tv_sure.setOnClickListener(view -> {
			try{
				setSpeedChange();
			} catch (NumberFormatException e){
				ToastUtils.showShort("请输入正确的倍速");
			} catch (Exception e){
				e.printStackTrace();
			}

		});
		//设置UI
		autoFloat = SPUtils.getInstance().getFloat(HABIT_SEEK, 0);
		// With a saved speed of 1.5 the field shows "1.5x". The TextWatcher is already attached at
		// this point, so this setText runs setAutoClick, and the view opens with the custom field
		// selected.
		if(autoFloat == 0)
			rb_speed300.setHint("自定义");
		else
			rb_speed300.setText(autoFloat+"x");
	}

	/**
	 * 选中自定义倍速输入框
	 */
	private void setAutoClick() {
		// A lone "x", left when setSpeedChange appends "x" to empty input, is cleared so that the
		// user starts typing from blank.
		if("x".equals(rb_speed300.getText().toString())){
			rb_speed300.setText("");
		}
		// Only the first switch to custom unchecks the presets and highlights the field. Later
		// calls leave the UI as it is.
		if (!isSelectAuto) {
			isSelectAuto = true;
			revertUIFalse();
			rb_speed300.setTextColor(getResources().getColor(R.color.color_play_text_blue));
		}
	}

	private void hideSoftInput() {
		// 获取输入法管理器
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 如果输入法当前是打开的，就隐藏它
		if (imm != null && imm.isActive(rb_speed300)) {
			imm.hideSoftInputFromWindow(rb_speed300.getWindowToken(), 0);
			rb_speed300.clearFocus();
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The tapped button is unchecked with the rest and then checked again. An id that is not
		// listed leaves saveFloat unchanged.
		revertUIFalse();
		isSelectAuto = false;
		if (checkedId == R.id.superplayer_rb_speed50) {
			rb_speed50.setChecked(true);
			saveFloat = 0.5f;
		} else if (checkedId == R.id.superplayer_rb_speed75) {
			rb_speed75.setChecked(true);
			saveFloat = 0.75f;
		} else if (checkedId == R.id.superplayer_rb_speed100) {
			rb_speed100.setChecked(true);
			saveFloat = 1.0f;
		} else if (checkedId == R.id.superplayer_rb_speed125) {
			rb_speed125.setChecked(true);
			saveFloat = 1.25f;
		} else if (checkedId == R.id.superplayer_rb_speed150) {
			rb_speed150.setChecked(true);
			saveFloat = 1.5f;
		} else if (checkedId == R.id.superplayer_rb_speed200) {
			rb_speed200.setChecked(true);
			saveFloat = 2.0f;
		} else if (checkedId == R.id.superplayer_rb_speed225) {
			rb_speed225.setChecked(true);
			saveFloat = 2.25f;
		} else if (checkedId == R.id.superplayer_rb_speed250) {
			rb_speed250.setChecked(true);
			saveFloat = 2.5f;
		} else if (checkedId == R.id.superplayer_rb_speed275) {
			rb_speed275.setChecked(true);
			saveFloat = 2.75f;
		}
	}

	/**
	 * Custom path, e.g. "1.5" becomes "1.5x", normalizes to 1.5, passes the range check and is
	 * saved. Empty input becomes "x", is cleared, and returns without a callback.
	 * NumberFormatException is not caught here and reaches the caller.
	 */
	public void setSpeedChange() {
		if (isSelectAuto) {
			String text = rb_speed300.getText().toString();
			if (text != null) {
				text = text.trim();
			}
			if (!text.endsWith("x")) {
				rb_speed300.setText(text + "x");
				text = rb_speed300.getText().toString().trim();
			}
			if ("x".equals(text)) {
				rb_speed300.setText("");
				return;
			}
			String normalized = text.replace("x", "").replace("X", "").trim();
			if (TextUtils.isEmpty(normalized)) {
				return;
			}
			float customSpeed = Float.parseFloat(normalized);
			if (Float.isNaN(customSpeed) || Float.isInfinite(customSpeed)) {
				ToastUtils.showShort("请输入正确的倍速");
				return;
			}
			// The check also rejects values below 0.5, e.g. 0.3, although the toast text only
			// mentions the upper bound.
			if (customSpeed < MIN_SPEED || customSpeed > MAX_SPEED) {
				ToastUtils.showShort("请输入3以内的倍速");
				return;
			}
			if (Math.abs(customSpeed - MAX_SPEED) <= MAX_SPEED_SNAP_EPSILON) {
				customSpeed = MAX_SPEED;
			}
			saveFloat = customSpeed;
			autoFloat = saveFloat;
			// Only custom speeds are persisted; preset picks are not.
			SPUtils.getInstance().put(HABIT_SEEK, saveFloat);
		}
		// Without a callback, nothing is reported and the view stays visible.
		if (mCallback != null){
			mCallback.onSpeedChange(saveFloat);
			ToastUtils.showShort("设置" + saveFloat + "x成功");
			setVisibility(View.GONE);
		}

	}


	/**
	 * 恢复到默认的点击状态
	 */
	public void revertUIFalse() {

		// Listeners are detached while the buttons are unchecked so those changes do not re-enter
		// onCheckedChanged. They are attached again at the end.
		mRadioGroup.setOnCheckedChangeListener(null);
		mRadioGroup2.setOnCheckedChangeListener(null);

		rb_speed50.setChecked(false);
		rb_speed75.setChecked(false);
		rb_speed100.setChecked(false);
		rb_speed125.setChecked(false);
		rb_speed150.setChecked(false);
		rb_speed200.setChecked(false);
		rb_speed225.setChecked(false);
		rb_speed250.setChecked(false);
		rb_speed275.setChecked(false);
		rb_speed300.setTextColor(Color.WHITE);
		mRadioGroup.setOnCheckedChangeListener(this);
		mRadioGroup2.setOnCheckedChangeListener(this);
	}


	public interface Callback {
		void onSpeedChange(float speedLevel);
	}


}
