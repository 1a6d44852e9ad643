/*
 * ApiCallback for BaseDTOModel replies that holds the LockingActivity passed in; each reply goes
 * through the base handling, then a successful response's code is compared with
 * Config.API_CODE_OK.
 */
package com.obroro.baike.controller.lock;

import com.obroro.baike.Config;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;

class ActivityApiCallback extends ApiCallback<BaseDTOModel>{

    final LockingActivity activity;

    ActivityApiCallback(LockingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
        super.onApiCallback(response, model);
        if (response.isSuccessful()) {
            Config.API_CODE_OK.equals(model.code);
        }
    }
}
