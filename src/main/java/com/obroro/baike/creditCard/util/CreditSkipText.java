/*
 * Builds a styled two-line prompt: the first line is dark grey at a small size, and the second
 * line is at a big size with its leading part in orange. The text holds no spans until make is
 * called with Resources, after construction.
 */
package com.obroro.baike.creditCard.util;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.obroro.baike.R;

public class CreditSkipText extends SpannableString {
    static final String source = "点击进来申请信用卡\n100%可得";
    /**
     * breakIndex is 9, the index of the line break.
     */
    int breakIndex = source.indexOf("\n");
    /**
     * highlightEnd is 9 + 4 + 1 = 14, so the orange span covers the break and 100% but not the last
     * two characters.
     */
    int highlightEnd = breakIndex + "100%".length()+1;

    public CreditSkipText() {
        super(source);
    }

    public void make(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        int smallSize = resources.getDimensionPixelSize(R.dimen.card_description_small);
        int bigSize = resources.getDimensionPixelSize(R.dimen.card_description_big);
        setSpan(new ForegroundColorSpan(0xff333333), 0, breakIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpan(new AbsoluteSizeSpan(smallSize), 0, breakIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The big-size span starts at the line break itself and runs to the end of the text, so it
        // covers the whole second line.
        setSpan(new AbsoluteSizeSpan(bigSize), breakIndex, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpan(new ForegroundColorSpan(0xFFEC6633), breakIndex, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
