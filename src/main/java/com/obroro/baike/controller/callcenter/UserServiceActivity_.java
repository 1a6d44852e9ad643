/*
 * Extends UserServiceActivity to bind its layout views and click handlers once a content view is
 * set, and offers static builders for intents that open it. onCreate makes its own
 * OnViewChangedNotifier the current one while init_ registers this activity as a listener and the
 * superclass onCreate runs. It then restores the previous notifier before setting the layout. Each
 * setContentView overload notifies the listener, so onViewChanged looks up the views, routes
 * clicks to the inherited onClick and calls initUI. IntentBuilder_ chooses how to launch based on
 * whether it was made from a support fragment, a framework fragment or a context.
 */
package com.obroro.baike.controller.callcenter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserServiceActivity_
    extends UserServiceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; init_ registers with it only because onCreate first makes
     * it the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, which is kept so it can be
        // put back once this activity's setup is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the previous notifier is restored; the overridden
        // setContentView then fires notifyViewChanged, which runs onViewChanged against this
        // layout.
        setContentView(R.layout.activity_userservice);
    }

    /**
     * Lookup that the notifier's listeners call through HasViews; it delegates to
     * Activity.findViewById, so an id absent from the current layout yields null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Registers this activity with whichever notifier is current, which during onCreate is
     * onViewChangedNotifier_.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Every overload notifies after super.setContentView so that lookups in onViewChanged see the
     * new hierarchy; setting content again repeats the binding and initUI.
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

    /**
     * Three entry points, one per kind of caller, each returning a fresh IntentBuilder_ aimed at
     * this activity.
     */
    public static UserServiceActivity_.IntentBuilder_ intent(Context context) {
        return new UserServiceActivity_.IntentBuilder_(context);
    }

    public static UserServiceActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new UserServiceActivity_.IntentBuilder_(fragment);
    }

    public static UserServiceActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new UserServiceActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Called by the notifier after each setContentView. The four fields are cast and assigned
     * directly, so a missing id leaves them null. The other views are looked up only to attach
     * listeners, and each is null-checked so a layout lacking one of them is tolerated. Every
     * listener forwards to the same inherited onClick, which receives the clicked view and has to
     * tell the views apart itself.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mTvStartTime = ((TextView) hasViews.internalFindViewById(R.id.tv_starttime));
        mTvEndTime = ((TextView) hasViews.internalFindViewById(R.id.tv_endtime));
        mTvBikeNo = ((TextView) hasViews.internalFindViewById(R.id.tv_bikeno));
        mLayoutLast = ((LinearLayout) hasViews.internalFindViewById(R.id.layout_last_ride));
        View view_layoutRefund = hasViews.internalFindViewById(R.id.layout_refund);
        View view_layoutRecharge = hasViews.internalFindViewById(R.id.layout_recharge);
        View view_layoutAttention = hasViews.internalFindViewById(R.id.layout_attention);
        View view_layoutRiding = hasViews.internalFindViewById(R.id.layout_riding);
        View view_layout_account = hasViews.internalFindViewById(R.id.layout_account);
        View view_layoutappuse = hasViews.internalFindViewById(R.id.layout_appuse);
        View view_layoutothers = hasViews.internalFindViewById(R.id.layout_others);
        View view_layoutPhone = hasViews.internalFindViewById(R.id.layout_phone);
        View view_tvneedhelp = hasViews.internalFindViewById(R.id.tv_need_help);
        View view_viewpager = hasViews.internalFindViewById(R.id.viewpager);
        View layoutAbout = hasViews.internalFindViewById(R.id.layout_about);
        if (view_layoutRefund!= null) {
            view_layoutRefund.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutRecharge!= null) {
            view_layoutRecharge.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutAttention!= null) {
            view_layoutAttention.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutRiding!= null) {
            view_layoutRiding.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layout_account!= null) {
            view_layout_account.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutappuse!= null) {
            view_layoutappuse.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutothers!= null) {
            view_layoutothers.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_layoutPhone!= null) {
            view_layoutPhone.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_tvneedhelp!= null) {
            view_tvneedhelp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (view_viewpager!= null) {
            view_viewpager.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        if (layoutAbout!= null) {
            layoutAbout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            });
        }
        // initUI runs last so that it can rely on the fields assigned above.
        initUI();
    }

    /**
     * Builds the Intent for UserServiceActivity_ and remembers which fragment, if any, created it,
     * so that results can be routed back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<UserServiceActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, UserServiceActivity_.class);
        }

        /**
         * The fragment's activity becomes the builder's context, so the fragment must already be
         * attached when the builder is created.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), UserServiceActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), UserServiceActivity_.class);
            fragmentSupport = fragment;
        }

        /**
         * The launch path is chosen in order: support fragment first, then framework fragment,
         * then an Activity context. A context that is not an Activity cannot receive results, so
         * it falls back to startActivity and requestCode is dropped. The support fragment path
         * does not pass lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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
