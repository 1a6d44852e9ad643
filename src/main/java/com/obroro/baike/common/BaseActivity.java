/*
 * Base class for plain activities. onCreate clears the window background, builds an ApiHelper,
 * loads the saved token and user id, and registers with the event bus; onDestroy undoes these
 * steps. setContentView binds the shared title bar and back button. The toast and dialog helpers
 * turn API results into user messages. makeHandler keeps a record of every BaseHandler it creates,
 * so that they can all be marked destroyed later. Login and logout events keep token and userId up
 * to date, and subclasses react through the showLogin and showLogOut hooks.
 */
package com.obroro.baike.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.UnlockHttpDelegate;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.Refer;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends Activity {

	/**
	 * Bound to the looper of the thread that creates the activity, which is the main thread. It
	 * runs the delayed login redirect.
	 */
	private Handler handler = new Handler();
	protected String token;
	protected String userId;
	public ApiHelper apiHelper;
	protected ArrayList<BaseHandler> mHandlers;
	/**
	 * One shared Toast holder. It is also passed to the HTTP delegates, so every message reuses
	 * the same toast.
	 */
	protected final Refer<Toast> toast = new Refer<>();
	/**
	 * Built on the first call to getUnlockHttpDelegate and kept after that.
	 */
	private UnlockHttpDelegate unlockHttpDelegate = null;

	protected UserPreferences userPreferences;
	protected HttpUIDelegate httpUIDelegate;
	protected ACache mACache;

	protected TextView tv_title;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		tv_title = findViewById_(R.id.tv_title);
		if (tv_title != null) {
			// The bar shows getBarTitle(), not the raw title, so subclasses can change the text.
			tv_title.setText(getBarTitle());
		}
		View iv_back = findViewById_(R.id.iv_back);
		if (iv_back != null) {
			// This listener is replaced if a subclass sets its own listener after this call.
			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					back();
				}
			});
		}
	}

	/**
	 * The default just finishes the activity; subclasses override it to change what back does.
	 */
	protected void back() {
		finish();
	}

	protected CharSequence getBarTitle() {

		return getTitle();
	}

	protected void resetWindowsBackground() {
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Unlike the layout-id overload, this overload does not wire the back button.
		tv_title = findViewById_(R.id.tv_title);
		if (tv_title != null) {
			tv_title.setText(getBarTitle());
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// Both the system title and the bar use getBarTitle() and ignore the incoming title. With
		// the default getBarTitle, setTitle("X") still shows X, because getTitle() already returns
		// the new value.
		super.onTitleChanged(getBarTitle(), color);
		if (tv_title != null) {
			tv_title.setText(getBarTitle());
		}
	}

	@Nullable
	public <T extends View> T findViewById_(@IdRes int id) {
		// The cast to T is unchecked, so asking for the wrong view type fails with
		// ClassCastException where the result is used.
		return super.findViewById(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void toast(@StringRes int messageResId) {
		toast(getString(messageResId));
	}

	public void toast(String message) {

		// The first call creates the toast, and later calls only change its text. A quick run of
		// messages therefore replaces the text shown rather than queuing new toasts.
		if (toast.obj == null) {
			toast.obj = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.obj.show();
		} else {
			toast.obj.setText(message);
			toast.obj.show();
		}

	}

	public void dialogMsg(@StringRes int messageResId) {
		dialogMsg(getString(messageResId));
	}

	public void dialogMsg(String message) {
		new PromptDialog(this).setMessage(message).show();
	}

	public void dialogApi(BaseDTOModel dto) {
		// The message comes from dto.codeMsg first, then from Config.apiCodeMessages by code, and
		// for a null dto from error_service. For example, code "10010" with a null codeMsg shows
		// the mapped text, while an unknown code with no codeMsg shows nothing.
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

	public HttpUIDelegate getHttpUIDelegate() {
		if (httpUIDelegate == null) {
			httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
		}
		return httpUIDelegate;
	}

	public UnlockHttpDelegate getUnlockHttpDelegate(Handler handler, String lockNumber) {
		// Only the handler and lockNumber of the first call are used; later arguments are ignored.
		if (unlockHttpDelegate == null) {
			unlockHttpDelegate = new UnlockHttpDelegate(this, toast, handler,
					lockNumber);
		}
		return unlockHttpDelegate;
	}

	public void showSoftInput(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing the keyboard is skipped when the view is not yet attached to a window.
		if (imm != null && view.getWindowToken()!=null) {
			imm.showSoftInput(view, 0);
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		// Layout inflation of SwipeRefreshLayout is intercepted here to give every one a colour
		// scheme: the app_style colour, then opaque yellow, blue and green ARGB.
		if (SwipeRefreshLayout.class.getName().equals(name)) {

			SwipeRefreshLayout swipe = new SwipeRefreshLayout(context, attrs);
			swipe.setColorSchemeColors(getResources().getColor(R.color.app_style),
					0xFFFFFF00, 0xFF0000FF, 0xFF00FF00);
			return swipe;
		}
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the transparent background is in place before the
		// activity is set up.
		resetWindowsBackground();
		super.onCreate(savedInstanceState);
		createApiHelper();
		mACache = ACache.get(this);
		userPreferences = new UserPreferences(getApplicationContext());
		token = userPreferences.accessToken().get();
		// userId is read only when a token exists. Without a token both values stay null, and
		// checkLogin returns false.
		if (!TextUtils.isEmpty(token)) {
			userId = userPreferences.userId().get();
		}
		// Registration is needed for getEvenString and getEvenLogin to receive events. It is
		// reversed in onDestroy.
		EventUtil.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Every handler made by makeHandler gets isDestroy set before the list is dropped.
		if (mHandlers != null) {
			for (BaseHandler handler : mHandlers) {
				handler.isDestroy = true;
			}
			mHandlers = null;
		}

		if (apiHelper != null) {
			// Requests still in flight are cancelled so their results do not reach a destroyed
			// activity.
			apiHelper.cancelAll();
		}
		handler.removeCallbacks(null);
		EventUtil.unregister(this);
	}

	protected void createApiHelper() {
		apiHelper = new ApiHelper(this);
	}

	public BaseHandler makeHandler(Handler.Callback callback) {
		if (mHandlers == null) {
			mHandlers = new ArrayList<>();
		}
		// Compared by identity. At most one NULL-callback handler exists, and it sits at index 0.
		// For example, the calls NULL, cb, NULL build the list [NULL handler, cb handler], and the
		// third call returns the first handler.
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
		BaseHandler handler = new BaseHandler(Looper.getMainLooper(), callback);
		mHandlers.add(handler);
		return handler;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected boolean checkLogin() {
		return checkLogin(false);
	}

	protected boolean checkLogin(boolean redirectIfNotLogin) {
		// Logged in means both token and userId are non-empty.
		boolean loggedIn = (!TextUtils.isEmpty(token))
				&& (!TextUtils.isEmpty(userId));
		if (redirectIfNotLogin && !loggedIn) {
			toast(R.string.not_login);

			// The toast is shown first, and LoginActivity_ starts 2000 ms later on the main-thread
			// handler.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(BaseActivity.this,
							LoginActivity_.class));
				}
			}, 2000);
		}
		return loggedIn;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEvenString(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}
		// Any tag beginning with "LOG_OUT" clears the credentials before the showLogOut hook runs.
		if (tag.startsWith("LOG_OUT")) {
			token = null;
			userId = null;
			showLogOut();
		}

	}

	protected void showLogOut(){

	}
	/**
	 * No threadMode is given, so EventBus uses its default POSTING mode and runs this on the
	 * thread that posted the event.
	 */
	@Subscribe
	public void getEvenLogin(LoginModel.Data data) {
		// A null event leaves the current credentials unchanged, but showLogin still runs, with
		// null.
		if (data != null) {
			this.token = data.getR2_AccessToken();
			this.userId =data.getR1_UserId();
		}
		showLogin(data);
	}
	protected void showLogin(LoginModel.Data data){


	}
}
