/*
 * Shows one card channel in detail and leads on to applying for it. getData reads the required
 * channel id and optional station id from plain intent extras, and initUi registers the maker
 * under a key built from the channel id and asks CreditApiHelper for the detail. The callback
 * renders the logo, name and description or toasts an error, with the description split into one
 * inflated row per part. requestClick hands the ids on to CreditCardRequestActivity_ inside a
 * bundle nested under its KEY_BUNDLE.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.creditCard.data.DetailCard;
import com.obroro.baike.creditCard.data.netModel.CardDetailModel;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.CallerMaker;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_card_detail)
public class CardDetailActivity extends BaseBackActivity {

    /**
     * Read as top-level extras by getData, not from a nested bundle as BankChannelActivity does.
     */
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_STATION_ID = "station_id";

    @ViewById(R.id.tv_detail_name) TextView tvCardName;
    @ViewById(R.id.iv_card_show) ImageView ivCardShow;

    @ViewById(R.id.content_layout) LinearLayout containerLayout;

    DetailCard detailCard;
    private LayoutInflater layoutInflater;

    protected CreditApiHelper helper;

    /**
     * Created when the activity is constructed, before any extra is read.
     */
    private CallerMaker.IMaker maker = Injector.getCreditMaker("/credit/open/apply/card");

    /**
     * 列表的某个渠道id
     */
    protected long channelId = -1;
    /**
     * -1 means no station was passed; goToBankRequest forwards it only when set.
     */
    protected long stationId = -1;
    protected ApiCallback<CardDetailModel> cardApiCallback;

    final String TAG = CardDetailActivity.class.getSimpleName();
    final boolean showLog = false;


    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, 0xFFFFFFFF, true);
        // Clears any rows the layout holds before showContent adds the description rows.
        containerLayout.removeAllViews();
        // Must precede the key below, which embeds channelId: id 42 gives the key for
        // /credit/open/apply/card/42. A missing channel id throws here.
        getData();

        helper = Injector.getApiHelper(apiHelper);
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/credit/open/apply/card/" + channelId), maker);
        getDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike in initUi, this key carries no channel id.
        CallerMaker.getInstance().putMaker(CreditHelper.getKey("/credit/open/apply/card"), maker);

        // Guarded because helper is assigned only in initUi.
        if (helper != null)
            Injector.updateHelper(apiHelper, helper);
    }

    protected void getData() {
        Intent intent = getIntent();
        if (!intent.hasExtra(KEY_CHANNEL_ID)) {
            throw new RuntimeException("channel id not set");
        }

        // Defaults to 0 if the extra is present but not stored as a long.
        channelId = intent.getLongExtra(KEY_CHANNEL_ID, 0);

        if (intent.hasExtra(KEY_STATION_ID)) {
            stationId = intent.getLongExtra(KEY_STATION_ID, -1L);
        }
    }

    protected void getDetail() {
        if (cardApiCallback == null) {
            defineCallback();
        }

        helper.getCardDetail(channelId, "正在加载详情", getHttpUIDelegate(), cardApiCallback);
    }

    private void defineCallback() {
        cardApiCallback = new ApiCallback<CardDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CardDetailModel model) {
                super.onApiCallback(response, model);

                // Every failure path only toasts: HTTP failure, a null model, status 200 with no
                // result, or another status with the server message.
                if (!response.isSuccessful()) {
                    loadFailed("加载失败");
                } else {

                    if (model == null) {
                        loadFailed("获取数据失败");
                    } else {

                        if (model.getStatus() == 200) {
                            detailCard = model.getResult();
                            if (detailCard != null) {
                                showInfo();
                            } else {
                                loadFailed("接受数据异样");
                                
                            }
                            // Returns so a 200 response never reaches the message toast below.
                            return;
                        }

                        loadFailed(model.getMessage());
                    }
                }
            }
        };
    }

    protected void showInfo() {
        // 加载数据
        ImageLoaderManager.setLoadPhoto(detailCard.getLogo(), ivCardShow);
        tvCardName.setText(detailCard.getName());

        // 内容设置
        String description = detailCard.getDescription();
        if (!TextUtils.isEmpty(description)) {
            // Splits on the full-width semicolon. "A；B；C" gives three rows, trailing empty parts
            // are dropped, and a doubled separator yields an empty row.
            List<String> contents = Arrays.asList(description.split("；"));
            for (String content : contents) {
                showContent(content);
            }
        }
    }

    protected void showContent(String content) {
        if (layoutInflater == null)
            layoutInflater = getLayoutInflater();
        // Inflated with no parent, so the row root's XML layout parameters are ignored and addView
        // gives it the container's defaults.
        View view = layoutInflater.inflate(R.layout.layout_content, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setText(content);
        containerLayout.addView(view);
    }

    protected void loadFailed(String msg) {
        toast(msg);
    }

    public void requestClick(View view) {
        // Stops before launching when no channel id is known.
        if (channelId == -1) {
            toast("还未获取参数！");
            return;
        }

        goToBankRequest(channelId);
    }

    protected void goToBankRequest(long channelId) {
        Intent intent = new Intent(this, CreditCardRequestActivity_.class);
        // The request screen reads both ids from a bundle under its KEY_BUNDLE; the station id is
        // included only when one was passed in.
        Bundle bundle  = new Bundle(2);
        bundle.putLong(CreditCardRequestActivity.KEY_CHANNEL_ID, channelId);

        if (stationId != -1) {
            bundle.putLong(CreditCardRequestActivity.KEY_STATION_ID, stationId);
        }
        intent.putExtra(CreditCardRequestActivity.KEY_BUNDLE, bundle);
        startActivity(intent);
    }
}
