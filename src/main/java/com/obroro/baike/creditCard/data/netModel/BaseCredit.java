/*
 * Generic reply envelope pairing status and message with a payload of type T; the list models
 * extend it with T fixed to a List of their entry type, so getResult returns that list.
 */
package com.obroro.baike.creditCard.data.netModel;

/**
 * Envelope of a credit-market reply: {"status":200,"message":"...","result":...}. Status 200 means
 * success; otherwise message says why.
 */
public class BaseCredit<T> {
    private int status;
    private String message;
    private T result;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
