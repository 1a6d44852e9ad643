/*
 * Builds a password row from one hidden EditText and N display TextViews. The EditText is one
 * pixel wide with transparent text; it holds the real characters and receives the keyboard, and
 * after every change its TextWatcher redraws all boxes and tells the listener. Boxes show either
 * the characters or the transformation text, depending on passwordVisible alone. setPasswordType
 * only changes which keyboard the hidden field asks for. Settings are read from styled attributes
 * in the constructor and stay fixed once initViews has built the children.
 */
package com.obroro.gridpasswordview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.R;

/**
 * A row of N character boxes (N from gpvPasswordLength, else @integer/lock_num_length) filled
 * from one hidden input field: typing fills the boxes left to right, delete empties the last
 * filled one. A tap on the row opens the keyboard. While the password is hidden every box shows
 * the transformation character instead of its own; it starts hidden.
 */
public class GridPasswordView extends LinearLayout implements PasswordView {

    /**
     * Used when gpvPasswordTransformation is missing or empty.
     */
    private static final String DEFAULT_TRANSFORMATION = "\u25CF";

    private int passwordLength;
    private int textColor;
    private float textSize;
    private int lineColor;
    private int gridColor;
    private int lineWidth;
    private String passwordTransformation;
    private boolean passwordVisible;

    private EditText inputView;
    /**
     * One entry per box; index i shows character i of the hidden field's text.
     */
    private TextView[] boxViews;
    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GridPasswordView, defStyleAttr, 0);
        passwordLength = ta.getInt(R.styleable.GridPasswordView_gpvPasswordLength,
                getResources().getInteger(R.integer.lock_num_length));
        textColor = ta.getColor(R.styleable.GridPasswordView_gpvTextColor, 0xFF333333);
        // The default of 20 sp is converted to pixels here. Boxes apply it with COMPLEX_UNIT_PX,
        // so it is not scaled twice.
        textSize = ta.getDimension(R.styleable.GridPasswordView_gpvTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        lineColor = ta.getColor(R.styleable.GridPasswordView_gpvLineColor, 0xFFCCCCCC);
        // Without gpvGridColor, the outer frame uses the divider colour.
        gridColor = ta.getColor(R.styleable.GridPasswordView_gpvGridColor, lineColor);
        // The default line width is the density truncated to an int, but at least 1 px: 2.75 gives
        // 2, and 0.75 gives 1.
        lineWidth = ta.getDimensionPixelSize(R.styleable.GridPasswordView_gpvLineWidth, Math.max(1, (int) density));
        passwordTransformation = ta.getString(R.styleable.GridPasswordView_gpvPasswordTransformation);
        int type = ta.getInt(R.styleable.GridPasswordView_gpvPasswordType, 0);
        ta.recycle();
        // An empty transformation would make filled boxes look empty while hidden, so the default
        // takes its place.
        if (passwordTransformation == null || passwordTransformation.length() == 0) {
            passwordTransformation = DEFAULT_TRANSFORMATION;
        }
        // There is at least one box, so the LengthFilter and the box array always get a positive
        // size.
        if (passwordLength < 1) {
            passwordLength = 1;
        }
        initViews(context);
        // The attribute is clamped to an index of PasswordType.values(), so an out-of-range value
        // picks the first or last type instead of throwing.
        setPasswordType(PasswordType.values()[Math.max(0, Math.min(type, PasswordType.values().length - 1))]);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setStroke(lineWidth, gridColor);
        frame.setCornerRadius(lineWidth * 3);
        setBackground(frame);
        // Padding equal to the frame stroke keeps the children inside the border.
        setPadding(lineWidth, lineWidth, lineWidth, lineWidth);

        inputView = new EditText(context);
        inputView.setBackground(null);
        inputView.setTextColor(Color.TRANSPARENT);
        inputView.setCursorVisible(false);
        inputView.setPadding(0, 0, 0, 0);
        // Typing stops at N characters, so no character goes without a box, and onInputFinish
        // fires when the last box fills.
        inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, whether typed or made by setPassword or clearPassword, comes through
                // here.
                onPasswordChanged();
            }
        });
        // A 1 px field keeps focus and the keyboard; the boxes show its text.
        addView(inputView, new LayoutParams(1, LayoutParams.MATCH_PARENT));

        // The children are, in order: the hidden field, then box, divider, box, and so on, giving
        // N boxes and N - 1 dividers of lineWidth. Each box has width 0 and weight 1, so the boxes
        // share the remaining width equally.
        boxViews = new TextView[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(lineColor);
                addView(divider, new LayoutParams(lineWidth, LayoutParams.MATCH_PARENT));
            }
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(textColor);
            box.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            box.setSingleLine(true);
            addView(box, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            boxViews[i] = box;
        }

        // Boxes are plain TextViews and not clickable, so a tap on them reaches this row listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forceInputViewGetFocus();
            }
        });
    }

    private void forceInputViewGetFocus() {
        // Focus is placed on the field before showSoftInput, so the keyboard request has a focused
        // field to attach to.
        inputView.setFocusable(true);
        inputView.setFocusableInTouchMode(true);
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onPasswordChanged() {
        refreshBoxes();
        // Boxes are refreshed even when no listener is set.
        if (listener == null) {
            return;
        }
        String password = getPassWord();
        listener.onTextChanged(password);
        // This fires on every change that leaves the text full, including setPassword with N or
        // more characters.
        if (password.length() == passwordLength) {
            listener.onInputFinish(password);
        }
    }

    private void refreshBoxes() {
        String password = getPassWord();
        for (int i = 0; i < boxViews.length; i++) {
            if (i < password.length()) {
                // For example, with N 4 and text "12" while hidden, boxes 0 and 1 show the
                // transformation, and boxes 2 and 3 are cleared.
                boxViews[i].setText(passwordVisible ? String.valueOf(password.charAt(i)) : passwordTransformation);
            } else {
                boxViews[i].setText("");
            }
        }
    }

    @Override
    public void setOnPasswordChangedListener(OnPasswordChangedListener onPasswordChangedListener) {
        this.listener = onPasswordChangedListener;
    }

    /**
     * The characters entered so far; "" when none.
     */
    @Override
    public String getPassWord() {
        return inputView.getText().toString();
    }

    @Override
    public void clearPassword() {
        // This goes through the watcher, so the listener receives onTextChanged with an empty
        // string.
        inputView.setText("");
    }

    @Override
    public void togglePasswordVisibility() {
        setPasswordVisibility(!passwordVisible);
    }

    /**
     * Fills the boxes from the start of password; characters beyond the box count are dropped.
     */
    @Override
    public void setPassword(String password) {
        if (password == null) {
            password = "";
        }
        if (password.length() > passwordLength) {
            // For example, 6 boxes and "12345678" keep "123456".
            password = password.substring(0, passwordLength);
        }
        inputView.setText(password);
        // The cursor goes to the end, so the next typed character appends and delete removes the
        // last one.
        inputView.setSelection(password.length());
    }

    /**
     * The keyboard offered: digits for NUMBER, text for the others.
     */
    @Override
    public void setPasswordType(PasswordType type) {
        int inputType;
        // NUMBER and any type not listed share the digit keyboard through the default branch.
        switch (type) {
            case TEXT:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case TEXTVISIBLE:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                break;
            case TEXTWEB:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
                break;
            case NUMBER:
            default:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                break;
        }
        inputView.setInputType(inputType);
    }

    @Override
    public void setPasswordVisibility(boolean visible) {
        passwordVisible = visible;
        // Redrawing the boxes is enough here: the text is unchanged, so the listener is not
        // called.
        refreshBoxes();
    }

    public interface OnPasswordChangedListener {
        /** Any change of the entered characters. */
        void onTextChanged(String psw);

        /** All boxes are filled. */
        void onInputFinish(String psw);
    }
}
