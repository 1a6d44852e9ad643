/*
 * Activity built from the set-bank layout through AndroidAnnotations; once its views are bound it
 * only sets the status bar to the white colour resource.
 */
package com.obroro.baike.controller.my;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_set_bank_activity)
public class SetBankActivity extends BaseBackActivity {

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
    }
}
