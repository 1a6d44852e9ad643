// Stand-in for me.nereo.multi_image_selector.MultiImageSelector (multi-image-selector library, not
// served): opens MultiImageSelectorActivity, which uses the system image picker and hands back the
// chosen file path under "select_result". The system picker has no camera tile and no preselection,
// so showCamera and origin change nothing.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class MultiImageSelector {

    private MultiImageSelector() {
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector single() {
        return this;
    }

    public MultiImageSelector origin(List<String> paths) {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }
}
