// Stand-in for the OpenTok video SDK: the renderer of a publisher or subscriber, whose video is a
// plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final View view;

    BaseVideoRenderer(Context context) {
        view = new View(context);
    }

    public View getView() {
        return view;
    }
}
