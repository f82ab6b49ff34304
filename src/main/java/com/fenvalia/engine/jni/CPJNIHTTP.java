/*
 * Runs blocking GET and POST requests for native code and keeps each result under an integer
 * handle. initRequest performs the whole transfer on the calling thread before it returns the
 * handle. By then the status, response code, header lines and body are stored in a Transfer; on
 * failure the error body is stored in their place. The getters read that Transfer by handle until
 * close removes it and disconnects.
 */
package com.fenvalia.engine.jni;

import android.annotation.SuppressLint;
import android.util.Log;

import com.fenvalia.engine.util.UrlEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public final class CPJNIHTTP {
	
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Transfer> transferMap = Collections.synchronizedMap(new HashMap<Integer, Transfer>());
	
	/**
	 * Next handle to give out. initRequest reads and advances it under the class lock, so handles
	 * start at 0 and are not handed out twice.
	 */
	static int nextKey = 0;
	
	/**
	 * Values returned by getTransferStatus; the code 1 is not produced by this class.
	 */
	private static class CP_HTTP_STATUS {
		public static final int CP_HTTP_ERROR = 0;
		public static final int CP_HTTP_IN_PROGRESS = 2;
		public static final int CP_HTTP_SUCCESS = 3;
	}
	
	/**
	 * Per-request state. stream collects the response body, or the error body on failure;
	 * initRequest writes the volatile fields and the getters read them.
	 */
	private static final class Transfer {
		ByteArrayOutputStream stream;
		volatile int status;
		volatile int httpResponseCode;
		volatile List<String> httpResponseHeaders;
		HttpURLConnection connection;
	}
	
	public static void close(int index) {
		Transfer transfer = transferMap.get(index);
		transferMap.remove(index);
		// A transfer whose URL was malformed never opened a connection.
		if (transfer.connection != null) {
			transfer.connection.disconnect();
		}
	}
	
	/**
	 * Number of bytes copied into the stream; once initRequest has returned, this is the full body
	 * length.
	 */
	public static int getBytesDownloaded(int index) {
		return transferMap.get(index).stream.size();
	}
	
	public static byte[] getData(int index) {
		return transferMap.get(index).stream.toByteArray();
	}
	
	/**
	 * The Content-Length the server sent, which HttpURLConnection reports as -1 when it is
	 * unknown.
	 */
	public static int getEstimatedBytesTotal(int index) {
		return transferMap.get(index).connection.getContentLength();
	}
	
	public static int getHTTPStatusCode(int index) {
		return transferMap.get(index).httpResponseCode;
	}
	
	/**
	 * Each entry is one header line built by initRequest in the form "Name: v1 v2".
	 */
	public static String[] getResponseHeaders(int index) {
		Transfer transfer = transferMap.get(index);
		String[] headers = new String[(transfer.httpResponseHeaders).size()];
		synchronized (transfer.httpResponseHeaders) {
			return transfer.httpResponseHeaders.toArray(headers);
		}
	}
	
	public static int getTransferStatus(int index) {
		return transferMap.get(index).status;
	}
	
	public static int initGet(String url, String[] headers) {
		return initRequest(url, "GET", headers, null);
	}
	
	public static int initPost(String url, String[] headers, byte[] data) {
		return initRequest(url, "POST", headers, data);
	}
	
	/**
	 * Performs the request synchronously and returns its handle, so the status is IN_PROGRESS only
	 * while this method runs.
	 */
	private static int initRequest(String url, String method, String[] headers, byte[] data) {
		Transfer transfer = new Transfer();
		int index = -1;

		try {
			transfer.status = CP_HTTP_STATUS.CP_HTTP_IN_PROGRESS;
			transfer.stream = new ByteArrayOutputStream();
			transfer.httpResponseHeaders = Collections.synchronizedList(new ArrayList<String>());
			
			synchronized (CPJNIHTTP.class) {
				index = CPJNIHTTP.nextKey++;
			}
			
			transferMap.put(index, transfer);
			
			String[] urlParts = url.split("/", 4);
			String urlNoPath = urlParts[0] + "//" + urlParts[2] + "/";
			
			// Only the path is escaped; the scheme and host are rebuilt as given. A URL without a
			// path gets "/".
			String path = urlParts.length > 3 ? UrlEncoder.encode(urlParts[3]) : "";
			
			String request = urlNoPath + path;
			
			URL urlRequest = new URL(request);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) urlRequest.openConnection();
				transfer.connection = connection;
					
				if (headers != null) {
					for (int i = 0; i < headers.length; ++i) {
						// Each header must read "Name: value"; with a limit of 2, any later ": "
						// stays part of the value.
						String[] headerParts = headers[i].split(": ", 2);
						connection.setRequestProperty(headerParts[0], headerParts[1]);
					}
				}
				
				// For POST, the whole body is written to the output stream after connect and
				// before the response is read.
				if (method.equals("POST")) {
					connection.setRequestMethod(method);
					connection.setDoOutput(true);
					connection.connect();
				    connection.getOutputStream().write(data);
				} else if (method.equals("GET")) {
					connection.connect();
				} else {
					// MalformedURLException is an IOException, so the inner catch handles this
					// case and the transfer ends with the error status.
					throw new MalformedURLException("method must be either GET or POST");
				}
				
				// getResponseCode waits for the status line from the server.
				transfer.httpResponseCode = connection.getResponseCode();
				
				Map<String, List<String>> responseHeaders = connection.getHeaderFields();
				for (String key : responseHeaders.keySet()) {
					// HttpURLConnection lists the status line under a null key; it is skipped so
					// that only named headers are kept. For example, key "Set-Cookie" with values
					// a and b becomes "Set-Cookie: a b".
					if (key == null) { continue; }
					String headerStr = key + ":";
					for(String value : responseHeaders.get(key)) {
						headerStr += " " + value;
					}
					transfer.httpResponseHeaders.add(headerStr);
				}
				
				// The entire body is buffered in memory before the status becomes success.
				IOUtils.copy(new BufferedInputStream(connection.getInputStream()), transfer.stream);
				transfer.status = CP_HTTP_STATUS.CP_HTTP_SUCCESS;
				
			} catch (IOException | IllegalStateException e) {
				try {
					if (connection != null) {
						try {
							IOUtils.copy(new BufferedInputStream(connection.getErrorStream()), transfer.stream);
						} catch (IOException | IllegalStateException e2) {
							Log.v("Fenvalia Engine", "HTTP Error: " + e2.getMessage());
						}
					}
				} finally {
					// Because this runs in finally, the status becomes error even if copying the
					// error stream throws an exception that is not caught here.
					transfer.status = CP_HTTP_STATUS.CP_HTTP_ERROR;
				}
			}
		} catch (MalformedURLException e) {
			// Reached when new URL rejects the rebuilt address; no connection exists then, and
			// close checks for that.
			transfer.status = CP_HTTP_STATUS.CP_HTTP_ERROR;
		}

		return index;
	}

}
