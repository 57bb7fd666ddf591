// Stand-in for the OpenTok video SDK: a session that reaches no video service. It reports, on the
// main looper, the connection, the local publisher's stream and one stream from "the other side",
// so every listener path of the app runs.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface SessionListener {

        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /**
     * Never called: nothing is archived here.
     */
    public interface ArchiveListener {

        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    /**
     * Never called: the streams here do not change.
     */
    public interface StreamPropertiesListener {

        void onStreamHasAudioChanged(Session session, Stream stream, boolean audio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean video);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public static class Builder {

        /**
         * Ignores the context, API key and session id, so each Session built here is the same
         * offline one, while the OpenTok SDK uses them to reach a particular session.
         */
        public Builder(Context context, String apiKey, String sessionId) {
        }

        public Session build() {
            return new Session();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private boolean connected;
    private PublisherKit publisher;
    private SubscriberKit subscriber;

    private Session() {
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
    }

    /**
     * Ignores the token and reports success, plus one made-up stream with video, on the main
     * looper; the OpenTok SDK authenticates with the token and can report onError instead.
     */
    public void connect(String token) {
        connected = true;
        final Stream other = new Stream(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && sessionListener != null) {
                    sessionListener.onStreamReceived(Session.this, other);
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        this.publisher = publisher;
        publisher.stream = new Stream(publisher.getPublishVideo());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamCreated(publisher, publisher.stream);
                }
            }
        });
    }

    /**
     * Connects the subscriber and, when it takes video of a stream with video, reports the first
     * frame.
     */
    public void subscribe(final SubscriberKit subscriber) {
        this.subscriber = subscriber;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected || Session.this.subscriber != subscriber) {
                    return;
                }
                if (subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onConnected(subscriber);
                }
                if (subscriber.getSubscribeToVideo() && subscriber.getStream().hasVideo()
                        && subscriber.videoListener != null) {
                    subscriber.videoListener.onVideoDataReceived(subscriber);
                }
            }
        });
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        final PublisherKit publisher = this.publisher;
        final SubscriberKit subscriber = this.subscriber;
        this.publisher = null;
        this.subscriber = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (publisher != null && publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamDestroyed(publisher, publisher.stream);
                }
                if (subscriber != null && subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onDisconnected(subscriber);
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    /**
     * Does nothing, unlike the OpenTok SDK, which pauses the session's video here.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
