// Small working replacement for the VolleyPlus library's VolleyTickle: makes a RequestTickle, which runs one request
// on the calling thread, and decodes its answer.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;

public class VolleyTickle {

    /** A null stack means a plain HurlStack. */
    public static RequestTickle newRequestTickle(Context context, HurlStack stack) {
        return new RequestTickle(stack != null ? stack : new HurlStack());
    }

    /** The body decoded with the charset its Content-Type names (ISO-8859-1 by default). */
    public static String parseResponse(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }
}
