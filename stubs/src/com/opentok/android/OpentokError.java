// Stand-in for the OpenTok video SDK: an error, never raised by the stand-in session.
package com.opentok.android;

public class OpentokError {

    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
