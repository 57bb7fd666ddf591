// Small working replacement for the VolleyPlus library's Cache: only the Entry that
// HttpHeaderParser.parseCacheHeaders returns; this replacement caches nothing.
package com.android.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public byte[] data;
        public Map<String, String> responseHeaders;
    }
}
