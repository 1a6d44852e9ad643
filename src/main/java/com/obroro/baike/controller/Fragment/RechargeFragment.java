/*
 * Shows the user's balance and a two-column grid of recharge amounts to pick from. onCreateView
 * builds a new view each time and takes the HTTP UI delegate from the hosting BaseActivity. It
 * then asks for the balance, only when a user id was saved along with an access token, and for the
 * list of amounts. The balance comes from the activity's intent when the intent carries one, and
 * otherwise from the user info request, which also caches the user data. Tapping an amount toggles
 * it as the single selection and sets payAmount, and onDetach drops the context and helpers.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.common.recyclerview.SpaceItemDecoration;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.RechargeModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.DisplayUtil;

import java.util.ArrayList;

/**
 * 充值和提现的主要部分 UI
 */

public class RechargeFragment extends Fragment  {

    private RecyclerView recyclerView;
    /**
     * Amount of the selected item, or 0 when none is selected.
     */
    public float payAmount = 0f;//充值的金额
    //ApiHelper
    private ApiHelper apiHelper;
    //展示器HttpUIDelegate
    private  HttpUIDelegate delegate;
    //比较getAmout获取成功的结果
    private Float amount = null;
    //内容MainView
    private View mainView;
    //显示金额用户的余额
    private TextView rechargeTvAmount;
    //提供器Context
    private Context context;
    //判断要不要重新获取Amount
    private String userId;
    private ACache mACache;
    /**
     * Items shown in the grid. Each successful amounts reply replaces the list, and clearChecked
     * changes the items in place.
     */
    ArrayList<RechargeModel.RechargeItem> list;
    private UserPreferences userPreferences;
    private RechargeActivity.AmountAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i("mTag", "onCreateView: on create view main view is null ? "+(mainView==null));
            // Rebuilt on every call, so each call reloads the amounts and may request the balance
            // again.
            mainView = inflater.inflate(R.layout.layout_recharge,null,true);
            recyclerView = (RecyclerView) mainView.findViewById(R.id.rv_check);
            rechargeTvAmount = (TextView) mainView.findViewById(R.id.recharge_tv_amount);
            list = new ArrayList<>();
            delegate = null;
            apiHelper = null;
            // The context from onAttach is used when set, with the activity as the fallback;
            // having neither aborts with an exception.
            if (context == null) {
                context = getActivity();
            }
            if(context ==null){
                Log.e("mTag", "onCreateView: context is null !");
                throw new RuntimeException("context is null at recharge framgent !");
            }

            apiHelper = new ApiHelper(context);
            userPreferences = new UserPreferences(getActivity().getApplicationContext());
            mACache = ACache.get(context);

            // The cast requires the host to be a BaseActivity; any other host throws
            // ClassCastException.
            delegate = getHttpUIDelegate((BaseActivity) (context));
            if (!TextUtils.isEmpty(userPreferences.accessToken().get())) {
                userId = userPreferences.userId().get();
            }

            if (!TextUtils.isEmpty(userId)) {
                getAmount((Activity) context, userId, delegate);
            }

            getRechargeInfo(apiHelper, delegate);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private HttpUIDelegate getHttpUIDelegate(BaseActivity activity) {
        return activity.getHttpUIDelegate();
    }
    void initRecyclerView(Context context, ArrayList<RechargeModel.RechargeItem> list) {
        // Two columns, with 10 dp of spacing converted to pixels.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(context, 10)));
        mAdapter = new RechargeActivity.AmountAdapter(R.layout.amount_item, list, context);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                RechargeModel.RechargeItem rechargeItem = (RechargeModel.RechargeItem) adapter.getItem(position);
                payAmount = rechargeItem.getRenum();
                clearChecked(payAmount);
                if (!rechargeItem.isCheck()) payAmount = 0;
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Toggles every item whose amount exactly equals payAmount and unchecks the rest, so at most
     * one distinct amount is checked at a time.
     */
    private void clearChecked(float payAmount){
        for (int i= 0; i < list.size(); i++){
            if(payAmount==list.get(i).getRenum()){
                if(list.get(i).isCheck()){
                    list.get(i).setCheck(false);
                }else{
                    list.get(i).setCheck(true);
                }
            }else{
                list.get(i).setCheck(false);
            }
        }
    }
    private void initAmount(ArrayList<RechargeModel.RechargeItem> list){
        if (list== null)return;
        initRecyclerView(context,list);
    }
    private void getAmount(Activity activity, String  userId, HttpUIDelegate delegate){
        // 先使用intent里传入的金额，没有时再请求用户信息
        if(amount == null && activity.getIntent().hasExtra(RechargeActivity.AMOUNT)){

            float amount = 0f;
            try {
                amount = activity.getIntent().getFloatExtra(RechargeActivity.AMOUNT, -1f);
            }catch (NumberFormatException e){
                amount = 0f;
            }
            if(amount !=-1f) {
                rechargeTvAmount.setText(amount+ getString(R.string.yuan));
                return;
            }
        }

        // Skips the request when there is no user id, no saved access token or no delegate.
        if(userId==null)return;
        if(userPreferences.accessToken().getOr(null) ==null)return;

        if(delegate ==null) return;
        // On an OK reply the user data is cached under "user_info", and the balance is shown as
        // the parsed money followed by the currency unit. Money text that does not parse as a
        // float leaves the display unchanged.
        apiHelper.getUserInfo(userId, this.delegate, getString(R.string.geting_amount), new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse rsp, UserInfoModel userInfoModel) {
                super.onApiCallback(rsp, userInfoModel);

                if (rsp.isSuccessful()) {
                    if (userInfoModel == null) return;
                    if (userInfoModel.code.equals(Config.API_CODE_OK)) {
                        final UserInfoModel.Data data = userInfoModel.getData();
                        if(data ==null) return;
                        mACache.put("user_info", data);
                        String money = data.getR2_Money();
                        if(money!=null){
                            try {
                                amount = Float.parseFloat(money);
                                rechargeTvAmount.setText(String.valueOf(amount));
                                rechargeTvAmount.append(getString(R.string.yuan));
                            }catch (NumberFormatException e){
                                return;
                            }

                        }

                    }
                }
            }
        });
    }
    private void getRechargeInfo(ApiHelper apiHelper, HttpUIDelegate httpUIDelegate){
        // Without a helper or a delegate no amounts are loaded, and the grid stays empty.
        if (apiHelper==null || httpUIDelegate==null){return;}
        apiHelper.getRechargeAmounts(httpUIDelegate, new ApiCallback<RechargeModel>() {
            @Override
            protected void onApiCallback(HttpResponse rsp, RechargeModel rechargeModel) {
                super.onApiCallback(rsp, rechargeModel);
                if(rsp.isSuccessful()){
                    if (rechargeModel==null) return;
                    // A null data list leaves the grid unbuilt, because initAmount returns early.
                    list = rechargeModel.getData();
                    initAmount(list);
                }else{
                    // A failed reply only shows a toast, which is skipped once the fragment is
                    // detached.
                    toast(getString(R.string.erro_onrespond));
                }

            }
        });
    }
    /**
     * Does nothing after onDetach, which clears context.
     */
    public void toast(String string) {
        if(context ==null) return;
        Toast.makeText(context,string, Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        apiHelper =null;
        delegate = null;
        userId = null;
        mACache = null;
        userPreferences = null;
    }
    private static class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }
}
