/*
 * Hooks a request uses for its UI: show and hide a progress dialog keyed by message, report the
 * final response, and supply the handler that results are posted on.
 */
package com.obroro.baike.http;

import com.obroro.baike.common.BaseHandler;
import com.obroro.baike.http.core.HttpResponse;

public interface HttpUIDelegate {

    void showDialog(String message);

    void hideDialog(HttpResponse response, String message);

    void end(HttpResponse response);

    BaseHandler getResultHandler();
}
