// Small working replacement for the VolleyPlus library's HurlStack: sends a request over HttpURLConnection and turns
// the answer or the failure into a NetworkResponse or a VolleyError.
package com.android.volley.toolbox;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.NoConnectionError;
import com.android.volley.error.ServerError;
import com.android.volley.error.TimeoutError;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class HurlStack {

    /** Opens the connection for a request; override to configure it (e.g. redirects). */
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Sends the request, once more for each retry its policy allows after a timeout. A 2xx answer is returned;
     * any other answer is thrown as an error carrying it.
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // In the library HurlStack only sends, and BasicNetwork retries and maps statuses to
        // errors; this stub does both, retrying only socket timeouts, so a 401 or 403 is thrown at
        // once instead of being retried.
        DefaultRetryPolicy policy = request.getRetryPolicy();
        NetworkResponse response;
        while (true) {
            try {
                response = send(request, policy.getCurrentTimeout());
                break;
            } catch (SocketTimeoutException e) {
                if (!policy.retry()) {
                    throw new TimeoutError();
                }
            } catch (IOException e) {
                // A malformed URL also lands here as NoConnectionError, while BasicNetwork throws
                // it as a RuntimeException.
                throw new NoConnectionError(e);
            }
        }
        int status = response.statusCode;
        if (status >= 200 && status <= 299) {
            return response;
        }
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new AuthFailureError(response);
        }
        if (status >= 400 && status <= 599) {
            throw new ServerError(response);
        }
        throw new VolleyError(response);
    }

    private NetworkResponse send(Request<?> request, int timeoutMs) throws IOException {
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            setMethod(connection, request.getMethod());
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                String name = connection.getHeaderFieldKey(i);
                if (name != null && !responseHeaders.containsKey(name)) {
                    responseHeaders.put(name, connection.getHeaderField(i));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(status, readAll(in), responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    private static void setMethod(HttpURLConnection connection, int method) throws ProtocolException {
        switch (method) {
            case Request.Method.POST:
                connection.setRequestMethod("POST");
                break;
            case Request.Method.PUT:
                connection.setRequestMethod("PUT");
                break;
            case Request.Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Request.Method.PATCH:
                try {
                    connection.setRequestMethod("PATCH");
                } catch (ProtocolException e) {
                    // A connection that knows no PATCH (the JVM's) sends POST and names the method in a header.
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                }
                break;
            // HEAD, OPTIONS, TRACE and unknown methods go out as GET here; the library sends the
            // first three by name and throws IllegalStateException for an unknown one.
            default:
                connection.setRequestMethod("GET");
        }
    }

    /** An absent body reads as empty. */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toByteArray();
    }
}
