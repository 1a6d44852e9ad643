/*
 * Lets the user view and save the bank card used for receiving money. The view is built once and,
 * unless setGetBankInfo(false) was called, the saved card is fetched from the server and shown in
 * the form. When the card-number field loses focus, the bank name is looked up locally through
 * BanckUtil; the confirm button validates the form and sends it with saveBankCard. onAttach must
 * run before onCreateView because it sets the context and the HTTP UI delegate that both requests
 * use, and onDetach clears them. With layout_identify_set_bank set through setResource, the
 * activity is finished once a save response arrives.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BankInfo;
import com.obroro.baike.model.BankInfoModel;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.BanckUtil;
import com.obroro.baike.util.Refer;

////  设置银行卡信息（收款银行卡、账号的设置）
public class SetBankFragment extends Fragment  {



    private EditText etBankNumber;
    private EditText etUserName;

    /**
     * Values from the last read of the form. bankName comes from BanckUtil, not from the user, and
     * is null when the number matches no known bank.
     */
    private String bankNumber,userName,bankName;

    private View btCommit;

    private Context context;
    private String token, userId;

    private ApiHelper apiHelper;

    /**
     * Layout id to inflate, where -1 means the default set-bank layout; it takes effect only if
     * setResource is called before the view is first built.
     */
    private int resource = -1;

    private TextView tvBankName;
    private View mainView;

    private UserPreferences userPreferences;

    /**
     * When false, the form starts empty and no saved card is fetched.
     */
    private boolean getBankInfo = true;

    private HttpUIDelegate delegate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The view is cached, so a re-created view keeps its typed text and the saved card is not
        // fetched a second time.
        if(mainView==null) {
            if(resource==-1) {
                resource = R.layout.layout_set_bank_fragment;
            }
            mainView = inflater.inflate(resource, null, true);

            etBankNumber = (EditText) mainView.findViewById(R.id.set_bank_bank_no);
            etUserName = (EditText) mainView.findViewById(R.id.set_bank_owner_name);
            btCommit = mainView.findViewById(R.id.set_bank_confirm);
            tvBankName = (TextView) mainView.findViewById(R.id.tv_bank_name);

            // The bank name is looked up when the user leaves the card field, so it can show
            // before Confirm is tapped.
            etBankNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        getBankName();
                    }
                }
            });


            btCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitInfo();
                }
            });

            userPreferences = new UserPreferences(getActivity().getApplicationContext());
            // Uses the context from onAttach, which runs before onCreateView.
            apiHelper = new ApiHelper(context);

            token = userPreferences.accessToken().get();
            userId = userPreferences.userId().get();
            // bankInfo is cleared before the fetch, so commitInfo skips its unchanged-card check
            // until a saved card has been loaded.
            bankInfo = null;
            if(getBankInfo) {
                apiHelper.getBank(userId, delegate, "", new ApiCallback<BankInfoModel>() {
                    @Override
                    public void onApiCallback(HttpResponse res, BankInfoModel bankInfoModel, boolean isDestroy) {
                        super.onApiCallback(res, bankInfoModel, isDestroy);
                        if (res.isSuccessful()) {
                            if (bankInfoModel == null) {
                                return;
                            }

                            if (Config.API_CODE_OK.equals(bankInfoModel.code)) {
                                if (bankInfoModel.getData() != null && !TextUtils.isEmpty(bankInfoModel.getData().getR1_BankCard())) {
                                    // When isDestroy is true the screen has gone away, and the
                                    // views are not touched.
                                    if(!isDestroy) {
                                        etBankNumber.setText(bankInfoModel.getData().getR1_BankCard());
                                        etUserName.setText(bankInfoModel.getData().getR3_BankUser());
                                        tvBankName.setText(bankInfoModel.getData().getR2_BankName());
                                        // Kept so that commitInfo can refuse to save the same card
                                        // number again.
                                        bankInfo = bankInfoModel.getData();
                                    }else {
                                        Log.i("mTag", "onApiCallback: destroy");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        return mainView;
    }



    @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            this.context = context;
            // Both requests use this delegate to show and hide their progress dialog.
            delegate = new DefaultHttpUIDelegate(context, new Refer<>());

        }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        // Hides any dialog left open by a pending request before the delegate is dropped.
        if(delegate!=null)delegate.hideDialog(null,"");
        delegate = null;
    }

    public void setResource(int resource){
        this.resource = resource;
    }

    void toast(int resId) {
            Toast.makeText(context, getString(resId), Toast.LENGTH_SHORT).show();
        }

        void toast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        void getBankName(){
            bankNumber = etBankNumber.getText().toString();
            Log.i("mTag", "getBankName: " + bankNumber);

            // When no bank matches, bankName is cleared but the label keeps its last text;
            // commitInfo clears the label in that case.
            BanckUtil.Bank bank= BanckUtil.getNameOfBank(bankNumber,context);

            if(bank==null){
                bankName = null;
            }else {
                bankName = bank.getBankName();
                tvBankName.setText(bankName);
            }
        }

        /**
         * The last card loaded from the server, or null if none was loaded.
         */
        BankInfo bankInfo;

        /**
         * Checks run in this order and stop at the first failure with a toast: same card as saved,
         * empty number, empty name, unknown bank, not logged in. The bank name is looked up again
         * here instead of reusing getBankName's result, because the card field may never have lost
         * focus.
         */
        void commitInfo() {
            bankNumber = etBankNumber.getText().toString();
            userName = etUserName.getText().toString();
            if(bankInfo!=null) {
                if(bankNumber.equals(bankInfo.getR1_BankCard())){
                    toast(R.string.bank_card_no_change);
                    return;
                }
            }
            if(TextUtils.isEmpty(bankNumber)) {
                toast(R.string.bank_null);
                return;
            }
            if(TextUtils.isEmpty(userName)){
                toast(R.string.name_null);
                return;
            }

            if(!TextUtils.isEmpty(bankNumber)){
                BanckUtil.Bank bank= BanckUtil.getNameOfBank(bankNumber,context);

                if(bank==null){
                    bankName = null;
                }else {
                    Log.i("mTag", "commitInfo: has bank "+bankName);
                    bankName = bank.getBankName();
                }
            }

            if(TextUtils.isEmpty(bankName)){
                tvBankName.setText("");
                toast(R.string.bank_name_null);
                return;
            }else {
                tvBankName.setText(bankName);
            }


            // This check fails silently: without a token and user id, no toast is shown and
            // nothing is sent.
            if (!checkLogin()) {
                return;
            }
            Log.i("mTag", "commitInfo: ");
            apiHelper.saveBankCard(userId, bankNumber, bankName, userName, delegate,"", new ApiCallback<BaseDTOModel>() {
                @Override
                public void onApiCallback(HttpResponse res,BaseDTOModel resData,boolean isDestroy) {
                    super.onApiCallback(res,resData,isDestroy);


                    // Once the screen is gone (the fragment detached, its context cleared) nothing
                    // is shown.
                    if (res.isSuccessful() && !isDestroy) {
                        if (resData == null) {
                            return;
                        }

                        // Any other server code shows the server's own message.
                        if (Config.API_CODE_OK.equals(resData.code)) {
                            toast(R.string.success_save_bank);
                        } else {
                           toast(resData.codeMsg);
                        }

                        // The activity is finished whether or not the server accepted the card.
                        if(resource == R.layout.layout_identify_set_bank&&!isDestroy){
                            getActivity().finish();
                        }
                    }
                }
            });

        }


        /**
         * Uses the token and user id read from preferences when the view was built; a null or
         * empty value counts as logged out.
         */
        boolean checkLogin() {
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
                return false;
            }
            return true;
        }

    public void setGetBankInfo(boolean getBankInfo) {
        this.getBankInfo = getBankInfo;
    }
}
