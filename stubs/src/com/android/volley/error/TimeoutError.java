// Small working replacement for the VolleyPlus library's TimeoutError: no answer within the request's timeout.
package com.android.volley.error;

public class TimeoutError extends VolleyError {

    public TimeoutError() {
    }
}
