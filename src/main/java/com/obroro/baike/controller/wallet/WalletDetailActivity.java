/*
 * Hosts two tabbed lists of wallet records, expense and pay, each a WalletDetailFragment, switched
 * by a radio group. Selecting a tab hides the other fragment and its container child. The selected
 * fragment is then added on first use or shown again, so each is created once and kept alive while
 * hidden. Checking the first radio button at start-up opens the expense tab. The pay fragment is
 * always given type 1.
 */
package com.obroro.baike.controller.wallet;

import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseFragmentActivity;
import com.obroro.baike.controller.Fragment.WalletDetailFragment;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_wallet_detail)
public class WalletDetailActivity extends BaseFragmentActivity {

    /**
     * Child 0 holds the expense content and child 1 the pay content; each is hidden or shown
     * together with its fragment.
     */
    private LinearLayout layoutFragment = null;
    private WalletDetailFragment expenseFragment = null;
    private WalletDetailFragment payFragment = null;
    private FragmentManager manager;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        layoutFragment = (LinearLayout) findViewById(R.id.layout_manage);
        // On a recreation the fragment manager has restored the tabs' fragments: they are taken
        // over, and the pay one is told its type again.
        manager = getSupportFragmentManager();
        // Tags "0" and "1" match the tags used when the fragments are added below.
        expenseFragment = (WalletDetailFragment) manager.findFragmentByTag("0");
        payFragment = (WalletDetailFragment) manager.findFragmentByTag("1");
        if (payFragment != null) payFragment.setType(1);
        RadioGroup rg = (RadioGroup) findViewById(R.id.rb);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (group.getChildAt(0).getId() == checkedId) {
                    showExpenseFragment();
                } else {
                    showPayFragment();
                }
            }
        });
        // Checking the first button fires the listener, which shows the expense fragment without a
        // separate call.
        rg.check(rg.getChildAt(0).getId());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void showExpenseFragment() {
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (payFragment != null) {
            layoutFragment.getChildAt(1).setVisibility(View.GONE);
            fragmentTransaction.hide(payFragment);
        }
        if (expenseFragment == null) {
            expenseFragment = new WalletDetailFragment();
            // A newly added fragment is visible by default. Its container is set back to VISIBLE
            // only when an existing fragment is shown again.
            fragmentTransaction.add(R.id.real_content, expenseFragment, "0");

        } else {
            layoutFragment.getChildAt(0).setVisibility(View.VISIBLE);
            fragmentTransaction.show(expenseFragment);
        }
        // commitAllowingStateLoss lets the switch run even after the activity state has been
        // saved, but the change can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    void showPayFragment() {
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (expenseFragment != null) {
            layoutFragment.getChildAt(0).setVisibility(View.GONE);
            fragmentTransaction.hide(expenseFragment);
        }
        if (payFragment == null) {
            payFragment = new WalletDetailFragment();
            // The type is set before the fragment is added, so it is already in place when the
            // fragment starts.
            payFragment.setType(1);
            fragmentTransaction.add(R.id.pay_layout, payFragment, "1");
        } else {
            layoutFragment.getChildAt(1).setVisibility(View.VISIBLE);
            fragmentTransaction.show(payFragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }
}
