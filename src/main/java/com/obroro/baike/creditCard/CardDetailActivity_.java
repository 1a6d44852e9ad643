/*
 * Extends the card detail screen so that its three views get bound and its initUi runs as soon as
 * a layout is set. It also offers builders that start this screen from a Context, a framework
 * Fragment or a support Fragment. onCreate makes this activity's own notifier current while init_
 * and super.onCreate run, so the listener registration lands on it. It then puts the previous
 * notifier back and sets the layout. Each setContentView overload fires the notifier, and the
 * notifier calls onViewChanged.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class CardDetailActivity_
  extends CardDetailActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this activity's notifier first is what makes the registration in init_ attach to
    // it rather than to whatever notifier was current before.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after the old notifier is restored; the overridden setContentView
    // then triggers onViewChanged, so initUi runs after super.onCreate has finished.
    setContentView(R.layout.activity_card_detail);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked because T is inferred from the caller. A wrong view type fails with
    // ClassCastException where the result is used, and an id absent from the layout gives null.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every layout change binds the view fields again and calls initUi again, once per
    // setContentView call.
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

  public static CardDetailActivity_.IntentBuilder_ intent(Context context) {
    return new CardDetailActivity_.IntentBuilder_(context);
  }

  public static CardDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new CardDetailActivity_.IntentBuilder_(fragment);
  }

  public static CardDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new CardDetailActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    ivCardShow = ((ImageView) hasViews.internalFindViewById(R.id.iv_card_show));
    tvCardName = ((TextView) hasViews.internalFindViewById(R.id.tv_detail_name));
    containerLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.content_layout));
    initUi();
  }

  public static class IntentBuilder_
    extends ActivityIntentBuilder<CardDetailActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, CardDetailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment must already be attached, since its activity serves as the Context.
      super(fragment.getActivity(), CardDetailActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), CardDetailActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The launcher is chosen in this order: support fragment, then framework fragment, then
      // Activity context. The support path passes no options.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // A plain Context cannot receive a result, so requestCode is dropped here.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
