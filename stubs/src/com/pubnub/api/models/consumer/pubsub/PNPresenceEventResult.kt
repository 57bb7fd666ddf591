// Stand-in for the PubNub Kotlin SDK: a presence event (the backend stand-in sends none).
package com.pubnub.api.models.consumer.pubsub

class PNPresenceEventResult
