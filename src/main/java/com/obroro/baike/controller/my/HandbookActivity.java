/*
 * Handbook screen that sets a white status bar color; its only action opens the full question list
 * from the layout_allquestion row.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.callcenter.AllQuestionActivity_;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_handbook)
public class HandbookActivity extends BaseBackActivity {
	@AfterViews
	void initUI(){
		StatusUtil.setStatus(this,"#FFFFFF",true);
	}
	
	@Override
	@Click(R.id.layout_allquestion)
	public void onClick(View v) {
		// The base class handles the click first; only layout_allquestion is acted on here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.layout_allquestion:
			startActivity(new Intent(this, AllQuestionActivity_.class));
			break;
		}
	}
}
