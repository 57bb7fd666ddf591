// Stand-in for the PubNub Kotlin SDK: a message published on a followed channel.
package com.pubnub.api.models.consumer.pubsub

import com.google.gson.JsonElement

class PNMessageResult(val message: JsonElement)
