/*
 * Base fragment that sends its toast, dialog and HTTP UI calls on to the host activity. The host
 * must be a BaseFragmentActivity and the fragment must be attached, so the helpers work only
 * between onAttach and onDetach. onAttach creates an ApiHelper from the context. onDetach marks
 * every tracked handler destroyed and cancels requests. makeHandler keeps the same single-head
 * rule for the NULL callback, but builds handlers with the callback-only constructor.
 */
package com.obroro.baike.common;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.model.BaseDTOModel;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    public ApiHelper apiHelper;
    protected ArrayList<BaseHandler> mHandlers;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public BaseFragmentActivity getAppActivity() {
        // Casts getActivity() to BaseFragmentActivity. A host of any other type throws
        // ClassCastException. When the fragment is not attached this returns null, so the
        // forwarding helpers below then throw NullPointerException.
        return (BaseFragmentActivity) getActivity();
    }

    public void toast(@StringRes int messageResId) {
        getAppActivity().toast(messageResId);
    }

    public void toast(String message) {
        getAppActivity().toast(message);
    }

    public void toastApi(BaseDTOModel dto) {
        getAppActivity().toastApi(dto);
    }

    public void dialogMsg(@StringRes int messageResId) {
        getAppActivity().dialogMsg(messageResId);
    }

    public void dialogMsg(String message) {
        getAppActivity().dialogMsg(message);
    }

    public void dialogApi(BaseDTOModel dto) {
        getAppActivity().dialogApi(dto);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        return getAppActivity().getHttpUIDelegate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new ApiHelper is made on each attach and replaces any earlier one.
        createApiHelper(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleanup runs on detach, not on destroy, matching where the ApiHelper was created.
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

    protected void createApiHelper(Context context) {
        apiHelper = new ApiHelper(context);
    }

    public BaseHandler makeHandler(Handler.Callback callback) {
        if (mHandlers == null) {
            mHandlers = new ArrayList<>();
        }
        // At most one NULL-callback handler is kept, at index 0. Repeated NULL calls return that
        // same handler, and every other callback gets a new handler added to the end.
        if (callback == BaseHandler.NULL) {
            if (mHandlers.isEmpty()
                    || mHandlers.get(0).callback != BaseHandler.NULL) {
                // Keep a single NULL-callback handler at the head of the list.
                BaseHandler handler = new BaseHandler(callback);
                mHandlers.add(0, handler);
                return handler;
            }
            return mHandlers.get(0);
        }
        BaseHandler handler = new BaseHandler(callback);
        mHandlers.add(handler);
        return handler;
    }
}
