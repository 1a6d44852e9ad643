/*
 * Chooses the activity to launch by platform version: the HighVersion activities on API level O
 * (26) and above, the others below it. Both methods pack their arguments as intent extras and
 * start the chosen activity for a result, so the caller's onActivityResult receives the outcome
 * under the request code it passed.
 */
package com.obroro.baike.controller.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.model.MacModel;

public class BluetoothVersionCompatter {

    public static void goToUnlock(String mac, MacModel.Data info, FragmentActivity activity,int requestCode){
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(activity,LockBlueHighVersionActivity_.class);
        }else {
            intent = new Intent(activity,LockBlueActivity_.class);
        }
        // These extra keys are literal strings, while goToCloseAccount uses CamelBikeFragment's
        // key constants; both lock activities must read the same keys.
        intent.putExtra("url", mac);
        intent.putExtra("mac_info", info);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void goToCloseAccount(Activity activity, String orderNumber, String mac, String bikenumber, byte[] key,
                                        String totalFee, final String id,int code) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(activity, CloseAccountHighVersionActivity_.class);
        }else {
            intent = new Intent(activity, CloseAccountActivity_.class);
        }
        intent.putExtra(CamelBikeFragment.intentOrderNumber, orderNumber);
        intent.putExtra(CamelBikeFragment.intentMac, mac);
        intent.putExtra(CamelBikeFragment.intentBikeNumber, bikenumber);
        intent.putExtra(CamelBikeFragment.intentKey, key);
        intent.putExtra(CamelBikeFragment.intentAmount, totalFee);
        intent.putExtra(CamelBikeFragment.intentUerId, id);
        activity.startActivityForResult(intent, code);
    }
}
