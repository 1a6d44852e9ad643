/*
 * Lists the logged-in user's messages and opens a tapped message's detail address in
 * UserGuideActivity_. initUI sets up spacing, click handling and refresh, then follows the login
 * state. The showLogin override fetches with getMsg, and the showLogOut override installs an empty
 * list with showNoMsg. Every load replaces the adapter rather than updating it. The empty view
 * comes from RefundDetailActivity's adapter helper, with this screen's message and image.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.BaseRvViewHolder;
import com.obroro.baike.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.baike.controller.wallet.RefundDetailActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MsgListModel;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的消息
 */
@EActivity(R.layout.activity_my_msg)
public class MyMsgActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener {


    @ViewById(R.id.rv_msg)
    RecyclerView mRvMsg;
    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    private MsgAdapter mAdapter;


    @AfterViews void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mRvMsg.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(this, 10.0F)));
        // On tap, the item at the touched position supplies the detail string and title, passed to
        // UserGuideActivity_ as the "url" and "title" extras.
        mRvMsg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                MsgListModel.Data.R1_MsgList msg = (MsgListModel.Data.R1_MsgList) adapter.getItem(position);
                String detail = msg.getDetail().replaceAll("\\/", "/");
                String msgTitle = msg.getMsgTitle();
                Log.i(TAG, "onSimpleItemClick: "+detail);
                Intent intent = new Intent(MyMsgActivity.this, UserGuideActivity_.class);
                intent.putExtra("url", detail);
                intent.putExtra("title", msgTitle);
                startActivity(intent);
            }
        });
        swipeRefresh.setOnRefreshListener(this);
        // showLogin is called with null. This override ignores the argument and only hands it to
        // the base class before fetching.
        if (checkLogin()) {
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    /**
     * Runs the base class's login handling first, then fetches, so any later call to showLogin
     * also reloads the list.
     */
    @Override
    protected void showLogin(LoginModel.Data login) {
        super.showLogin(login);
        getMsg();
    }

    /**
     * After the base class's logout handling, the list is replaced with an empty one so no earlier
     * messages remain visible.
     */
    @Override
    protected void showLogOut() {
        super.showLogOut();
        showNoMsg();
    }

    /**
     * The whole list is fetched at once with no paging. A non-OK code or an unsuccessful response
     * falls back to the empty list, but a null model on a successful response returns and leaves
     * the current adapter in place.
     */
    private void getMsg() {
        if (!checkLogin()) return;
        apiHelper.getMsg(userId, getHttpUIDelegate(), getString(R.string.process_get_message), new ApiCallback<MsgListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MsgListModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    if (model == null) {
                        return;
                    }
                    if (model.code.equals(Config.API_CODE_OK)) {
                        List<MsgListModel.Data.R1_MsgList> r1_msgList = model.getData().getR1_MsgList();
                        mRvMsg.setLayoutManager(new LinearLayoutManager(MyMsgActivity.this));
                        mAdapter = new MsgAdapter(R.layout.layout_msg_item, r1_msgList);
                        mAdapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvMsg.getParent(), getString(R.string.record_no_message), R.drawable.no_news, MyMsgActivity.this));
                        mRvMsg.setAdapter(mAdapter);
                    } else {
                        showNoMsg();
                    }
                } else {
                    showNoMsg();
                }
            }
        });
    }

    /**
     * Installs a new adapter over an empty list so the empty view with the no-news image is shown.
     */
    private void showNoMsg() {
        mRvMsg.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MsgAdapter(R.layout.layout_msg_item, new ArrayList<>());
        mAdapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvMsg.getParent(), getString(R.string.record_no_message), R.drawable.no_news, MyMsgActivity.this));
        mRvMsg.setAdapter(mAdapter);
    }


    @Override
    public void onRefresh() {
        getMsg();
        // The spinner is cleared right after the request is issued, not when the response arrives.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * 消息适配器
     */
    private class MsgAdapter extends BaseQuickAdapter<MsgListModel.Data.R1_MsgList, BaseRvViewHolder> {

        MsgAdapter(int layoutResId, List<MsgListModel.Data.R1_MsgList> dataList) {
            super(layoutResId, dataList);
        }

        @Override
        protected BaseRvViewHolder createBaseViewHolder(View view) {
            return new BaseRvViewHolder(view);
        }

        @Override
        protected void convert(BaseRvViewHolder helper, MsgListModel.Data.R1_MsgList item) {
            // Binds each row's title, intro and image; the image address goes to setBigImageURL.
            helper.setText(R.id.tv_msg_title, item.getMsgTitle())
                    .setText(R.id.tv_msg_intro, item.getMsgIntro());
            helper.setBigImageURL(R.id.iv_msg, item.getImgUrl().replaceAll("\\/", "/"));
        }
    }


}
