/*
 * Base activity whose back button uses the activity itself as its click listener, where back()
 * finishes after any exit transition. The button is hidden when a subclass sets backVisible to
 * false before calling the layout-id setContentView.
 */
package com.obroro.baike.common;

import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.obroro.baike.R;

/**
 * 默认带后退按钮的Activity
 * 
 */
public class BaseBackActivity extends BaseActivity implements View.OnClickListener {
	View iv_back;
	protected boolean backVisible = true;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		iv_back = findViewById_(R.id.iv_back);
		// backVisible is read only here, so it must be set before this call. The View overload
		// ignores it.
		if (!backVisible && iv_back != null) {
			iv_back.setVisibility(View.GONE);
		}
		if (iv_back != null) {
			// This replaces the listener that BaseActivity set on the same button.
			iv_back.setOnClickListener(this);
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		iv_back = findViewById_(R.id.iv_back);
		if (iv_back != null) {
			iv_back.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_back) {
			back();
		}
	}

	@Override
	protected void back() {
		// Plays the exit transition, if there is one, before finishing.
		ActivityCompat.finishAfterTransition(this);
	}

}
