// Small working replacement for the VolleyPlus library's Volley: makes a RequestQueue over a given HurlStack.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /** A null stack means a plain HurlStack. */
    public static RequestQueue newRequestQueue(Context context, HurlStack stack) {
        return new RequestQueue(stack != null ? stack : new HurlStack());
    }
}
