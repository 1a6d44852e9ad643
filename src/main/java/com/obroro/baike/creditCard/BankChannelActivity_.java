/*
 * Subclass that BankCardClickListener launches. It binds the three @ViewById fields from the
 * layout, runs initUi as soon as content is set, and builds intents that open this screen.
 * onCreate makes this instance's OnViewChangedNotifier current, registers itself on it, runs the
 * parent onCreate and restores the previous notifier. setContentView then notifies, and
 * onViewChanged assigns the views before calling initUi, so initUi runs inside onCreate, before
 * onResume.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class BankChannelActivity_
    extends BankChannelActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; each setContentView overload calls notifyViewChanged on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier first makes the registration in init_ land on this instance's
        // notifier; restoring it afterwards puts back whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting content after super.onCreate triggers onViewChanged, which binds the views and
        // runs initUi.
        setContentView(R.layout.activity_bank_channel);
    }

    @Override 
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's type; a view of another class surfaces as a
        // ClassCastException where the caller assigns it.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Every overload notifies, so setting content again rebinds the views and runs initUi a second
     * time.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BankChannelActivity_.IntentBuilder_ intent(Context context) {
        return new BankChannelActivity_.IntentBuilder_(context);
    }

    public static BankChannelActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new BankChannelActivity_.IntentBuilder_(fragment);
    }

    public static BankChannelActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new BankChannelActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Assigned before initUi because initUi reads tvBankName, refreshLayout and rvBankChannel
        // directly.
        tvBankName = ((TextView) hasViews.internalFindViewById(R.id.tv_bank_name));
        refreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.channel_swipe_refresh));
        rvBankChannel = ((RecyclerView) hasViews.internalFindViewById(R.id.rv_bancke_channel));
        initUi();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BankChannelActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BankChannelActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BankChannelActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), BankChannelActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Start path by precedence: the support fragment (without lastOptions), then the platform
         * fragment, then an Activity context. A plain Context cannot return a result, so it falls
         * back to startActivity and the request code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
