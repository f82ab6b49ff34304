package com.fenvalia.engine.store;

import android.util.Base64;
import android.util.Log;

import b.b.a.j;
import b.b.a.r;

import c.a.a.a.r0.i.m;
import c.a.a.a.t;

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

  private final String baseUrl;

  private final c.a.a.a.k0.i startPurchaseClient;
  private final c.a.a.a.k0.i completePurchaseClient;

  public DlcManager(String baseUrl) {
    if (baseUrl == null) {
      // The URL is only concatenated with fixed path names, so null is rejected here rather than
      // giving a "nullcompletePurchase" URL.
      throw new IllegalArgumentException("baseUrl cannot be null");
    }

    this.baseUrl = baseUrl;
    // Each request kind has its own client instance.
    this.startPurchaseClient = m.a();
    this.completePurchaseClient = m.a();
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

    boolean result = false;
    // Build and send request
    c.a.a.a.k0.i _client = completePurchaseClient;
    c.a.a.a.k0.r.i req = new c.a.a.a.k0.r.i(getCompletePurchaseUrl());
    List<c.a.a.a.t0.m> postData = new ArrayList<c.a.a.a.t0.m>(3);
    postData.add(new c.a.a.a.t0.m("platform", "AndroidGooglePlayV3"));
    postData.add(new c.a.a.a.t0.m("receipt", receipt));
    postData.add(new c.a.a.a.t0.m("productId", productId));
    postData.add(new c.a.a.a.t0.m("ippKey", ippKey));

    c.a.a.a.p0.g body =
        new c.a.a.a.k0.q.e(postData);
    StringWriter writer = new StringWriter();
    IOUtils.copy(body.g(), writer);

    // The signature is appended by hand after the form-encoded fields, so it must not need form
    // escaping.
    String content = writer.toString() + "&" + "sig" + "=";
    try {
      // Convert signature from standard base64 to url safe base64
      content += Base64.encodeToString(Base64.decode(signature, Base64.DEFAULT),
          Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (IllegalArgumentException e) {
      // The request is still sent, with an empty "sig" value.
      LOG.severe("Unable to decode signature.");
    }

    body = new c.a.a.a.p0.g(content);
    body.a("application/x-www-form-urlencoded");

    req.a(body);
    req.b("User-Agent", userAgent);
    req.b("Connection", "close");

    t resp = _client.a(req);

    try {
      if (resp.h().c() == 200) {
        c.a.a.a.e _contentType = resp.c("content-type");

        // A JSON body with a 200 response is the server's error form. It is logged and the result
        // stays false.
        if ((_contentType != null) && (_contentType.getValue() != null) &&
            _contentType.getValue().startsWith("application/json")) {
          // Handle JSON error message
          writer = new StringWriter();
          IOUtils.copy(resp.e().g(), writer);
          LOG.severe(writer.toString());
        } else {
          InputStream inputData = resp.e().g();
          if ((_contentType != null)
              && (_contentType.getValue() != null)
              && (_contentType.getValue().startsWith("application/x-gzip") || _contentType
                  .getValue().startsWith("application/gzip"))) {
            Log.v("DLCManager", _contentType.getValue().toString());
            // A gzip body is decompressed before copying, so resultStream always receives plain
            // content.
            inputData = new GZIPInputStream(inputData);
          }

          IOUtils.copy(inputData, resultStream);

          // This is true only after the whole body has been copied without an IOException.
          result = true;

        }
      } else {
        LOG.severe("Unexpected status code " + resp.h().c());
      }
    } finally {
      // This runs on every path, including exceptions thrown while reading the body.
      if ((resp != null) && (resp.e() != null)) {
        resp.e().f();
      }
    }
    return result;
  }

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

    c.a.a.a.k0.i _client = startPurchaseClient;
    c.a.a.a.k0.r.i req = new c.a.a.a.k0.r.i(getStartPurchaseUrl());
    List<c.a.a.a.t0.m> postData = new ArrayList<c.a.a.a.t0.m>(2);
    postData.add(new c.a.a.a.t0.m("platform", "AndroidGooglePlay"));
    req.a(new c.a.a.a.k0.q.e(postData));
    req.b("Connection", "close");
    req.b("User-Agent",
        "Android/GooglePlay: " + android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
    PurchaseMetadata rval = null;

    t resp = _client.a(req);

    try {
      if (resp.h().c() == 200) {
        c.a.a.a.e _contentType = resp.c("content-type");

        // Expect JSON data
        if ((_contentType != null) && (_contentType.getValue() != null) &&
            _contentType.getValue().startsWith("application/json")) {

          // Read JSON
          InputStream input = resp.e().g();
          r jsonReader = new r(new InputStreamReader(input));
          // An empty JSON stream leaves rval null, the same as a failure.
          if (jsonReader.hasNext()) {
            j _jsonElem = jsonReader.next();
            b.b.a.m _jsonObj = _jsonElem.c();
            j jSuccess = _jsonObj.a("success");
            if (jSuccess.a()) {
              PurchaseMetadata parsed = new PurchaseMetadata();
              try {
                // If either field is missing or of the wrong type, the exception is caught and
                // null is returned.
                parsed.setNonce(_jsonObj.a("nonce").e());
                parsed.setIPPKey(_jsonObj.a("key").f());
                rval = parsed;
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Unable to parse result", ex);
              }
            } else {
              // The "message" field is optional, so its absence only skips the log.
              j _message = _jsonObj.a("message");
              if (_message != null) {
                LOG.log(Level.SEVERE, "Failed to start purchase: " +
                    _message.f());
              }
            }

          }
        } else {
          LOG.severe("Unexpected content type: " + _contentType.getValue());

        }
      } else {
        LOG.severe("Unexpected status code " + resp.h().c());
      }
    } finally {
      if ((resp != null) && (resp.e() != null)) {
        resp.e().f();
      }
    }

    return rval;
  }

  
}
