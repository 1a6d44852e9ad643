/*
 * BaseCredit model that carries a SaveResult payload.
 */
package com.obroro.baike.creditCard.data.netModel;

import com.obroro.baike.creditCard.data.SaveResult;

public class LoanSaveModel extends BaseCredit<SaveResult> {
}
