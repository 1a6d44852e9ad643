/*
 * Shows the logged-in user's profile (avatar, nickname, ID card, phone and credit score) and lets
 * the user change each of them. initUI loads the profile through getUserInfo, which fills the
 * views, keeps the phone number in a field and caches the whole result under "user_info". Taps
 * open the nickname screen, a phone dialog that leads to the change-phone screen, an image picker
 * (after a storage permission check) or the credit screen. Their results come back through
 * onActivityResult: a picked image is uploaded by updataImg, a nickname updates its text, and a
 * phone change reloads the profile. Both dialogs are built once, reused, and dismissed in
 * onDestroy.
 */
package com.obroro.baike.controller.my;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.UserImgModel;
import com.obroro.baike.model.UserInfoModel;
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
 * 个人资料
 */
@EActivity(R.layout.layout_personaldata)
public class PersonalDataActivity extends BaseBackActivity {

    /**
     * Request codes tell onActivityResult which child screen answered; they must stay distinct
     * from each other and from REQUEST_IMAGE.
     */
    private static final int REQUEST_NICKNAME = 1;
    private static final int REQUEST_PHONE = 2;

    @ViewById(R.id.iv_photo)
    ImageView mIvPhoto;

    @ViewById(R.id.tv_nickname)
    TextView mTvNickName;

    @ViewById(R.id.tv_identity_card)
    TextView mTvIdCard;

    @ViewById(R.id.tv_phone)
    TextView mTvPhone;
    /**
     * Request code for the image picker; a RESULT_OK answer carries the chosen paths under
     * "select_result".
     */
    private static final int REQUEST_IMAGE = 5;
    /**
     * Paths from the last pick, or null before any pick; pickImage hands them back to the picker
     * as its starting selection.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Permission-rationale dialog, created on first need in requestPermission and dismissed in
     * onDestroy.
     */
    private AlertDialog alertDialog;
    /**
     * Phone dialog, built on the first phone tap and reused for later taps.
     */
    private MyCustomDialog changPhoneDialog;
    TextView   mTvCreditScore;
    /**
     * Last score passed to showCredit; sent to the credit screen when the score is tapped.
     */
    private int credit_score;
    /**
     * Null until getUserInfo succeeds, so phone taps do nothing before the profile has loaded.
     */
    String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process VM policy with one built from a fresh builder; the installed policy
        // is the one built on the next line.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mTvCreditScore = (TextView) findViewById(R.id.p_credit_score);
        // The credit view is not in onClick's @Click list, so this listener is what routes its
        // taps to the p_credit_score case.
        mTvCreditScore.setOnClickListener(this);
        // checkLogin and userId come from the base class; without a login the views keep their
        // layout defaults.
        if (checkLogin()) {
            getUserInfo(userId);
        }

        // Starts with no dialogs and no phone, so the first phone tap waits for the profile and
        // then builds its dialog.
        alertDialog = null;
        changPhoneDialog = null;
        phone = null;

    }

    private void getUserInfo(final String userId) {
        // "获取中" is the loading text passed with the HTTP delegate; the callback fills the views
        // only when the response succeeds with a non-null body whose code is API_CODE_OK and whose
        // data is present.
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel userInfoModel) {
                super.onApiCallback(response, userInfoModel);
                if (response.isSuccessful()) {
                    if (userInfoModel == null) {
                        return;
                    }
                    if (userInfoModel.code.equals(Config.API_CODE_OK)) {
                        UserInfoModel.Data data = userInfoModel.getData();
                        if (data == null) return;
                        String imageUrl = data.getR1_User().getImageUrl();
                        String nickName = data.getR1_User().getNickname();
                        // Storing the phone in the field is what lets the phone dialog open.
                        phone = data.getR1_User().getPhone();
                        String idCard = data.getR1_User().getIdCard();
                        showCredit(data.getR4_Credit());
                        if (!TextUtils.isEmpty(imageUrl)) {
                            String newUrl = imageUrl.replaceAll("\\/", "/");
                            ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
                            Log.i("Debug", "newUrl:" + newUrl);
                        }
                        // An empty ID card leaves whatever text the view already has, while
                        // nickname and phone fall back to "未填写".
                        if (!TextUtils.isEmpty(idCard)) {
                            mTvIdCard.setText(idCard);
                        }
                        mTvNickName.setText(TextUtils.isEmpty(nickName) ? "未填写" : nickName);
                        mTvPhone.setText(TextUtils.isEmpty(phone) ? "未填写" : phone);
                        // Cached under the key that updataImg reads back when the avatar changes.
                        mACache.put("user_info", data);
                    }
                }
            }
        });

    }

    /**
     * Keeps the score for the credit screen and shows it after the label. For a score of 87 the
     * text is the credit_score string, a space, then "87".
     */
    void showCredit(int score) {
        credit_score = score;
        mTvCreditScore.setText(R.string.credit_score);
        mTvCreditScore.append(" ");
        mTvCreditScore.append(String.valueOf(score));
    }


    @Override
    @Click({R.id.layout_nickname, R.id.layout_phone, R.id.iv_photo})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {

            case R.id.layout_nickname:
                startActivityForResult(new Intent(this, NicknameActivity_.class), REQUEST_NICKNAME);
                break;
            case R.id.layout_phone:
                // Ignored until getUserInfo has supplied a phone number.
                if (phone == null) return;
                if (changPhoneDialog == null) {
                    // Every "*" in the template is replaced with the phone number, and the change
                    // notice goes on a second line.
                    String showPhone =
                            getString(R.string.dialog_change_phone_show).replace("*", phone);
                    String content = showPhone + "\n" + getString(R.string.change_phone_notice);
                    // The first button label is an empty string; only a tap on btn_confirmd opens
                    // the change-phone screen, whose result reloads the profile.
                    changPhoneDialog = new MyCustomDialog(this,
                            new String[]{
                                    "",
                                    getString(R.string.change_phone)
                            }, getString(R.string.phone_now), content,
                            new MyCustomDialog.OnCustomDialogListener() {
                                @Override
                                public void back(View view) {
                                    if (view.getId() == R.id.btn_confirmd) {//确定
                                        Intent intent = new Intent(PersonalDataActivity
                                                .this, ChangePhoneActivity_.class);
                                        startActivityForResult(intent, REQUEST_PHONE);
                                    }
                                }
                            }, R.layout.dialog_change_phone);
                    // Two spans: the first line (the template with the phone filled in) gets the
                    // DialogChangePhoneTextContent1 appearance, then the first occurrence of the
                    // phone in the whole text is coloured with app_style. Example: if the first
                    // line is 16 characters long and the phone starts at index 5, the appearance
                    // covers 0 to 16 and the colour covers 5 to 5 + phone.length().
                    SpannableString spanableInfo = new
                            SpannableString(content);
                    spanableInfo.setSpan(new TextAppearanceSpan
                            (this, R.style.DialogChangePhoneTextContent1), 0, showPhone.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int startIndex = content.indexOf(phone);
                    spanableInfo.setSpan(new ForegroundColorSpan
                            (getResources().getColor(R.color.app_style)), startIndex,
                            startIndex + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    changPhoneDialog.spannableString = spanableInfo;
                }
                // Later taps reuse the dialog built on the first tap.
                changPhoneDialog.show();
                break;
            case R.id.iv_photo:
                pickImage();
                break;
            // Reached only through the listener set in initUI; the score is the value last stored
            // by showCredit.
            case R.id.p_credit_score:
                startActivity(new Intent(this, CreditActivity_.class).putExtra(
                        CreditActivity.keyCreditCode, credit_score));
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still open so the window does not outlive the activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (changPhoneDialog != null) {
            changPhoneDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker runs in single mode, so only the first path is used, turned into a file URI
        // for updataImg.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            mSelectPath = data.getStringArrayListExtra("select_result");
            updataImg(Uri.fromFile(new File(mSelectPath.get(0))));
            Log.i("Debug", mSelectPath.get(0));
        }
        // NicknameActivity returns the new name under "nickname"; it is shown as is, with no
        // reload.
        if (requestCode == REQUEST_NICKNAME && resultCode == RESULT_OK) {
            //修改昵称

            String nickname = data.getStringExtra("nickname");
            mTvNickName.setText(nickname);
        }
        // Reloads the whole profile so the new number replaces the stored phone and its text.
        if (requestCode == REQUEST_PHONE && resultCode == RESULT_OK) {
            //修改手机号码
            getUserInfo(userId);
        }
    }

    /**
     * Uploads the picked image as a Base64 string. It stops early if encoding gives nothing or no
     * user is logged in. On success it also writes the new image URL into the cached "user_info",
     * when there is one, so other screens show the new photo.
     */
    private void updataImg(Uri uri) {
        // The picked image is sent as a Base64 string, not as a file.
        String url = ImageLoaderManager.getBase64Str(uri, this);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!checkLogin()) {
            return;
        }
        apiHelper.updateImg(userId, url, getHttpUIDelegate(), "图片上传中", new ApiCallback<UserImgModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserImgModel userImgModel) {
                super.onApiCallback(response, userImgModel);
                if (response.isSuccessful()) {
                    if (userImgModel == null) {
                        return;
                    }
                    if (userImgModel.code.equals(Config.API_CODE_OK)) {
                        toast("上传成功");

                        // Updates the cached profile so the next read of "user_info" has the new
                        // avatar URL.
                        UserInfoModel.Data data = (UserInfoModel.Data) mACache.getAsObject("user_info");
                        if (data != null) {
                            data.getR1_User().setImageUrl(userImgModel.getData().getR1_ImageUrl());
                            mACache.put("user_info", data);
                        }

                        // Loads the URL returned by the server rather than the local file.
                        ImageLoaderManager.setLoadPhoto(userImgModel.getData().getR1_ImageUrl()
                                .replaceAll("\\/", "/"), mIvPhoto);
                    } else {
                        // A non-OK code shows the server's message; an HTTP failure or a null body
                        // shows nothing.
                        toast(userImgModel.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * Opens a single-image picker with no camera button, or asks for READ_EXTERNAL_STORAGE first
     * on API 16 and above when it is not granted; onRequestPermissionsResult calls this again once
     * access is granted.
     */
    private void pickImage() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, permission) != PackageManager
                .PERMISSION_GRANTED) {
            requestPermission(permission, getString(R.string.mis_permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(false);
            selector.single();
            selector.origin(mSelectPath);
            selector.start(this, REQUEST_IMAGE);

        }
    }
    // Storage Permissions
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * Shows a rationale dialog when the system says one is due, whose OK button then requests the
     * permission, and requests it directly otherwise. The dialog is built once, so the rationale,
     * permission and request code of the first call stay in it.
     */
    private void requestPermission(final String permission, String rationale, final int
            requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.mis_permission_dialog_title)
                        .setMessage(rationale)
                        .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PersonalDataActivity.this,
                                        new String[]{permission}, requestCode);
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // On a grant the picker opens by calling pickImage again; a denial or an empty result
            // array does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();

            }
        } else {
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
