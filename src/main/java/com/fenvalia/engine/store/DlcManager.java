/*
 * Talks to the purchase server through two form-encoded POST requests, each sent to an endpoint
 * name appended to the base URL given at construction. startPurchase posts only the platform and
 * turns the JSON reply into PurchaseMetadata holding a nonce and a key. completePurchase then
 * posts the receipt, product id, that key and a URL-safe signature, and copies the returned bundle
 * into the caller's stream, unzipping it when the server marks it as gzip. Each endpoint has its
 * own HTTP client, made once in the constructor. A non-200 status or an error reply is logged and
 * reported as false or null, while IO errors from sending the request are thrown.
 */
package com.fenvalia.engine.store;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonStreamParser;

import org.apache.http.impl.client.HttpClients;
import org.apache.http.HttpResponse;

import com.fenvalia.engine.billing.PurchaseMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/** DlcManager handles the HTTP requests to the purchase server. */
public class DlcManager {

  private static final Logger LOG = Logger.getLogger(DlcManager.class.getName());

  /**
   * Endpoint names are joined to this with no separator, so it must end with one: a base of
   * ".../store/" gives ".../store/completePurchase".
   */
  private final String baseUrl;

  /**
   * One client per endpoint, created once and reused for every call to that endpoint.
   */
  private final org.apache.http.client.HttpClient startPurchaseClient;
  private final org.apache.http.client.HttpClient completePurchaseClient;

  public DlcManager(String baseUrl) {
    if (baseUrl == null) {
      throw new IllegalArgumentException("baseUrl cannot be null");
    }

    this.baseUrl = baseUrl;
    this.startPurchaseClient = HttpClients.createDefault();
    this.completePurchaseClient = HttpClients.createDefault();
  }

  protected String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Completes the purchase with the server which will return the contents of the bundle if
   * successful.
   * 
   * @param resultStream The stream into which the results of the server response will be stored.
   * @return True if the purchase was successful.
   * @throws IOException
   */
  public boolean completePurchase(
      String receipt,
      String signature,
      String productId,
      String ippKey,
      String userAgent,
      OutputStream resultStream) throws IOException {

    if ((receipt == null) || (signature == null) || (resultStream == null)) {
      throw new IllegalArgumentException("receipt or signature or resultStream cannot be null");
    }

    // Stays false unless a 200 reply that is not JSON has been copied completely into
    // resultStream.
    boolean result = false;
    // Build and send request
    org.apache.http.client.HttpClient _client = completePurchaseClient;
    org.apache.http.client.methods.HttpPost req = new org.apache.http.client.methods.HttpPost(getCompletePurchaseUrl());
    List<org.apache.http.message.BasicNameValuePair> postData = new ArrayList<org.apache.http.message.BasicNameValuePair>(3);
    postData.add(new org.apache.http.message.BasicNameValuePair("platform", "AndroidGooglePlayV3"));
    postData.add(new org.apache.http.message.BasicNameValuePair("receipt", receipt));
    postData.add(new org.apache.http.message.BasicNameValuePair("productId", productId));
    postData.add(new org.apache.http.message.BasicNameValuePair("ippKey", ippKey));

    // The fields are form-encoded once, then read back as a string so the signature can be
    // appended by hand, giving "platform=...&receipt=...&productId=...&ippKey=...&sig=" plus the
    // re-encoded signature.
    org.apache.http.entity.StringEntity body =
        new org.apache.http.client.entity.UrlEncodedFormEntity(postData);
    StringWriter writer = new StringWriter();
    IOUtils.copy(body.getContent(), writer);

    String content = writer.toString() + "&" + "sig" + "=";
    // URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_WRAP drops line breaks, so the
    // value can sit in the form body as it is. If the signature is not valid base64, the request
    // is sent with an empty sig value.
    try {
      // Convert signature from standard base64 to url safe base64
      content += Base64.encodeToString(Base64.decode(signature, Base64.DEFAULT),
          Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (IllegalArgumentException e) {
      LOG.severe("Unable to decode signature.");
    }

    // The hand-built string replaces the encoded entity; the form content type is set explicitly
    // because a plain StringEntity is labelled text/plain.
    body = new org.apache.http.entity.StringEntity(content);
    body.setContentType("application/x-www-form-urlencoded");

    req.setEntity(body);
    req.addHeader("User-Agent", userAgent);
    req.addHeader("Connection", "close");

    HttpResponse resp = _client.execute(req);

    try {
      if (resp.getStatusLine().getStatusCode() == 200) {
        org.apache.http.Header _contentType = resp.getFirstHeader("content-type");

        // On a 200 reply, a JSON body is the server's error report: it is only logged, and result
        // stays false.
        if ((_contentType != null) && (_contentType.getValue() != null) &&
            _contentType.getValue().startsWith("application/json")) {
          // Handle JSON error message
          writer = new StringWriter();
          IOUtils.copy(resp.getEntity().getContent(), writer);
          LOG.severe(writer.toString());
        } else {
          InputStream inputData = resp.getEntity().getContent();
          // Only the two gzip content-type prefixes trigger decompression; any other type is
          // copied to resultStream unchanged.
          if ((_contentType != null)
              && (_contentType.getValue() != null)
              && (_contentType.getValue().startsWith("application/x-gzip") || _contentType
                  .getValue().startsWith("application/gzip"))) {
            Log.v("DLCManager", _contentType.getValue().toString());
            inputData = new GZIPInputStream(inputData);
          }

          IOUtils.copy(inputData, resultStream);

          result = true;

        }
      } else {
        LOG.severe("Unexpected status code " + resp.getStatusLine().getStatusCode());
      }
    } finally {
      // Runs even when copying throws, so the response body is always consumed and the connection
      // released.
      if ((resp != null) && (resp.getEntity() != null)) {
        resp.getEntity().consumeContent();
      }
    }
    return result;
  }

  /**
   * With a base of ".../store/", these give ".../store/completePurchase" and
   * ".../store/startPurchase".
   */
  protected String getCompletePurchaseUrl() {
    return getBaseUrl() + "completePurchase";
  }

  protected String getStartPurchaseUrl() {
    return getBaseUrl() + "startPurchase";
  }


  /**
   * Starts a request with the server for purchasing. This request will return details necessary to
   * initiate the purchase flow on Google Play.
   * 
   * @return PurchaseMetadata if successful.
   * @throws IOException
   */
  public PurchaseMetadata startPurchase() throws IOException {

    org.apache.http.client.HttpClient _client = startPurchaseClient;
    org.apache.http.client.methods.HttpPost req = new org.apache.http.client.methods.HttpPost(getStartPurchaseUrl());
    List<org.apache.http.message.BasicNameValuePair> postData = new ArrayList<org.apache.http.message.BasicNameValuePair>(2);
    // This platform value differs from the "AndroidGooglePlayV3" value that completePurchase
    // sends.
    postData.add(new org.apache.http.message.BasicNameValuePair("platform", "AndroidGooglePlay"));
    req.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(postData));
    req.addHeader("Connection", "close");
    req.addHeader("User-Agent",
        "Android/GooglePlay: " + android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
    PurchaseMetadata rval = null;

    HttpResponse resp = _client.execute(req);

    try {
      if (resp.getStatusLine().getStatusCode() == 200) {
        org.apache.http.Header _contentType = resp.getFirstHeader("content-type");

        // Expect JSON data
        if ((_contentType != null) && (_contentType.getValue() != null) &&
            _contentType.getValue().startsWith("application/json")) {

          // Read JSON
          InputStream input = resp.getEntity().getContent();
          JsonStreamParser jsonReader = new JsonStreamParser(new InputStreamReader(input));
          // Only the first JSON value in the body is read. It must be an object with a boolean
          // "success"; when that is true, "nonce" is read as a long and "key" as a string, and a
          // failure on either is logged and leaves the result null.
          if (jsonReader.hasNext()) {
            JsonElement _jsonElem = jsonReader.next();
            com.google.gson.JsonObject _jsonObj = _jsonElem.getAsJsonObject();
            JsonElement jSuccess = _jsonObj.get("success");
            if (jSuccess.getAsBoolean()) {
              PurchaseMetadata parsed = new PurchaseMetadata();
              try {
                parsed.setNonce(_jsonObj.get("nonce").getAsLong());
                parsed.setIPPKey(_jsonObj.get("key").getAsString());
                rval = parsed;
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Unable to parse result", ex);
              }
            } else {
              // When "success" is false, the optional "message" field is logged and null is
              // returned.
              JsonElement _message = _jsonObj.get("message");
              if (_message != null) {
                LOG.log(Level.SEVERE, "Failed to start purchase: " +
                    _message.getAsString());
              }
            }

          }
        } else {
          // Any non-JSON body on a 200 reply is rejected here, and the method returns null.
          LOG.severe("Unexpected content type: " + _contentType.getValue());

        }
      } else {
        LOG.severe("Unexpected status code " + resp.getStatusLine().getStatusCode());
      }
    } finally {
      if ((resp != null) && (resp.getEntity() != null)) {
        resp.getEntity().consumeContent();
      }
    }

    // Non-null only after a successful reply whose nonce and key were both parsed.
    return rval;
  }

  
}
