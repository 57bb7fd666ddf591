// Stand-in for the PubNub Kotlin SDK: the status categories PubNub reports.
package com.pubnub.api.enums

enum class PNStatusCategory {
    PNConnectedCategory,
    PNReconnectedCategory,
    PNUnexpectedDisconnectCategory,
    PNTimeoutCategory
}
