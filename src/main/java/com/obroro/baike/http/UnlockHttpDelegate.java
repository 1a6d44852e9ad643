/*
 * Delegate for lock requests that behaves like DefaultHttpUIDelegate except on a -1 status. There,
 * instead of the no-network toast, it sends CHECK_LOCK with the lock number to the given handler,
 * which then decides how to recheck. Server and client errors still toast as usual.
 */
package com.obroro.baike.http;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.obroro.baike.R;
import com.obroro.baike.controller.lock.LockingActivity;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.Refer;

public class UnlockHttpDelegate extends DefaultHttpUIDelegate {
    private static final long RECHECK = 2000;
    private int times = 0;
    private Handler handler = null;
    private String lock_number;


    public UnlockHttpDelegate(Context context, Refer<Toast> toast, Handler handler, String lock_number) {
        super(context, toast);
        this.handler = handler;
        this.lock_number = lock_number;
    }

    @Override
    public void end(HttpResponse response) {
        if (!response.isSuccessful()) {
            if (response.getStatusCode() == -1) {
                // The lock number travels as the message's obj; sendToTarget delivers it to the
                // handler passed in the constructor, which must not be null.
                handler.obtainMessage(LockingActivity.CHECK_LOCK, lock_number).sendToTarget();
            } else {
                if (response.getStatusCode() >= 500) {
                    toastText(R.string.error_service);
                } else {
                    toastText(R.string.error_client);
                }
            }
        }
    }
}
