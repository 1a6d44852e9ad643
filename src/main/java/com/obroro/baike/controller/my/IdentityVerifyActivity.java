/*
 * Collects a real name and an ID card number and submits them for identity verification. On
 * success it caches the returned certification value and opens the card purchase result screen.
 * The ID number is normalized and checked locally before the name is checked. Login data from
 * userPreferences must be present before the request is sent; otherwise the user is sent to login.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.wallet.BuyCardResultActivity;
import com.obroro.baike.controller.wallet.BuyCardResultActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AlipayModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {

	@ViewById(R.id.et_realname)
	EditText mEtRealName;
	@ViewById(R.id.et_idcard)
	EditText mEtIdCard;
	private ACache mACache;
    private String logPath="    IdentityVerifyActivity  ";
	@AfterViews
	void initUI() {
		mACache = ACache.get(this);
		StatusUtil.setStatus(this,getResources().getColor(R.color.white),true);
		View mVPhone = findViewById(R.id.identify_phone);
		View mVMember = findViewById(R.id.identify_member);
		View mVIdCard = findViewById(R.id.identify_id_card);
		mVPhone.setSelected(true);
		mVMember.setSelected(true);
		mVIdCard.setSelected(false);
	}

	@Override
	@Click(R.id.btn_confirm)
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			
			String userId = userPreferences.userId().get();
			final String name = mEtRealName.getText().toString();
			//身份证X要大写
			final String idNumber = mEtIdCard.getText().toString();
			// Only a trailing lowercase x triggers replacement, and replace then uppercases every
			// x in the string, so "123x" becomes "123X".
			final String processedId = idNumber.endsWith("x") ? idNumber.replace('x','X') : idNumber;
			if(idNumber!=null){
				// An ID that fails StringUtils.checkIdCard clears the field and leaves the switch
				// before the name is checked.
				if(!StringUtils.checkIdCard(processedId))
				{
					toast(R.string.incorrect_idcard);
					mEtIdCard.setText("");
					break;
				}
			}
			
			if (TextUtils.isEmpty(name)) {
				toast(R.string.not_complete);
			} else {
				// Both userId and the access token must be present; otherwise a toast is shown and
				// the login screen opens instead of calling the API.
				String accessToken = userPreferences.accessToken().getOr(null);
				if (userId != null && accessToken != null) {
					apiHelper.getIdVerify(userId, name, processedId, getHttpUIDelegate(), "认证中", new ApiCallback<AlipayModel>() {
						@Override
						protected void onApiCallback(HttpResponse httpResp, AlipayModel json) {
							super.onApiCallback(httpResp, json);
							if (!httpResp.isSuccessful()) {
								return;
							}
							if (json.code.equals(Config.API_CODE_OK)) {//已认证
								String r1_Certification=json.getData().getR1_Certification();
								// Stores the returned certification value in ACache under key "0".
								mACache.put("0", r1_Certification);
								// A cached MEMBER_LEVEL is forwarded to the result screen when
								// present; the result screen opens either way and this screen
								// closes.
								MemberLevel level =(MemberLevel)mACache.getAsObject("MEMBER_LEVEL");
								if (level!=null)
									startActivity(new Intent(IdentityVerifyActivity.this,BuyCardResultActivity_.class).putExtra(BuyCardResultActivity.keyMemberLevel,level));
								else
									startActivity(new Intent(IdentityVerifyActivity.this,BuyCardResultActivity_.class));
								finish();
							}else {
								toast(json.codeMsg);
							}
						}
					});
				} else {
					toast(R.string.not_login);
					gotoLogin();
				}
			}
			break;
		}
	}

	private void gotoLogin() {
		Intent intent = new Intent(IdentityVerifyActivity.this, LoginActivity_.class);
		// SINGLE_TOP reuses a login activity already at the top of the stack instead of stacking
		// another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
