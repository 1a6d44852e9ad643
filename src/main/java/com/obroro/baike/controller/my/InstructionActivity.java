/*
 * Shows a fixed help list built from two parallel string arrays, pairing each title with the
 * explanation at the same index. initInstructions fills a RecyclerView through an inline adapter
 * whose view holder binds one title/explanation pair. MyDecoration adds the same bottom gap after
 * every item.
 */
package com.obroro.baike.controller.my;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.activity_instruction)
public class InstructionActivity extends BaseBackActivity {

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        initInstructions();
    }

    private void initInstructions() {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_explain);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        final List<String[]> list = new ArrayList<>();
        String[] title = getResources().getStringArray(R.array.explain_title);
        String[] explain = getResources().getStringArray(R.array.explain_detail);
        // Loops over title's length, so explain_detail must have at least as many entries or
        // explain[i] throws ArrayIndexOutOfBoundsException; extra explanations are ignored.
        for (int i = 0; i < title.length; i++) {
            Log.i("mTag", "initInstructions: title " + title[i] + " explain " + explain[i]);
            list.add(new String[]{title[i], explain[i]});
        }
        final LayoutInflater inflater = getLayoutInflater();
        // 29.4 dp is converted to pixels by DisplayUtil before being used as the gap below each
        // item.
        mRecyclerView.addItemDecoration(new MyDecoration(DisplayUtil.dip2px(this, 29.4f)));
        mRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflating with a null parent means the item root's layout attributes are not
                // turned into RecyclerView params; the layout manager supplies default params
                // instead.
                return new MyViewHolder(inflater.inflate(R.layout.explain, null));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MyViewHolder) holder).setInfo(list.get(position));
            }

            @Override
            public int getItemCount() {
                return list.size();
            }

            class MyViewHolder extends RecyclerView.ViewHolder {

                TextView title;
                TextView explain;

                MyViewHolder(View itemView) {
                    super(itemView);
                    title = (TextView) itemView.findViewById(R.id.explain_title);
                    explain = (TextView) itemView.findViewById(R.id.explain_detail);
                }

                /**
                 * Expects a two-element array holding the title then the explanation, as built in
                 * the loop above.
                 */
                void setInfo(String[] array) {
                    title.setText(array[0]);
                    explain.setText(array[1]);
                }
            }
        });
    }

    class MyDecoration extends RecyclerView.ItemDecoration {

        int mSpace;

        MyDecoration(int space) {
            mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the bottom offset is set, so every item, the last included, gets the same
            // trailing space, with none above the first.
            outRect.bottom = mSpace;
        }
    }
}
