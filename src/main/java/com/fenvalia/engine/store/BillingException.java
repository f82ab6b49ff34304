package com.fenvalia.engine.store;

/**
 * Exception thrown when something went wrong with in-app billing. An BillingException has an
 * associated BillingResult object representing the result the user tried to do, and a message that
 * (hopefully) describes the error.
 */
public class BillingException extends Exception {
  BillingResult result;

  public BillingException(int response, String message) {
    this(new BillingResult(response, message));
  }

  public BillingException(int response, String message, Exception cause) {
    this(new BillingResult(response, message), cause);
  }

  public BillingException(BillingResult r) {
    // There is no cause, so getCause() returns null.
    this(r, null);
  }

  public BillingException(BillingResult r, Exception cause) {
    // The message comes from the result, so getMessage() and getResult().getMessage() agree.
    super(r.getMessage(), cause);
    result = r;
  }

  public BillingResult getResult() {
    return result;
  }
}
