/*
 * Builds a row of single-character input boxes, one per digit of the requested length, and moves
 * the cursor from box to box as characters are typed or deleted. newInstance packs the sizing and
 * styling values into arguments, onCreate unpacks them, and onCreateView builds the row once,
 * attaching one InputBoxListener per box. All listeners share currentFocused, so only the box at
 * that index reacts to input, and showSoftInputFromWindow makes that box editable and brings up
 * the keyboard. When a character lands in the last box, the first character of every box is joined
 * and handed to the host activity through OnFragmentInteractionListener, together with this
 * fragment's tag.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obroro.baike.R;
import com.obroro.baike.view.DelEditText;

import java.util.ArrayList;
import java.util.List;

public class InputNoFragment extends Fragment {

    /**
     * Argument keys. The height and length values are stored as strings and parsed in
     * onCreateView, so they must hold numeric text.
     */
    public static final String LAYOUT_HEIGHT = "param1";
    public static final String NUMBER_LENGTH = "param2";
    public static final String TEXT_COLOR = "TEXT_COLOR";
    public static final String TEXT_SIZE = "TEXT_SIZE";
    public static final String TEXT_TYPE = "TEXT_TYPE";
    public static final String STROKE_STYLE = "STROKE_COLOR";
    public static final String ITEM_GAP = "ITEM_GAP";
    String TAG = "InputNoFragment";
    private String layoutHeight;
    private String numberLength;
    private int textColor;
    private int textSize;
    /**
     * Drawable resource id applied as the background of every box.
     */
    private int strokeStyle;
    private int itemGap;
    String textType;

    /**
     * One listener per box, in box order, filled in onCreateView.
     */
    private ArrayList<InputBoxListener> listListener;
    /**
     * Host callback: set in onAttach, cleared in onDetach, and read from the activity again in
     * onCreateView if it is still null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Cached root view: onCreateView builds the boxes only while this is null, so a re-created
     * view reuses the same boxes and their typed text.
     */
    View mainView;
    LinearLayout layoutInputItem;
    /**
     * Index of the only box whose listener reacts to input. All InputBoxListener instances share
     * it, and it starts at 0.
     */
    private int currentFocused = 0;
    /**
     * The framework needs this to re-create the fragment; the values arrive through the arguments
     * set by newInstance.
     */
    public InputNoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param layoutHeight 布局高度
     * @param numberLength 数字长度
     * @return A new instance of fragment InputNoFragment.
     */
    public static InputNoFragment newInstance(String layoutHeight, String numberLength, int textColor, int textSize, int style, int itemGap, String type) {
        // Arguments survive re-creation of the fragment, which plain fields do not, so every value
        // travels in the Bundle.
        InputNoFragment fragment = new InputNoFragment();
        Bundle args = new Bundle();
        args.putString(LAYOUT_HEIGHT, layoutHeight);
        args.putString(NUMBER_LENGTH, numberLength);
        Log.i("mTag", "newInstance: text color "+textColor);
        args.putInt(TEXT_COLOR, textColor);
        args.putInt(TEXT_SIZE, textSize);
        args.putString(TEXT_TYPE, type);
        args.putInt(STROKE_STYLE,style);
        args.putInt(ITEM_GAP,itemGap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required in practice: without them the height and length stay null, and
        // parsing them in onCreateView throws.
        if (getArguments() != null) {
            layoutHeight = getArguments().getString(LAYOUT_HEIGHT);
            numberLength = getArguments().getString(NUMBER_LENGTH);
            textColor = getArguments().getInt(TEXT_COLOR);
            textSize = getArguments().getInt(TEXT_SIZE);
            textType = getArguments().getString(TEXT_TYPE);
            strokeStyle = getArguments().getInt(STROKE_STYLE);
            itemGap = getArguments().getInt(ITEM_GAP);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listener may have been cleared by onDetach, so it is taken from the activity again;
        // a host that does not implement the interface aborts view creation with an exception.
        if(mListener==null && getActivity()!=null){
            if (getActivity() instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) getActivity();
                Log.i(TAG, "create: set mListener ");
            } else {
                throw new RuntimeException("onCreateView must implement OnFragmentInteractionListener");
            }
        }

        if(mainView==null) {
            // Inflated without a parent, so the root's layout params are not taken from container.
            mainView = inflater.inflate(R.layout.fragment_input_no,null, true);
            layoutInputItem = (LinearLayout) mainView.findViewById(R.id.layout_number_item);
            listListener = new ArrayList<>();
            layoutInputItem.measure(0,0);
            int width = layoutInputItem.getMeasuredWidth();
            Log.i("mTag", "onCreateView: width " + width);
            // 设置主view的尺寸
            int height = (int) Double.parseDouble(layoutHeight);
            initLayoutSize(layoutInputItem, LinearLayout.LayoutParams.MATCH_PARENT, height);
            // 初始化每个dele edit text
            int count = Integer.parseInt(numberLength);
            for (int i = 0; i < count; i++) {
                int left = 0;
                int right = 0;
                // Gaps go only between boxes. With 4 boxes and itemGap 5, box 0 gets margins 0/5,
                // boxes 1 and 2 get 5/5 and box 3 gets 5/0, so neighbouring boxes sit 10 apart and
                // the outer edges have no margin.
                if(i!=0){
                    left = itemGap;
                }
                if(i!=(count-1)){
                    right = itemGap;
                }
                DelEditText delEditText =
                        createEditText(LayoutInflater.from(getActivity()), height,
                                left,
                                right);
                // The tag must be set before the listener is built, because InputBoxListener
                // parses it as its position; showSoftInputFromWindow also matches boxes by this
                // tag.
                delEditText.setTag(String.valueOf(i));
                InputBoxListener listener = new InputBoxListener(delEditText);
                delEditText.setOnFocusChangeListener(listener);
                delEditText.addTextChangedListener(listener);
                delEditText.setDelKeyEventListener(listener);
                listListener.add(listener);
                // Every box starts unfocusable, so focus can only come from
                // showSoftInputFromWindow making one box focusable.
                delEditText.setFocusable(false);
                layoutInputItem.addView(delEditText);
            }
            // Opens the box at currentFocused, which is 0 on a new fragment.
            getFocus();
        }


        return mainView;
    }

    /**
     * Replaces the view's layout params with plain ViewGroup ones of the given size.
     */
    void initLayoutSize(View view, int width, int height) {
        view.setLayoutParams(new ViewGroup.LayoutParams(width,
                height));
    }

    /**
     * Each box gets width 0 and weight 1, so all boxes share the row's width equally, and each is
     * as tall as the row.
     */
    public DelEditText createEditText(LayoutInflater inflater, int height, int left,int right) {

        DelEditText delEditText = (DelEditText) inflater.inflate(R.layout.item_input_view, null);
        // 布局的长宽和比重
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1);
        layoutParams.gravity = Gravity.CENTER;
        // 设置边距
        layoutParams.leftMargin = left;
        layoutParams.rightMargin = right;
        delEditText.setLayoutParams(layoutParams);
        // 设置背景
        delEditText.setBackground(getResources().getDrawable(strokeStyle));
        // 设置文字颜色
        delEditText.setTextColor(textColor);
        delEditText.setText("");
        delEditText.measure(0, 0);
        // setTextSize(float) reads the value in scaled pixels.
        delEditText.setTextSize(textSize);
        return delEditText;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; attaching to any other context throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, reaching the last box only logs instead of reporting the result.
        mListener = null;
    }

    /**
     * Makes the box whose tag equals location the active one: it becomes focusable, takes focus
     * and gets input as its text, and the keyboard is restarted on it and forced visible. A
     * non-null input replaces the box's text and fires that box's listener, which can move the
     * focus on again; a null input leaves the text as it is.
     */
    public synchronized void showSoftInputFromWindow(int location, String input){
        Log.i(TAG, "showSoftInputFromWindow: position "+location);
        for (int i = 0; i<layoutInputItem.getChildCount();i++){
            DelEditText editText = (DelEditText) layoutInputItem.getChildAt(i);

            if (editText != null && Integer.parseInt((String) editText.getTag()) == location) {


                if (i == location) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    editText.setSelected(true);
                    editText.openConnection();
                    if (input!=null){
                        editText.setText(input);
                        // The cursor goes after the single character the box is meant to hold, or
                        // to the start when the box is empty.
                        if (input.length()==0) {
                            editText.setSelection(0);
                        }else {
                            editText.setSelection(1);
                        }
                    }else {
                        editText.setSelection(0);
                    }
                    // Restarting input makes the input method rebind to the box that just took
                    // focus.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.restartInput(editText);
                    }
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else {
                    editText.setFocusable(false);
                    editText.setSelected(false);
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onNumberInputFinish(String result, String fragmentTag);
    }

    /**
     * Joins the text of all boxes in order, without trimming a box that still holds an extra
     * character. Returns null before onCreateView has built the row.
     */
    public String getText(){
        if (layoutInputItem==null){
            Log.w(TAG, "getText: layoutInputItem==null" );
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i<layoutInputItem.getChildCount();i++){
            builder.append(((EditText)layoutInputItem.getChildAt(i)).getText().toString());
        }
        Log.i(TAG, "get text "+builder.toString());
        return builder.toString();
    }
    /**
     * Reopens the current box, e.g. to bring the keyboard back. Does nothing before the view
     * exists.
     */
    public void getFocus(){
        if(layoutInputItem==null){
            Log.i(TAG, "getFocus: layout item null ");
            return;
        }
        showSoftInputFromWindow(currentFocused,null);
    }

    /**
     * Per-box handler for text changes, focus and the delete key. Each instance knows its box's
     * position and keeps in string the text that box should show, which resetKeyboardString writes
     * back after each change.
     */
    public class InputBoxListener implements DelEditText.OnDelListener, TextWatcher,
            View.OnFocusChangeListener {

        DelEditText delEditText;
        private String string;
        /**
         * Set while resetKeyboardString rewrites the box, so the text and focus callbacks fired by
         * that rewrite are ignored. It guards only this box's listener, not those of other boxes.
         */
        private boolean isResettingKeyboard;
        int position;
        private List<String> list;

        InputBoxListener(DelEditText delEditText) {
            this.delEditText = delEditText;
            String tag = (String) delEditText.getTag();
            this.position = Integer.parseInt(tag);
            list = new ArrayList<>();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (isResettingKeyboard) {
                return;
            }
            // Stored raw; dealInput may shorten it to one character before resetKeyboardString
            // writes it back.
            string = s.toString();
            dealInput(string);
        }

        void dealInput(String string) {
            if (string == null) return;
            // Two characters mean the box already held one and another was typed. The second
            // character is carried to the next box and this box keeps the first, e.g. "37" leaves
            // "3" here and sends "7" on.
            if (string.length() == 2) {
                if(currentFocused==position) {
                    moveToNext(string.substring(1,string.length()));
                    // 保存输入
                    if (string.length()>1){
                        this.string = string.substring(0,1);
                    }

                }
            } else if(string.length()==1){
                if(position==currentFocused){
                    this.string=string;
                    moveToNext(null);
                }
            }
            // Runs for every text change of this box, including empty or longer text, so the box
            // always shows the stored string with the cursor at its end.
            resetKeyboardString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the current box reopens its input connection; focus gained during a rewrite is
            // ignored.
            if(hasFocus){
                if (isResettingKeyboard) {
                    return;
                }
                Log.i(TAG, "onFocusChange: on focus "+delEditText.getTag());
                if(position==currentFocused) {
                    delEditText.openConnection();
                }
            }
        }

        /**
         * Moves the active box one place right and passes input into it, or, in the last box,
         * reports the whole entry. currentFocused is updated before showSoftInputFromWindow so
         * that the next box's listener, fired by the carried text, sees itself as current, e.g.
         * carrying "7" into an empty box 1 fills it, and its listener moves the focus straight on
         * to box 2.
         */
        void moveToNext(String input) {
            if ((position + 1) < layoutInputItem.getChildCount()) {
                if (delEditText != null) {
                    delEditText.setFocusable(false);
                    delEditText.setSelected(false);
                }
                currentFocused = position+1;
                // 显示下一个edit text
                showSoftInputFromWindow(position + 1,input);
            } else {
                // 最后一个数字输入完成，通知activity
                // One character per box: the last box may still hold the extra one that
                // dealInput drops after this.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i<layoutInputItem.getChildCount();i++){
                    String item = ((EditText)layoutInputItem.getChildAt(i)).getText().toString();
                    builder.append(item.length() > 1 ? item.substring(0, 1) : item);
                }
                // Without an attached host the result is only logged.
                if (mListener!=null){
                    mListener.onNumberInputFinish(builder.toString(),getTag());
                }else {
                    Log.e("mTag", getClass().getSimpleName() +"     mListener is null ");
                }
            }
        }

        @Override
        public void onDeleteClick() {
            Log.i(TAG, "onDeleteClick: " );
            if (currentFocused!=position) {
                return;
            }
            if (position != 0 ) {
                // Reads this box's text, cut to one character.
                string = delEditText.getText().toString();
                // 只保留一个数字
                if (string.length()>1){
                    string = string.substring(0,1);
                }
                if (string.length()!=0){
                    // The delete takes this box's digit only. clear() has set the string field to
                    // "" through onTextChanged, so the previous box is handed its own text back;
                    // holding one character, it passes the focus back to this box.
                    delEditText.getText().clear();
                    string = ((EditText) layoutInputItem.getChildAt(position - 1)).getText().toString();
                }
                // If this box was empty, string is "" here, so the previous box is emptied and
                // becomes the active box, e.g. deleting in an empty box 3 clears box 2 and moves
                // there.
                currentFocused = position - 1;
                if (delEditText != null) {
                    delEditText.setFocusable(false);
                    delEditText.setSelected(false);
                }
                showSoftInputFromWindow(position - 1, string);

            }
        }
        /**
         * Rewrites the box from the stored string with the cursor at its end; a null string
         * empties the box.
         */
        void resetKeyboardString() {
            // 在重新设置的时候不能触发其他监听
            isResettingKeyboard = true;

            delEditText.getText().clear();

            if (string != null) {
                delEditText.setText(string);
                delEditText.setSelection(string.length());
            } else {
                delEditText.setText("");
                delEditText.setSelection(0);
            }
            isResettingKeyboard = false;
        }

    }
}
