/*
 * Screen for reporting a bike fault. The user ticks one or more fault types loaded from the
 * server, gets a bike number from the launching intent, a code scan or manual entry, attaches up
 * to four uploaded photos and an optional note, then submits. After views are bound, a logged-in
 * user triggers initData, which fetches the fault list, reads the bike number extra and starts a
 * one-shot location fix. Tapping a photo slot records its index, checks the storage permission and
 * opens the image picker; the picked file is uploaded and the returned URL is written into that
 * slot. Commit checks login, bike number and at least one ticked fault, then faultRepair sends the
 * joined fault ids, joined image URLs, note and coordinates.
 */
package com.obroro.baike.controller.callcenter;

import android.Manifest;
import android.app.Activity;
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.common.recyclerview.SpaceItemDecoration;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.map.OnLocationGetListener;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.Bug;
import com.obroro.baike.model.FaultModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.PositionEntity;
import com.obroro.baike.model.UserImgModel;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 故障提交
 */
@EActivity(R.layout.activity_submitbug)
public class BugSubmitActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.tv_bikeno)
    TextView mTvBikeNo;
    @ViewById(R.id.et_note)
    EditText mEtNote;
    @ViewById(R.id.tv_text_count)
    TextView mTvCount;
    @ViewById(R.id.rv_check)
    RecyclerView mRvCheck;
    @ViewById(R.id.rv_img)
    RecyclerView mRvImg;
    @ViewById(R.id.btn_commit)
    Button mBtnCommit;
    @ViewById(R.id.sv_bug)
    ScrollView mSvBug;
    /**
     * Stays null until the fault list request succeeds, so it doubles as the "already loaded" flag
     * checked in showLogin and checkChooseBug.
     */
    private ArrayList<Bug> mList;
    private BugSubmitAdapter mAdapter;
    /**
     * Upper bound shown in the note counter; the counter only refreshes while the note is at most
     * this long.
     */
    private static final int MAX_LENGTH = 140;
    private ImgAdapter mImgAdapter;
    /**
     * Last picker selection, passed back to the picker as its preselected origin on the next pick.
     */
    private ArrayList<String> mSelectPath ;
    private static final int REQUEST_IMAGE = 5;
    /**
     * Four photo slots in display order. An empty string marks a slot without an uploaded image,
     * and getImgUrl skips those.
     */
    private ArrayList<String> urlList;
    /**
     * Index of the photo slot tapped most recently. The upload callback reads it later to know
     * which slot to fill.
     */
    private int mPosition=0;
    public static final String BIKE_NUMBER = "bike_number";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    private String bikeNo;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /**
     * Stay 0 until the location fix arrives; faultRepair falls back to these only when the intent
     * carries no coordinates.
     */
    double mlatitude=0;
    double mlongitude=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mEtNote.addTextChangedListener(this);
        initSelectImg();
        listenerSoftInput();
        // Only the logged-in path reaches showLogin, which is where the fault list gets loaded.
        if (checkLogin()) {
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        // Repeated login notifications after a successful load skip initData, so the list, its
        // item decoration and its click listener are not added again.
        if (mList == null) {
            initData();
        }
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.bug_submit);
    }

    //初始化图片选择
    private void initSelectImg() {
        // Four columns, so the four placeholder slots below fill one row, with the footer after
        // them.
        mRvImg.setLayoutManager(new GridLayoutManager(this, 4));
        urlList = new ArrayList<>();
        // Each placeholder is replaced by an uploaded image URL in updataImg; the list size never
        // changes.
        urlList.add("");
        urlList.add("");
        urlList.add("");
        urlList.add("");
        mImgAdapter = new ImgAdapter(R.layout.layout_img_item, urlList);
        mImgAdapter.addFooterView(getFootView());
        mRvImg.setAdapter(mImgAdapter);
        mRvImg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The picker returns through onActivityResult and the upload finishes later still,
                // so the tapped slot must be kept in a field.
                mPosition=position;
                pickImage();
            }
        });
    }


    private View getFootView() {
        View inflate = getLayoutInflater().inflate(R.layout.layout_foot, null);
        inflate.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.WRAP_CONTENT));
        return inflate;
    }

    private void initData() {
        if (!checkLogin()) {
            return;
        }

        // The request is asynchronous, so the bike number and location steps after this call run
        // at once without waiting for the list.
        apiHelper.getFaultList(userId, getHttpUIDelegate(), "查询中", new ApiCallback<FaultModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, FaultModel faultModel) {
                super.onApiCallback(response, faultModel);
                if (response.isSuccessful()) {
                    if (faultModel.code.equals(Config.API_CODE_OK)) {
                        List<FaultModel.Data.R1_FaultList> r1_faultList = faultModel.getData().getR1_FaultList();
                        mList = new ArrayList<>();
                        for (int i = 0; i < r1_faultList.size(); i++) {
                            // Each server fault id is parsed to an int, so a non-numeric id throws
                            // NumberFormatException inside this callback.
                            mList.add(new Bug(Integer.parseInt(r1_faultList.get(i).getFaultId()), r1_faultList.get(i).getFaultName(), false));
                        }
                        // The layout manager, spacing decoration, adapter and toggle listener are
                        // only set up after a successful response; on failure the list stays empty
                        // and mList stays null.
                        mRvCheck.setLayoutManager(new GridLayoutManager(BugSubmitActivity.this, 2));
                        mRvCheck.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(BugSubmitActivity.this, 20)));
                        mAdapter = new BugSubmitAdapter(R.layout.bug_item, mList);
                        mRvCheck.setAdapter(mAdapter);
                        mRvCheck.addOnItemTouchListener(new OnItemClickListener() {
                            @Override
                            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                                // Each tap flips the tapped fault's check flag, so tapping twice
                                // unticks it.
                                Bug bug = (Bug) adapter.getItem(position);
                                if (bug.isCheck()) {
                                    bug.setCheck(false);
                                } else {
                                    bug.setCheck(true);
                                }
                                mAdapter.notifyDataSetChanged();
                                // The commit button colour only tracks the ticked faults once a
                                // bike number is known: app colour if any fault is ticked, grey
                                // otherwise. The colour is only a hint, because onClick checks
                                // both conditions again.
                                if (!TextUtils.isEmpty(bikeNo)) {
                                    if (checkChooseBug()) {
                                        mBtnCommit.setBackgroundColor(getResources().getColor(R.color.app_style));
                                    } else {
                                        mBtnCommit.setBackgroundColor(Color.parseColor("#cccccc"));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // Null when the launching intent has no bike number extra, in which case the label keeps
        // its layout text until a scan fills it.
        this.bikeNo = getBikeNumber();
        if (bikeNo != null) {
            mTvBikeNo.setText(bikeNo);
        }
        // Starts a single location fix so faultRepair has coordinates when the intent supplies
        // none.
        getCurrentPosition();
    }

    /**
     * Returns null rather than an empty string when the extra is absent.
     */
    private String getBikeNumber() {
        String bikeNo = null;
        Intent intent = getIntent();
        if (intent.hasExtra(BIKE_NUMBER)) {
            bikeNo = intent.getStringExtra(BIKE_NUMBER);
        }
        return bikeNo;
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
        // Past the limit the counter is left as it was. For example, typing a 141st character
        // leaves the label at "(140/140)".
        if (note.length() <= MAX_LENGTH) {
            mTvCount.setText("(" + note.length() + "/" + MAX_LENGTH + ")");
        }
    }

    private void listenerSoftInput() {
        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The height of the root window minus the height of the activity's root layout. A
                // gap over 200 px is taken as the soft keyboard being open, for example 1920 minus
                // 1100 gives 820, which scrolls the form to the bottom so the note field stays
                // visible.
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                if (heightDiff > 200) {
                    scrollToBottom();
                }
            }
        });
    }

    protected void scrollToBottom() {
        // The 100 ms delay lets the resized layout settle before fullScroll measures the content.
        mSvBug.postDelayed(new Runnable() {

            @Override
            public void run() {

                mSvBug.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    @Click({R.id.iv_back, R.id.layout_bike_no, R.id.btn_commit})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_bike_no:
                // Request code 1 is shared by the scanner and the manual-entry screen, so both
                // results go through the same branch in onActivityResult.
                Intent intent = new Intent(this, MipcaCaptureActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_commit:
                if (!checkLogin(true)) return;
                // Checks run in this order: login first, then bike number, then at least one
                // ticked fault. Only the first failing check shows its toast.
                if (TextUtils.isEmpty(bikeNo)) {
                    toast("请获取单车编号");
                    return;
                }
                if (!checkChooseBug()) {
                    toast("请选择故障原因");
                    return;
                }
                faultRepair();
                break;

        }
    }

    private void faultRepair() {
        String note="";
        if (!TextUtils.isEmpty(mEtNote.getText().toString())) {
            note=mEtNote.getText().toString();
        }
        // Coordinates passed by the launching screen take priority. A missing extra reads as 0.
        double bundle_latitude = getIntent().getDoubleExtra(LATITUDE, 0);
        double bundle_longitude = getIntent().getDoubleExtra(LONGITUDE, 0);
        double latitude=0;
        double longitude=0;
        // The intent pair is used if either value is nonzero, otherwise the location fix is used.
        // For example, extras (0, 0) with a fix of (22.5, 113.9) sends 22.5 and 113.9, and with no
        // fix yet both are sent as 0.
        if (bundle_latitude != 0 || bundle_longitude != 0){
            latitude=bundle_latitude;
            longitude=bundle_longitude;
        }else{
            latitude=mlatitude;
            longitude=mlongitude;
        }


        if (!checkLogin()) {
            return;
        }
        // Coordinates are sent as their Double.toString text, for example "22.5".
        apiHelper.faultRepair(userId, bikeNo, getRepair(), getImgUrl(), note, "1", String.valueOf(latitude), String.valueOf(longitude),"0", getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse reponse, BaseDTOModel baseDTOModel) {
                super.onApiCallback(reponse, baseDTOModel);
                if (reponse.isSuccessful()) {
                    // On success the screen closes; an API error code shows the server's message
                    // and keeps the form open for another try.
                    if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                        toast("提交成功");
                        finish();
                    } else {
                        toast(baseDTOModel.codeMsg);
                    }
                } else {
                    // Shown when the HTTP request itself fails, as opposed to an API error code.
                    toast(getText(R.string.faile_commit_bug).toString());
                }
            }
        });
    }

    @NonNull
    private String getRepair() {
        // Joins the ids of ticked faults with commas, dropping the trailing comma. For example,
        // ids 3 and 7 ticked give "3,7", and nothing ticked gives "".
        StringBuilder sb = new StringBuilder();
        if (mList != null && mList.size() > 0) {
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).isCheck()) {
                    sb.append(mList.get(i).getId());
                    sb.append(",");
                }
            }
            if (!TextUtils.isEmpty(sb)) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        return sb.toString();
    }

    @NonNull
    private String getImgUrl() {
        // Joins the non-empty slots with "|". For example, slots [a, "", b, ""] give "a|b", and
        // four empty slots give "".
        StringBuilder sb = new StringBuilder();
        if (urlList != null && urlList.size() > 0) {
            for (int i = 0; i < urlList.size(); i++) {
                if(!urlList.get(i).equals("")){
                    sb.append(urlList.get(i));
                    sb.append("|");
                }
            }
            if (!TextUtils.isEmpty(sb)){
                sb.deleteCharAt(sb.length()-1);
            }

        }
        Log.i("Debug","Img:"+sb.toString());
        return sb.toString();
    }

    /**
     * Returns false while the fault list is still unloaded.
     */
    private boolean checkChooseBug() {
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).isCheck()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String str = data.getStringExtra("bikeNo");
            // Scanned codes that carry "&deviceid=" keep only the text after it, since 10 is that
            // marker's length. For example, "x?k=1&deviceid=B123" becomes "B123". Any other string
            // is used whole, which also covers manual entry.
            if (str.contains("&deviceid=")){
                bikeNo = str.substring(str.indexOf("&deviceid=") + 10, str.length());
            }else{
                bikeNo=str;
            }
            mTvBikeNo.setText(bikeNo);
            Log.i("Debug","str:"+bikeNo);
            if (!TextUtils.isEmpty(bikeNo)) {
                if (checkChooseBug()) {
                    mBtnCommit.setBackgroundColor(getResources().getColor(R.color.app_style));
                } else {
                    mBtnCommit.setBackgroundColor(Color.parseColor("#cccccc"));
                }
            }
        }else if(requestCode == 1 && resultCode == MipcaCaptureActivity.resultNumberInput){
            Intent intent = new Intent(this,InputNoActivity_.class);
            startActivityForResult(intent,1);
        }
        // The picker runs in single mode, so only the first returned path is uploaded.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            mSelectPath = data.getStringArrayListExtra("select_result");
            Uri uri = Uri.fromFile(new File(mSelectPath.get(0)));
            updataImg(uri);
            Log.i("Debug",mSelectPath.get(0));
        }
    }
    //上传图片
    private void updataImg(Uri uri) {
        // An empty encoding means the image could not be read, and nothing is sent.
        String base64Str = ImageLoaderManager.getBase64Str(uri, this);
        if (TextUtils.isEmpty(base64Str)) return;
        if (!checkLogin()) {
            return;
        }
        apiHelper.updateRepairImg(userId,base64Str,getHttpUIDelegate(),"图片上传中",new ApiCallback<UserImgModel>(){
            @Override
            protected void onApiCallback(HttpResponse response, UserImgModel userImgModel) {
                super.onApiCallback(response, userImgModel);
                if (response.isSuccessful()){
                    if (userImgModel.code.equals(Config.API_CODE_OK)){
                        toast("上传成功");
                        String imgUrl = userImgModel.getData().getR1_ImageUrl().replaceAll("\\/", "/");
                        // Writes into the slot tapped before picking, so choosing a new image for
                        // a filled slot replaces its URL.
                        urlList.set(mPosition,imgUrl);
                        mImgAdapter.setNewData(urlList);
                    }else {
                        toast(userImgModel.codeMsg);
                    }
                }
            }
        });
    }

    private void pickImage() {
        // Without read-storage permission the picker is not opened; the permission flow calls
        // pickImage again from onRequestPermissionsResult once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            String rationale = getString(R.string.mis_permission_rationale);
            requestPermission(permission, rationale, REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector imageSelector = MultiImageSelector.create(this);
            // The camera option is hidden on Android N and later and shown on older versions.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){ imageSelector.showCamera(false);}else{ imageSelector.showCamera(true);}
            imageSelector.single();
            imageSelector.origin(mSelectPath);
            imageSelector.start(this, REQUEST_IMAGE);
        }
    }
    /**
     * When the system says a rationale should be shown, the request is only made if the user
     * presses the dialog's confirm button; any other button does nothing.
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new MyCustomDialog(BugSubmitActivity.this, new String[]{getString(R.string.mis_permission_dialog_cancel), getString(R.string.mis_permission_dialog_ok)},
                    getString(R.string.mis_permission_dialog_title), rationale, new MyCustomDialog.OnCustomDialogListener(){
                @Override
                public void back(View view) {
                    if (view.getId() == R.id.btn_confirmd) {
                        ActivityCompat.requestPermissions(BugSubmitActivity.this, new String[]{permission}, requestCode);
                    }
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // Retries the pick only when the first result is a grant; a denial silently leaves
                // the slot unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
            default:
                // Other request codes are forwarded to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getCurrentPosition() {
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.setOnLocationGetListener(new OnLocationGetListener() {
            @Override
            public void onLocationGet(PositionEntity positionEntity) {
                // Stores the latest fix; faultRepair reads these only when the launching intent
                // has no coordinates.
                mlatitude=positionEntity.latitue;
                mlongitude=positionEntity.longitude;
            }

            @Override
            public void onRegecodeGet(PositionEntity positionEntity) {

            }
        });
        // Asks for one fix rather than continuous updates.
        locationTask.startSingleLocate();
    }
    /**
     * Adapter for the fault grid: each row shows the fault name, with a pressed or normal check
     * image chosen by the item's check flag. It redraws from that flag whenever the list is
     * refreshed.
     */
    public class BugSubmitAdapter extends BaseQuickAdapter<Bug, BaseViewHolder>{
        public BugSubmitAdapter(int layoutResId, List<Bug> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder holder, Bug item) {
            holder.setText(R.id.tv_bug, item.getBug());
            if (item.isCheck()){
                holder.setImageResource(R.id.iv_check,R.drawable.check_pressed);
            }else {
                holder.setImageResource(R.id.iv_check,R.drawable.check_normal);
            }
        }
    }
}
