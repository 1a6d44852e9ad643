/*
 * Shows dividend details for this month and next month in one container, with a RadioGroup
 * switching between two DividendFragment instances. Each tab change first checks login. It then
 * detaches the visible month fragment and attaches or creates the other. Fragments are created on
 * first use and tagged "thisMonth" and "nextMonth", so initUi can take them over after recreation.
 */
package com.obroro.baike.controller.membership;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.Fragment.DividendFragment;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 *  股利明细页面
 */
@EActivity(R.layout.dividend_detial_activity)
public class DividendDetailActivity extends BaseBackActivity {
    private RadioGroup radioGroup;
    private FragmentManager fragmentManager;
    private DividendFragment thisMonth;
    private DividendFragment nextMonth;
    private String TAG = "DividendDetailActivity";

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.dividend_bg), false);
        radioGroup = (RadioGroup) findViewById(R.id.dividend_detail_radio_group);
        fragmentManager = getFragmentManager();
        // On a recreation the fragment manager has restored the month fragments: they are taken
        // over, and next month's is told its month again.
        thisMonth = (DividendFragment) fragmentManager.findFragmentByTag("thisMonth");
        nextMonth = (DividendFragment) fragmentManager.findFragmentByTag("nextMonth");
        if (nextMonth != null) nextMonth.setCurrentShow(DividendFragment.nextMonth);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Log.i("mTag","onCheckedChanged: ");
                if (!checkLogin()) return;
                // The first child stands for this month. Any other checked id, including the -1 of
                // a cleared group, shows next month.
                if (radioGroup.getChildAt(0) != null && checkedId == radioGroup.getChildAt(0).getId()) {
                    getDividendDetailRecordThisMonth();
                } else {
                    getDividendDetailRecordNextMonth();
                }
            }
        });
        // If this button was not yet checked, check() fires the listener, which loads this month.
        // The explicit call below then finds the fragment present and commits an empty
        // transaction.
        radioGroup.check(R.id.dividend_rb_this_month);
        getDividendDetailRecordThisMonth();
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
    }

    /*
     * 获取本月股利明细
     */
    private void getDividendDetailRecordThisMonth() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is added only once and afterwards only reattached, so its state survives
        // tab switches.
        if (thisMonth == null) {
            thisMonth = new DividendFragment() ;
            thisMonth.setCurrentShow(DividendFragment.currentMonth);
            ft = fragmentManager.beginTransaction();
            ft.add(R.id.dividend_detail_container,thisMonth, "thisMonth");
        }else {
            if (thisMonth.isDetached()){
                ft.attach(thisMonth);
            }
        }
        if (nextMonth!= null && !nextMonth.isDetached()){
            ft.detach(nextMonth);
        }
        // Lets the switch run after state has been saved; the change is then lost if the activity
        // is restored from that state.
        ft.commitAllowingStateLoss();
    }

    /*
     *  获取下个月股利明细
     */
    private void getDividendDetailRecordNextMonth() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (thisMonth!= null && !thisMonth.isDetached()) {
            ft.detach(thisMonth);
        }
        // The month is set before add so the new fragment knows which month to show.
        if (nextMonth != null && nextMonth.isDetached()) {
            ft.attach(nextMonth);
        } else if (nextMonth == null){
            nextMonth = new DividendFragment() ;
            nextMonth.setCurrentShow(DividendFragment.nextMonth);
            ft.add(R.id.dividend_detail_container,nextMonth, "nextMonth");
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
    }
    /**
     * Adds space pixels above every item except the first, giving gaps between items but none at
     * the top of the list.
     */
    public static class Decoration extends RecyclerView.ItemDecoration {
        private int space;
        Decoration(int space) {
            this.space = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = space;
            }
        }
    }
}
