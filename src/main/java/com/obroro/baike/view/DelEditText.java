/*
 * Lets a row of single-character boxes react to delete in an empty box. The owner registers an
 * OnDelListener, and both key events (through onKeyDown) and soft-keyboard text deletion (through
 * the wrapping input connection) end in the same listener call. openConnection shows the keyboard
 * once the box has focus.
 */
package com.obroro.baike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * One box of a row of single-character inputs. The delete key pressed in an empty box is handed
 * to the OnDelListener (so the row can step back to the previous box); with text in the box it
 * deletes as usual. Soft keyboards that delete by deleteSurroundingText instead of a key event
 * are covered too.
 */
public class DelEditText extends EditText {

    /**
     * Null until set; without it, delete in an empty box behaves as in a plain EditText.
     */
    private OnDelListener delListener;

    public DelEditText(Context context) {
        super(context);
    }

    public DelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelKeyEventListener(OnDelListener delListener) {
        this.delListener = delListener;
    }

    /**
     * Opens the soft keyboard on this box; it should already have focus.
     */
    public void openConnection() {
        InputMethodManager manager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the empty box itself never sees the delete.
        if (keyCode == KeyEvent.KEYCODE_DEL && getText().length() == 0 && delListener != null) {
            delListener.onDeleteClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // super can return null, and that is passed on rather than wrapped.
        if (connection == null) {
            return null;
        }
        return new DelInputConnection(connection);
    }

    /**
     * Turns a one-character backward delete on an empty box into a delete key press.
     */
    private class DelInputConnection extends InputConnectionWrapper {

        DelInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a deletion of one character before the cursor in an empty box is rewritten. The
            // DOWN event reaches onKeyDown, which calls the listener. Wider deletions, or
            // deletions while the box has text, go to the real connection.
            if (beforeLength == 1 && afterLength == 0 && getText().length() == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public interface OnDelListener {
        void onDeleteClick();
    }
}
