/*
 * Test screen that hosts an InputNoFragment for number entry and logs the number once input
 * finishes. The screen receives the result through the fragment's interaction listener.
 */
package com.obroro.baike.controller.test;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.obroro.baike.R;
import com.obroro.baike.controller.Fragment.InputNoFragment;

public class TextIputView extends Activity implements InputNoFragment.OnFragmentInteractionListener {

    String TAG = "mTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_iput_view);
        InputNoFragment input = InputNoFragment.newInstance(String.valueOf(90), String.valueOf(11), Color.BLACK, 25,
                R.drawable.shape_text_login, 5, String.valueOf(2));
        FragmentTransaction inputTransaction = getFragmentManager().beginTransaction();
        inputTransaction.add(R.id.layout_text_input, input);
        // commitAllowingStateLoss does not throw if the activity state has already been saved; the
        // add may then be lost on restore.
        inputTransaction.commitAllowingStateLoss();
        input.getFocus();
    }

    @Override
    public void onNumberInputFinish(String phone, String times) {
        Log.i(TAG, "onNumberInputFinish: " + phone);
    }
}
