/*
 * Shows a static page defined entirely by its layout, and once the views are bound it styles the
 * status bar with a white colour through StatusUtil.
 */
package com.obroro.baike.controller.my;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_about_camel)
public class AboutCamelActivity extends BaseBackActivity{

    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this,"#FFFFFF",true);
    }
}
