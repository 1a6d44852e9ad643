package com.obroro.baike.creditCard.data;

/**
 * Payload of a saved credit-card or loan application. The app reads only the envelope
 * (status, message) of the reply, so it has no fields of its own.
 */
public class SaveResult {
}
