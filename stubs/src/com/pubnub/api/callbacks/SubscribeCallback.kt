// Stand-in for the PubNub Kotlin SDK: the listener that PubNub.addListener takes.
package com.pubnub.api.callbacks

import com.pubnub.api.PubNub
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

abstract class SubscribeCallback {

    abstract fun status(pubnub: PubNub, pnStatus: PNStatus)

    abstract fun message(pubnub: PubNub, pnMessageResult: PNMessageResult)

    /**
     * Never called: the backend stand-in reports no presence.
     */
    open fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
    }

    /**
     * Never called: the backend stand-in sends no signals.
     */
    open fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
    }
}
