// Stand-in for the OpenTok video SDK: a published stream, identified by a generated id.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    public enum StreamVideoType {
    }

    private final String streamId = UUID.randomUUID().toString();
    private final boolean hasVideo;

    Stream(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasVideo() {
        return hasVideo;
    }
}
