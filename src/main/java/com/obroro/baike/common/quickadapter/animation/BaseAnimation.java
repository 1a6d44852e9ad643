package com.obroro.baike.common.quickadapter.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Contract for producing the animators to run on a given item view.
 */
public interface BaseAnimation {
    Animator[] getAnimators(View view);
}
