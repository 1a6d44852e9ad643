/*
 * Extends the credit-card screen so that its two RecyclerViews get bound and initUi runs once a
 * layout is set. It also provides builders that start this screen from a Context, a framework
 * Fragment or a support Fragment. During onCreate its own notifier is current, so init_ registers
 * the activity on it. Afterwards the previous notifier is restored and the layout is set.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obroro.baike.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class CreditCardActivity_
  extends CreditCardActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap must happen before init_, or the listener would register with whatever notifier was
    // current.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here fires onViewChanged through the overridden setContentView, which in
    // turn starts both list requests via initUi.
    setContentView(R.layout.activity_credit_card);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // T comes from the caller's expected type; the cast is not checked here.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload notifies, so calling setContentView again binds the lists again and repeats
    // initUi, including its requests.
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

  public static CreditCardActivity_.IntentBuilder_ intent(Context context) {
    return new CreditCardActivity_.IntentBuilder_(context);
  }

  public static CreditCardActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new CreditCardActivity_.IntentBuilder_(fragment);
  }

  public static CreditCardActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new CreditCardActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    rvCreditCard = ((RecyclerView) hasViews.internalFindViewById(R.id.rv_credit_card_list));
    rvCreditLoan = ((RecyclerView) hasViews.internalFindViewById(R.id.rv_credit_loan_list));
    // Both fields are set before initUi, which needs them for the layout managers and adapters.
    initUi();
  }

  public static class IntentBuilder_
    extends ActivityIntentBuilder<CreditCardActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, CreditCardActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment must be attached, since its activity becomes the Context.
      super(fragment.getActivity(), CreditCardActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), CreditCardActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A support fragment wins over a framework fragment, which wins over an Activity context;
      // only the last two pass lastOptions.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // With a non-Activity Context the activity starts without a result, and requestCode is
            // unused.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
