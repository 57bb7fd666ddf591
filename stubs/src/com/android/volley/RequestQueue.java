// Small working replacement for the VolleyPlus library's RequestQueue: sends requests on worker threads and delivers
// their results on the main looper.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HurlStack;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    /** Chooses the requests cancelAll cancels. */
    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    private final HurlStack stack;
    private final Set<Request<?>> requests = new HashSet<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "volley-network");
        thread.setDaemon(true);
        return thread;
    });

    public RequestQueue(HurlStack stack) {
        this.stack = stack;
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (requests) {
            requests.add(request);
        }
        // Sending starts on add, with no start() call, unlike Volley, whose dispatchers take no
        // request before start().
        executor.execute(() -> {
            NetworkResponse response = null;
            VolleyError error = null;
            if (!request.isCanceled()) {
                try {
                    response = stack.performRequest(request);
                } catch (VolleyError e) {
                    error = e;
                }
            }
            final NetworkResponse networkResponse = response;
            final VolleyError volleyError = error;
            new Handler(Looper.getMainLooper()).post(() -> deliver(request, networkResponse, volleyError));
        });
        return request;
    }

    public void cancelAll(RequestFilter filter) {
        synchronized (requests) {
            for (Request<?> request : requests) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }

    private <T> void deliver(Request<T> request, NetworkResponse networkResponse, VolleyError error) {
        synchronized (requests) {
            requests.remove(request);
        }
        if (request.isCanceled()) {
            return;
        }
        if (error != null) {
            request.deliverError(error);
            return;
        }
        Response<T> response;
        try {
            // This stub parses on the main thread; Volley parses on its network thread and posts
            // only the delivery.
            response = request.parseNetworkResponse(networkResponse);
        } catch (RuntimeException e) {
            response = Response.error(new ParseError(e));
        }
        if (response.isSuccess()) {
            request.deliverResponse(response.result);
        } else {
            request.deliverError(response.error);
        }
    }
}
