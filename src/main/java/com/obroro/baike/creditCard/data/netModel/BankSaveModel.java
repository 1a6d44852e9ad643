/*
 * A bank-side counterpart of LoanSaveModel, carrying the same SaveResult payload.
 */
package com.obroro.baike.creditCard.data.netModel;

public class BankSaveModel extends LoanSaveModel {
}
