/*
 * A package-private view holder that also listens to animators and keeps a public array of them.
 * When an animator ends, each slot holding that same instance is set to null, so the non-null
 * entries are the ones not yet ended. Start, cancel and repeat events are ignored.
 */
package com.obroro.baike.common.quickadapter;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

class PrivateViewHolder extends BaseViewHolder implements Animator.AnimatorListener {

    public Animator[] anims;

    protected PrivateViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if(anims == null) {
            return;
        }
        for (int i = 0; i < anims.length; i++) {
            // Matches by identity, not equals.
            if(animation == anims[i]) {
                anims[i] = null;
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
