/*
 * Pages through the guide texts from a string array, one inflated TextView per page. A page-change
 * listener reveals the start button only on the last page. Pressing it records that the guide was
 * seen, opens the main screen and finishes this activity so Back does not return here.
 */
package com.obroro.baike.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.main.MainActivity_;

/**
 * First-run guide, opened by WelcomeActivity while ACache "first" is empty. A few pages of text;
 * the button on the last page writes "first" and opens the main screen.
 */
public class GuideActivity extends BaseActivity {

    private View btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Final so the adapter and listener below can read it; its length decides both the page
        // count and the last page.
        final String[] pages = getResources().getStringArray(R.array.guide_pages);
        btnStart = findViewById(R.id.btn_guide_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.vp_guide);
        final LayoutInflater inflater = getLayoutInflater();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = (TextView) inflater.inflate(R.layout.item_guide_page, container, false);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 3 pages, the button shows only at position 2 and hides again if the user
                // swipes back.
                showStart(position == pages.length - 1);
            }
        });
        // onPageSelected does not fire for the first page, so a guide of one page (or none) must
        // show the button here.
        showStart(pages.length <= 1);
    }

    private void showStart(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not jump between
        // pages.
        btnStart.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void start() {
        // Written before leaving, so the welcome screen skips the guide on later launches.
        mACache.put("first", "true");
        startActivity(new Intent(this, MainActivity_.class));
        finish();
    }
}
