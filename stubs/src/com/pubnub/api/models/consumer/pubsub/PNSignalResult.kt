// Stand-in for the PubNub Kotlin SDK: a signal (the backend stand-in sends none).
package com.pubnub.api.models.consumer.pubsub

class PNSignalResult
