/*
 * Shows a form with a scanned bike number and a note field limited by a live character counter.
 * The scanner is opened with request code 1. If it answers with resultNumberInput, the
 * manual-entry screen is opened with the same code, so its result comes back through the scan
 * branch. The number is only displayed in a text view and is not kept in a field. A global-layout
 * listener scrolls the form to its bottom when the soft keyboard appears.
 */
package com.obroro.baike.controller.callcenter;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ublocking)
public class UnlockingActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.btn_commit)
    Button mBtnCommit;

    @ViewById(R.id.et_note)
    EditText mEtNote; //备注
    @ViewById(R.id.tv_text_count)
    TextView mTvCount; // 字数显示
    /**
     * The counter text updates only while the note is at most this many characters.
     */
    private static final int MAX_LENGTH = 140; //最长字数输入
    @ViewById(R.id.tv_bikeno)
    TextView mTvBikeNo;

    @ViewById(R.id.sv_unlocking)
    ScrollView mSvUnlocking;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mEtNote.addTextChangedListener(this);
        listenerSoftInput();
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.how_to_unlock);
    }


    //监听键盘的弹出与收起 实现activity的滚动
    private void listenerSoftInput() {
        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //根视图与内容视图的高度差
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                // A gap of more than 200 pixels between the window root height and this view's
                // height is taken to mean the keyboard is open.
                if (heightDiff > 200) { // 说明键盘是弹出状态
                    scrollToBottom();
                }
            }
        });
    }
    protected void scrollToBottom() {
        // Posting with a 100 ms delay lets the resized layout settle before scrolling.
        mSvUnlocking.postDelayed(new Runnable() {
            public void run() {
                mSvUnlocking.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }
    @Click({R.id.iv_back, R.id.layout_bike_no})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_bike_no:
                //扫描
                startActivityForResult(new Intent(UnlockingActivity.this, MipcaCaptureActivity.class), 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) { //扫描
            String str = data.getStringExtra("bikeNo");
            // Keeps only the text after the 10-character "&deviceid=" marker when it is present,
            // e.g. "a&deviceid=77" shows "77"; otherwise shows the raw string.
            mTvBikeNo.setText(str.contains("&deviceid=") ? str.substring(str.indexOf("&deviceid=") + 10) : str);

        } else if (requestCode == 1 && resultCode == MipcaCaptureActivity.resultNumberInput) {
            //跳转手工输入
            startActivityForResult(new Intent(this, InputNoActivity_.class), 1);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String note = mEtNote.getText().toString();
        // Once the note passes 140 characters, the counter keeps showing its last value.
        if (note.length() <= MAX_LENGTH){
            mTvCount.setText("(" + note.length() + "/" + MAX_LENGTH + ")");
        }
    }


}
