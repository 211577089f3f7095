/*
 * Screen with one button that starts a diagnostic log upload and shows its progress. startUpload
 * builds a LogUploadManager from this package name and the fixed config URL, shows a horizontal
 * progress dialog, and passes the activity itself as the UploadCallback. The manager posts each
 * callback to the main thread. The callbacks move the dialog's bar and message or append a line
 * per file to statusText, and onAllCompleted dismisses the dialog.
 */
package com.selrivia.coral.log;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.util.ToastUtil;

public class LogUploadActivity extends AppCompatActivity implements LogUploadManager.UploadCallback {

    private ProgressDialog progressDialog;
    private TextView statusText;

    // 固定配置文件的URL
    private static final String CONFIG_URL =
            "https://config-bucket.example/web/config/log/student_config.json";

    /**
     * Static launcher; the context only needs to be able to start an activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LogUploadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_upload);

        statusText = findViewById(R.id.status_text);
        Button uploadBtn = findViewById(R.id.upload_btn);

        uploadBtn.setOnClickListener(v -> startUpload());
    }

    private void startUpload() {
        String packageName = getPackageName();
        // Each tap creates a new manager and a new dialog, and the dialog replaces whatever
        // progressDialog held before.
        LogUploadManager manager = new LogUploadManager(this, packageName, CONFIG_URL);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("日志上传中");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses cannot close the dialog; it is dismissed in onAllCompleted.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialog, which) -> {
        });

        progressDialog.show();
        // Returns at once; the manager does its work on its own background thread.
        manager.triggerUpload(this);
    }

    @Override
    public void onLogStart() {
        runOnUiThread(() -> {
            statusText.setText("开始上传诊断日志...");
            // The maximum is 100 because the manager reports progress as a whole percent.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
        });
    }

    @Override
    public void onLogProgress(String fileName, int progress) {
        runOnUiThread(() -> {
            progressDialog.setMessage(fileName);
            progressDialog.setProgress(progress);
        });
    }

    @Override
    public void onFileSuccess(String fileName) {
        runOnUiThread(() -> {
            // Appends instead of replacing, so statusText collects one line per file under any
            // earlier text.
            String currentText = statusText.getText() + "\n✓ " + fileName + " 上传成功";
            statusText.setText(currentText);
        });
    }

    @Override
    public void onFileFailed(String fileName, String error) {
        runOnUiThread(() -> {
            String currentText = statusText.getText() + "\n✗ " + fileName + " 失败: " + error;
            statusText.setText(currentText);
        });
    }

    @Override
    public void onAllCompleted() {
        runOnUiThread(() -> {
            progressDialog.dismiss();
            statusText.setText(statusText.getText() + "\n\n所有文件上传完成！");
            ToastUtil.toastShortMessage("上传成功");
        });
    }
}
