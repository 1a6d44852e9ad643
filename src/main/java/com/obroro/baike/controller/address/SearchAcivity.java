/*
 * Runs an AMap keyword search and lists the matching places. The ArrayAdapter is backed directly
 * by the pois list, so the search callback refills that list and notifies the adapter. A tap on a
 * row reads the same list by position and returns the chosen place to the caller. The search is
 * started either by the keyboard's search action or by the go button, both through search().
 */
package com.obroro.baike.controller.address;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.model.PositionItem;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Place search from the home map (extras "mPos", the current address shown as the hint, and
 * "city"). A keyword is searched with PoiSearch; the chosen place goes back with RESULT_OK as a
 * PositionItem under "item".
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_search)
public class SearchAcivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {

    @ViewById(R.id.et_search_keyword)
    EditText etKeyword;
    @ViewById(R.id.lv_search_result)
    ListView lvResult;
    @ViewById(R.id.tv_search_empty)
    TextView tvEmpty;

    /**
     * May be absent from the intent; search() then passes an empty city, which leaves the query
     * without a city filter.
     */
    private String city;
    /**
     * Shared with the adapter; changes must be followed by notifyDataSetChanged, and row positions
     * index into it.
     */
    private final ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
    private ArrayAdapter<PoiItem> adapter;

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, Color.WHITE, true);
        city = getIntent().getStringExtra("city");
        String mPos = getIntent().getStringExtra("mPos");
        if (!TextUtils.isEmpty(mPos)) {
            // The current address is only a hint; an empty field still fails the keyword check in
            // search().
            etKeyword.setHint(mPos);
        }
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    // Returning true consumes the search action so the keyboard does not handle it
                    // again.
                    return true;
                }
                return false;
            }
        });
        adapter = new ArrayAdapter<PoiItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, pois) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view fills text1 with the item's toString(); both lines are then
                // overwritten with the title and address snippet.
                View view = super.getView(position, convertView, parent);
                PoiItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.getSnippet());
                return view;
            }
        };
        lvResult.setAdapter(adapter);
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(pois.get(position));
            }
        });
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.search_title);
    }

    @Click(R.id.tv_search_go)
    void search() {
        // Trimmed, so a keyword of only spaces counts as empty and is refused with a toast.
        String keyword = etKeyword.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            toast(R.string.search_keyword_empty);
            return;
        }
        // The empty second argument sets no POI category, so only the keyword and city narrow the
        // search.
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", city == null ? "" : city);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // Asynchronous: results arrive in onPoiSearched, and a second search before then starts
        // another request.
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Cleared before the code is checked, so a failed or empty search leaves an empty list and
        // shows the empty text rather than stale results.
        pois.clear();
        // 1000 is the AMap search success code.
        if (rCode == 1000 && result != null && result.getPois() != null) {
            pois.addAll(result.getPois());
        }
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(pois.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    private void choose(PoiItem poi) {
        LatLonPoint point = poi.getLatLonPoint();
        PositionItem item = new PositionItem();
        // MainActivity ignores an item without an address, so the title stands in for an empty snippet.
        item.setAddress(TextUtils.isEmpty(poi.getSnippet()) ? poi.getTitle() : poi.getSnippet());
        if (point != null) {
            // Left unset when the place has no point; setLatitue is the model's own setter name.
            item.setLatitue(point.getLatitude());
            item.setLongitude(point.getLongitude());
        }
        // PositionItem travels as an intent extra, so the caller reads it from "item" in
        // onActivityResult.
        setResult(RESULT_OK, new Intent().putExtra("item", item));
        finish();
    }
}
