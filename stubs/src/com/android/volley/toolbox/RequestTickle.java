// Small working replacement for the VolleyPlus library's RequestTickle: sends one request on the calling thread and
// returns its answer.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.util.Collections;

public class RequestTickle {

    private final HurlStack stack;
    private Request<?> request;

    RequestTickle(HurlStack stack) {
        this.stack = stack;
    }

    public <T> Request<T> add(Request<T> request) {
        this.request = request;
        return request;
    }

    /**
     * Blocks until the request is answered. A failed request returns the answer its error carries, or status 0 with
     * an empty body when there was no answer; no callback runs.
     */
    public NetworkResponse start() {
        try {
            return stack.performRequest(request);
        } catch (VolleyError e) {
            if (e.networkResponse != null) {
                return e.networkResponse;
            }
            return new NetworkResponse(0, new byte[0], Collections.<String, String>emptyMap());
        }
    }
}
