// Stand-in for the PubNub Kotlin SDK: a status change handed to SubscribeCallback.status.
package com.pubnub.api.models.consumer

import com.pubnub.api.enums.PNStatusCategory

data class PNStatus(val category: PNStatusCategory)
