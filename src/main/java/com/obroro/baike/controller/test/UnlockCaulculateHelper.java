/*
 * Counts successful and failed unlocks in the private "bluetooth" preferences file and derives a
 * success rate from the counts. The counts persist across launches.
 */
package com.obroro.baike.controller.test;

import android.content.Context;
import android.content.SharedPreferences;

public class UnlockCaulculateHelper {

    SharedPreferences sharedPreferences;

    /**
     * 计算解锁成功率
     *
     * @param context
     */
    public UnlockCaulculateHelper(Context context) {
        sharedPreferences = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
    }

    public void addFailed() {
        int value = sharedPreferences.getInt("failed", 0);
        // Read-then-write increment, with apply writing to disk asynchronously.
        sharedPreferences.edit().putInt("failed", value + 1).apply();
    }

    public void addSuccess() {
        int value = sharedPreferences.getInt("success", 0);
        sharedPreferences.edit().putInt("success", value + 1).apply();
    }

    public double openRate() {
        int failed = sharedPreferences.getInt("failed", 0);
        int success = sharedPreferences.getInt("success", 0);

        // The rate is success / (failed + success) in float. For example, 3 successes and 1
        // failure give 0.75. With no successes it returns 0, which also avoids dividing by zero
        // when both counts are 0.
        if (success != 0) {
            return success / (float) (failed + success);
        }
        return 0;
    }
}
