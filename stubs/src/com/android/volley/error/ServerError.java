// Small working replacement for the VolleyPlus library's ServerError: an answer with another 4xx or a 5xx status.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class ServerError extends VolleyError {

    public ServerError(NetworkResponse response) {
        super(response);
    }
}
