/*
 * Sends key/value parameters to one fixed web-service base address and returns the reply as a
 * JSONObject. The first method POSTs the parameters as a JSON body and may retry itself. The
 * second sends them URL-encoded in a GET query string and never retries. Neither method lets an
 * exception escape: most failures become a small JSON object holding a localized "message", a
 * "code", an "errorcode" and a placeholder "data" string. Callers can therefore check "code"
 * instead of catching exceptions, but must still allow for a null result.
 */
package com.ixdatia.driver.webserver;

import android.content.Context;
import android.util.Log;

import com.ixdatia.driver.R;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Stateless helper whose static methods each build a fresh connection or client per call, so calls
 * share no state.
 */
public class JsonPostRequestServices {

    /**
     * Used as both the connect timeout and the read or socket timeout, so a single stalled phase
     * can take up to 30 seconds before failing.
     */
    public static final int TIMEOUT_MILLISEC = 30000;

    /**
     * Serializes param into one JSON object, writes it as the request body and parses the whole
     * reply as JSON. On a connection-level failure it calls itself with attempt - 1, so attempt 2
     * allows up to three tries in all. When retries run out, or the error is not retried, it
     * returns an error object; null is returned only on UnsupportedEncodingException.
     */
    public static JSONObject postOutPutStreamWithURLAndGetString(Context mContext, String url, ArrayList<NameValuePair> param,
                                                                 int attempt) {

        StringBuffer last = new StringBuffer();
        JSONObject json = null;
        // Set once the request is written: from then on the server may have acted on it, so it is
        // not sent again.
        boolean sent = false;
        try {
            // The url argument is appended directly to the base path with no separator, so it must
            // be the bare service name.
            URL reqUrl = new URL("https://api.ride.example/RideServices/webresources/services/"+url);
            URLConnection con = reqUrl.openConnection();
            // With doOutput set, the later getOutputStream call makes the HTTPS connection send a
            // POST.
            con.setDoOutput(true);
            con.setConnectTimeout(TIMEOUT_MILLISEC);
            con.setReadTimeout(TIMEOUT_MILLISEC);
            JSONObject jsonVal = new JSONObject();
            // If two pairs share a name, put overwrites the earlier one, so the last value wins;
            // values are stored as strings.
            for (NameValuePair keyValue : param) {
                String key = keyValue.getName();
                jsonVal.put(key, keyValue.getValue());
            }

            String finalval = jsonVal.toString();


            // Try-with-resources closes the writer, which flushes the body before the reply is
            // read. No charset is given, so the platform default encodes the body.
            try (OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream())) {
                wr.write(finalval);
            }
            // Reached only after the body was fully written and closed. A failure after this
            // point, such as an HTTP error status thrown by getInputStream or an unparsable reply,
            // reaches the generic handler with sent true.
            sent = true;
            try (InputStreamReader responseStream = new InputStreamReader(con.getInputStream(), "UTF-8")) {
                // Reads the reply in chunks until read returns -1, appending each chunk so a reply
                // longer than the buffer is kept whole.
                char[] buf = new char[5069];
                while (true) {
                    int len = responseStream.read(buf);
                    if (len == -1)
                        break;
                    last.append(buf, 0, len);
                }
            }

            // Throws if the reply is empty or is not a JSON object; the generic handler below
            // catches this.
            json = new JSONObject(last.toString());

        } catch (UnsupportedEncodingException e) {
            Log.e(" UnsupportedEncodingException Post Request Exception", e.toString());
        } catch (ConnectTimeoutException e) {

            if (attempt != 0) {
                // The retry's result is returned directly, so the outer call builds no error
                // object of its own; this call's finally block still clears its own buffer.
                json = postOutPutStreamWithURLAndGetString(mContext, url, param, attempt - 1);
                return json;
            }
            Log.e("ConnectTimeoutException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                // Each error object stores "data" as a string containing JSON text, not as a
                // nested object.
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (SocketTimeoutException e) {
            Log.e(" SocketTimeoutException Post Request Exception", e.toString());
            if (attempt != 0) {
                // This retry is not gated on sent, so a read timeout after the body was written
                // still resends the request.
                json = postOutPutStreamWithURLAndGetString(mContext, url, param, attempt - 1);
                return json;

            }
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (ConnectException e) {
            if (attempt != 0) {
                json = postOutPutStreamWithURLAndGetString(mContext, url, param, attempt - 1);
                return json;
            }

            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e(" ClientProtocolException Post Request Exception", e.toString());

            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.clientprotocal_exception));
                // Protocol and generic failures use code "9999", while connection failures use
                // "999"; errorcode is "999" in both.
                json.put("code", "9999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception ee) {
            }
        } catch (UnknownHostException e) {
            if (attempt != 0) {
                json = postOutPutStreamWithURLAndGetString(mContext, url, param, attempt - 1);
                return json;
            }
            Log.e(" ConnectTimeoutException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (Exception e) {
            e.printStackTrace();

            // The generic handler retries only while the request has not been written, so a server
            // that may already have acted on it is not called again.
            if (attempt != 0 && !sent) {
                json = postOutPutStreamWithURLAndGetString(mContext, url, param, attempt - 1);
                return json;
            }

            Log.e(" Exception Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.clientprotocal_exception));
                json.put("code", "9999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception ee) {
            }
        } finally {
            // Runs after json has already been parsed from the buffer, so clearing it does not
            // affect the returned object.
            if (last != null) {
                last.setLength(0);
            }
        }

        return json;
    }

    /**
     * Makes a single GET with no retry. The parameters are sent as one JSON object in a query
     * parameter named "post". The body is parsed as JSON whatever the HTTP status.
     */
    public static JSONObject getDataWithURL(Context mContext, String url, ArrayList<NameValuePair> param) {
        StringBuffer last = new StringBuffer();
        JSONObject json = null;
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
            // A new client is made for each call and shut down in the finally block, so no
            // connections are pooled across calls.
            client = new DefaultHttpClient(httpParameters);


            JSONObject jsonVal = new JSONObject();
            for (NameValuePair keyValue : param) {
                String key = keyValue.getName();
                jsonVal.put(key, keyValue.getValue());
            }
            String jsonString = jsonVal.toString();

            // Encoding lets the JSON travel in a query string: for example, {"id":"7"} becomes
            // %7B%22id%22%3A%227%22%7D, which is appended as ?post=%7B%22id%22%3A%227%22%7D.
            jsonString = URLEncoder.encode(jsonString, "UTF-8");

            String responseUrl = "https://api.ride.example/RideServices/webresources/services/"+url;
            // An empty param list sends the bare URL with no query string at all, not an empty
            // post value.
            if (param.size() != 0) {
                responseUrl = responseUrl + "?" + "post=" + jsonString;
            }

            HttpGet httpGet = new HttpGet(responseUrl);
            HttpResponse response = client.execute(httpGet);

            // The reply entity is read as UTF-8 in chunks, in the same way as in the POST method.
            try (InputStreamReader responseStream = new InputStreamReader(response.getEntity().getContent(), "UTF-8")) {
                char[] buf = new char[5069];
                while (true) {
                    int len = responseStream.read(buf);
                    if (len == -1)
                        break;
                    last.append(buf, 0, len);
                }
            }

            // The full reply body is logged at error level on every successful call.
            Log.e("Get Response ", last.toString());
            json = new JSONObject(last.toString());

        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncodingException Post Request Exception", e.toString());
            // This is the only path that returns null, so callers must check for null before
            // reading "code".
            json = null;
        } catch (ConnectTimeoutException e) {
            Log.e("ConnectTimeoutException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (SocketTimeoutException e) {
            Log.e("SocketTimeoutException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (ConnectException e) {
            Log.e("ConnectException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.connectiontimedout_exception));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }
        } catch (ClientProtocolException e) {
            Log.e("ClientProtocolException Post Request Exception", e.toString());
            e.printStackTrace();

            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.clientprotocal_exception));
                json.put("code", "9999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception ee) {
            }
        } catch (UnknownHostException e) {
            Log.e(" ConnectTimeoutException Post Request Exception", e.toString());
            try {
                json = new JSONObject();
                // Unlike the POST method, an unknown host here reports the network_error message
                // instead of the timeout message.
                json.put("message", mContext.getResources().getString(R.string.network_error));
                json.put("code", "999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception e1) {
            }

        } catch (Exception e) {

            Log.e("Exception Post Request Exception", e.toString());
            e.printStackTrace();
            try {
                json = new JSONObject();
                json.put("message", mContext.getResources().getString(R.string.clientprotocal_exception));
                json.put("code", "9999");
                json.put("errorcode", "999");
                json.put("data", "{\"data\":\"data\"}");
            } catch (Exception ee) {
            }
        } finally {
            if (client != null) {
                // Shutting down the connection manager releases the client's connections whether
                // the request succeeded or failed.
                client.getConnectionManager().shutdown();
            }
            if (last != null) {
                last.setLength(0);
            }
        }
        return json;
    }
}
