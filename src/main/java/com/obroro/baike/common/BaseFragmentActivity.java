/*
 * Base FragmentActivity with the same message, dialog and handler helpers as BaseActivity, but
 * without login state, the event bus or back-button wiring. The title bar shows the raw activity
 * title. onCreate clears the window background and creates the ApiHelper. onDestroy marks the
 * handlers made through makeHandler as destroyed and cancels pending requests. BaseFragment
 * reaches toast, dialogApi and getHttpUIDelegate through this class, so fragments share its single
 * Toast and delegate.
 */
package com.obroro.baike.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.util.Refer;

import java.util.ArrayList;

public class BaseFragmentActivity extends FragmentActivity {

	public ApiHelper apiHelper;
	protected ArrayList<BaseHandler> mHandlers;
	protected final Refer<Toast> toast = new Refer<>();
	protected HttpUIDelegate httpUIDelegate;
	protected TextView tv_title;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		tv_title = findViewById_(R.id.tv_title);
		if (tv_title != null) {
			// The raw title is shown here, with no getBarTitle hook.
			tv_title.setText(getTitle());
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		tv_title = findViewById_(R.id.tv_title);
		if (tv_title != null) {
			tv_title.setText(getTitle());
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// The incoming title is passed through unchanged, unlike BaseActivity, which substitutes
		// getBarTitle().
		super.onTitleChanged(title, color);
		if (tv_title != null) {
			tv_title.setText(title);
		}
	}

	public void toast(@StringRes int messageResId) {
		toast(getString(messageResId));
	}

	public void toast(String message) {

		// Created once, then reused through setText, so new messages replace the visible text.
		if (toast.obj == null) {
			toast.obj = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.obj.show();
		} else {
			toast.obj.setText(message);
			toast.obj.show();
		}

	}

	public void dialogApi(BaseDTOModel dto) {
		// The message comes from codeMsg, then from the Config.apiCodeMessages fallback, and
		// error_service covers a null dto. If no text is found, no dialog is shown.
		String message = null;
		if (dto != null) {
			message = dto.codeMsg;
			if (message == null) {
				message = Config.apiCodeMessages.get(dto.code);
			}
		} else {
			message = getString(R.string.error_service);
		}
		if (message != null) {
			dialogMsg(message);
		}
	}

	public void toastApi(BaseDTOModel dto) {
		// Same lookup order as dialogApi, but the message goes to the shared toast.
		String message = null;
		if (dto != null) {
			message = dto.codeMsg;
			if (message == null) {
				message = Config.apiCodeMessages.get(dto.code);
			}
		} else {
			message = getString(R.string.error_service);
		}
		if (message != null) {
			toast(message);
		}
	}

	public void dialogMsg(@StringRes int messageResId) {
		dialogMsg(getString(messageResId));
	}

	public void dialogMsg(String message) {
		new PromptDialog(this).setMessage(message).show();
	}

	public HttpUIDelegate getHttpUIDelegate() {
		// Created lazily and shares the toast holder, so HTTP messages and toast() use the same
		// Toast.
		if (httpUIDelegate == null) {
			httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
		}
		return httpUIDelegate;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		// Gives every inflated SwipeRefreshLayout fixed opaque red, yellow, blue and green ARGB
		// colours.
		if (SwipeRefreshLayout.class.getName().equals(name)) {

			SwipeRefreshLayout swipe = new SwipeRefreshLayout(context, attrs);
			swipe.setColorSchemeColors(0xFFFF0000, 0xFFFFFF00, 0xFF0000FF,
					0xFF00FF00);
			return swipe;
		}
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Clears the background before super.onCreate, as BaseActivity does.
		resetWindowsBackground();
		super.onCreate(savedInstanceState);
		createApiHelper();
	}

	protected void resetWindowsBackground() {
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handlers are flagged before the list is dropped, and in-flight API calls are then
		// cancelled.
		if (mHandlers != null) {
			for (BaseHandler handler : mHandlers) {
				handler.isDestroy = true;
			}
			mHandlers = null;
		}
		if (apiHelper != null) {
			apiHelper.cancelAll();
		}
	}



	protected void createApiHelper() {
		apiHelper = new ApiHelper(this);
	}

	public BaseHandler makeHandler(Handler.Callback callback) {
		if (mHandlers == null) {
			mHandlers = new ArrayList<>();
		}
		// The NULL-callback handler is kept once, at index 0, and built on the main Looper. For
		// example, two calls with NULL return the same handler.
		if (callback == BaseHandler.NULL) {
			if (mHandlers.isEmpty()
					|| mHandlers.get(0).callback != BaseHandler.NULL) {
				// Keep a single NULL-callback handler at the head of the list.
				BaseHandler handler = new BaseHandler(Looper.getMainLooper(),
						callback);
				mHandlers.add(0, handler);
				return handler;
			}
			return mHandlers.get(0);
		}
		// Handlers for other callbacks use the callback-only constructor rather than being given
		// the main Looper explicitly.
		BaseHandler handler = new BaseHandler(callback);
		mHandlers.add(handler);
		return handler;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Nullable
	public <T extends View> T findViewById_(@IdRes int id) {
		// The cast to T is unchecked, so a type mismatch fails where the result is used.
		return super.findViewById(id);
	}

}
