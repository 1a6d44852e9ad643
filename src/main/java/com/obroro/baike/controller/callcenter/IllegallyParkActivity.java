/*
 * Collects a bike report and submits it through faultRepair. The bike number arrives from the
 * scanner activity, or from the manual-entry screen the scanner can send the user to. Up to four
 * photos are chosen one at a time, and each is uploaded as soon as it is picked. The uploaded URLs
 * sit in urlList at the grid slot the user tapped, and getImgUrl joins them when the user commits.
 * Latitude and longitude come from the Intent that started the activity. Picking a photo may first
 * ask for storage permission, and a granted result calls pickImage again.
 */
package com.obroro.baike.controller.callcenter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.UserImgModel;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 违停提交
 */
@EActivity(R.layout.activity_illegallypark)
public class IllegallyParkActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.et_note)
    EditText mEtNote; //备注
    @ViewById(R.id.tv_text_count)
    TextView mTvCount; // 字数显示
    /**
     * The character counter is refreshed only while the note is at most this long; past it, the
     * counter keeps its last value.
     */
    private static final int MAX_LENGTH = 140; //最长字数输入
    @ViewById(R.id.tv_bikeno)
    TextView mTvBikeNo;
    @ViewById(R.id.btn_commit_park)
    Button mBtnCommit;
    /**
     * Request code for the image selector; the scanner and manual input both use the literal 1
     * instead.
     */
    private static final int REQUEST_IMAGE = 5;
    /**
     * Result of the last selection, handed back through origin so the previous pick is
     * preselected; null until the first pick.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Permission rationale dialog, built on first need and reused afterwards.
     */
    private AlertDialog alertDialog;
    /**
     * Set only in onActivityResult from a scan result; commit is refused while it is empty.
     */
    private String bikeNo;
    @ViewById(R.id.rv_img)
    RecyclerView mRvImg;
    private ImgAdapter mImgAdapter;
    /**
     * One entry per grid cell, in cell order; an empty string marks a cell with no uploaded image.
     */
    private ArrayList<String> urlList;
    /**
     * Grid position last tapped; the upload callback writes the returned URL into this slot.
     */
    private int mPosition=0;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101; //选取图片的权限requestCode
    @ViewById(R.id.sv_park)
    ScrollView mSvPark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*设置空的VmPolicy，不再检测 file:// Uri 暴露*/
        StrictMode.VmPolicy.Builder builder =new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing rationale dialog from outliving its activity window.
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mEtNote.addTextChangedListener(this);
        listenerSoftInput();
        initSelectImg();
        alertDialog = null;
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.illegally_park);
    }

    /*显示选取图片的RecyclerView*/
    private void initSelectImg() {
        // Four columns, so the four placeholder slots fill exactly one row.
        mRvImg.setLayoutManager(new GridLayoutManager(this, 4));
        urlList = new ArrayList<>();
        // Each empty string is drawn by ImgAdapter as the choose placeholder and is skipped by
        // getImgUrl.
        urlList.add("");
        urlList.add("");
        urlList.add("");
        urlList.add("");
        mImgAdapter = new ImgAdapter(R.layout.layout_img_item, urlList);
        mImgAdapter.addFooterView(getFootView());
        mRvImg.setAdapter(mImgAdapter);

        // The position is saved before picking, so the upload result replaces whatever image that
        // cell held.
        mRvImg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                //选取图片
                mPosition = position;
                pickImage();
            }
        });
    }
    private View getFootView() {
        View view = getLayoutInflater().inflate(R.layout.layout_foot, null);
        // The footer stretches to the full width and wraps its height.
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    //监听键盘的弹出与收起 实现activity的滚动
    private void listenerSoftInput() {
        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //根视图与内容视图的高度差
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                // A height gap of more than 200 pixels between the window root and this view is
                // read as the soft keyboard taking space, so the form is scrolled to its bottom.
                if (heightDiff > 200) { // 说明键盘是弹出状态
                    scrollToBottom();
                }
            }
        });
    }
    protected void scrollToBottom() {
        // The delay lets the resize finish before fullScroll measures the content.
        mSvPark.postDelayed(new Runnable() {
            public void run() {
                mSvPark.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }
    @Click({R.id.iv_back, R.id.layout_bike_no, R.id.btn_commit_park})
    void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_bike_no:
                //扫描
                startActivityForResult(new Intent(IllegallyParkActivity.this, MipcaCaptureActivity.class), 1);
                break;
            case R.id.btn_commit_park:
                //确定提交
                if (TextUtils.isEmpty(bikeNo)){
                    toast("请获取单车编号");
                    return;
                }
                faultRepair();
                break;
            default:
                break;
        }
    }

    private void faultRepair() {
        String note="";
        // An empty note is sent as an empty string.
        if (!TextUtils.isEmpty(mEtNote.getText().toString())){
            note = mEtNote.getText().toString();
        }
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        // Both extras default to 0, so a launch without coordinates makes commit return without
        // any message.
        if (latitude == 0 && longitude == 0) {
            return;
        }
        //判断是否登录
        if (!checkLogin()) {
            return;
        }
        // Images go out as one string of URLs joined by "|"; the other literal arguments are
        // passed through unchanged.
        apiHelper.faultRepair(userId, bikeNo, "", getImgUrl(), note, "2", String.valueOf(latitude), String.valueOf(longitude), "0", getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel baseDTOModel) {
                super.onApiCallback(response, baseDTOModel);
                // Only API_CODE_OK closes the screen; any other code shows the server message and
                // keeps the form for another try.
                if (response.isSuccessful()) {
                    if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                        toast("提交成功");
                        finish();
                    } else {
                        toast(baseDTOModel.codeMsg);
                    }
                }
            }
        });
    }

    @NonNull
    private String getImgUrl() {
        StringBuilder sb = new StringBuilder();
        // Empty slots are skipped, e.g. ["a", "", "b", ""] gives "a|b", and four empty slots give
        // "".
        if (urlList!=null &&urlList.size()>0){
            for (int i = 0; i < urlList.size(); i++) {
                if (!urlList.get(i).equals("")){
                    sb.append(urlList.get(i));
                    sb.append("|");
                }
            }
            // Drops the trailing "|" left by the last appended URL.
            if (!TextUtils.isEmpty(sb))
                sb.deleteCharAt(sb.length()-1);
        }
        Log.i("Debug","Img:"+sb.toString());

        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) { //扫描
            String str = data.getStringExtra("bikeNo");
            // Text after the marker is taken as the number, e.g. "x&deviceid=123" gives "123"; the
            // 10 added to indexOf is the marker's length.
            if (str.contains("&deviceid=")){
                bikeNo = str.substring(str.indexOf("&deviceid=")+10,str.length());
            } else {
                bikeNo = str;
            }
            mTvBikeNo.setText(bikeNo);
            Log.i("Debug","str:"+bikeNo);
            if (!TextUtils.isEmpty(bikeNo)){
                // The button changes colour only as a visual cue; the click handler still checks
                // bikeNo itself.
                mBtnCommit.setBackgroundColor(Color.parseColor("#ff584b"));
            }

        } else if (requestCode == 1 && resultCode == MipcaCaptureActivity.resultNumberInput) {
            //跳转手工输入
            startActivityForResult(new Intent(this, InputNoActivity_.class), 1);
        }
        if (requestCode==REQUEST_IMAGE && resultCode==RESULT_OK){
            // The selector runs in single mode, so only the first path is used.
            mSelectPath = data.getStringArrayListExtra("select_result");
            File file = new File(mSelectPath.get(0));
            Uri uri = Uri.fromFile(file);
            updataImg(uri);
            Log.i("Debug",mSelectPath.get(0));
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
        if (note.length() <= MAX_LENGTH){
            mTvCount.setText("(" + note.length() + "/" + MAX_LENGTH + ")");
        }
    }

    private void updataImg(Uri uri){
        // If the image cannot be encoded, nothing is uploaded and no message is shown.
        final String imgBase64Str = ImageLoaderManager.getBase64Str(uri, this);
        if (TextUtils.isEmpty(imgBase64Str)){
            return;
        }
        if (checkLogin()){
            apiHelper.updateRepairImg(userId,imgBase64Str,getHttpUIDelegate(),"图片上传中",new ApiCallback<UserImgModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserImgModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (model.code.equals(Config.API_CODE_OK)) {
                            toast("上传成功");
                            String imgUrl = model.getData().getR1_ImageUrl();
                            imgUrl = imgUrl.replaceAll("\\/", "/");
                            // Stores the URL in the tapped slot and rebinds the list so that cell
                            // shows the image.
                            urlList.set(mPosition,imgUrl);
                            mImgAdapter.setNewData(urlList);
                        } else {
                            toast(model.codeMsg);
                        }
                    }
                }
            });

        }
    }

    //选取图片
    private void pickImage() {
        //API 16及以上且未获得读取存储权限时，先申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限,结果在onRequestPermissionsResult中回调
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector imageSelector = MultiImageSelector.create(IllegallyParkActivity.this);
            //API 24以上不显示拍照入口
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                imageSelector.showCamera(false);
            } else {
                imageSelector.showCamera(true);
            }
            //只选择一张图片
            imageSelector.single();
            //传递之前选择的图片数据进入，再次打开的时候默认选中这几张图片。
            imageSelector.origin(mSelectPath);
            //这个是startActivityForResult的requestCode，用于在onActivityResult中做判断
            imageSelector.start(IllegallyParkActivity.this, REQUEST_IMAGE);
        }
    }

    // 申请权限，需要时先显示说明对话框
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When Android says a rationale is due, the dialog asks first and its OK button makes the
        // actual request; cancel does nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.mis_permission_dialog_title)
                        .setMessage(rationale)
                        .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(IllegallyParkActivity.this, new String[]{permission}, requestCode);
                            }
                        })
                        .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                        .create();
            }
            alertDialog.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // If the permission is granted, pickImage now passes the check and opens the
                // selector; a denial ends silently.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
            default:
                // Request codes other than the storage one go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
