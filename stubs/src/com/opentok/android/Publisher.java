// Stand-in for the OpenTok video SDK: the camera publisher; cycleCamera only counts the swaps.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private int cameraCycles;

    private Publisher(Context context) {
        super(context);
    }

    public void cycleCamera() {
        cameraCycles++;
    }

    public int getCameraCycles() {
        return cameraCycles;
    }
}
