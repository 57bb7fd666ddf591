// Stand-in for the PubNub Kotlin SDK: its configuration. The origin is the backend stand-in's
// realtime endpoint on this machine (system property "pubnub.origin").
package com.pubnub.api

class PNConfiguration {

    var subscribeKey: String = ""

    var origin: String = System.getProperty("pubnub.origin", "http://localhost:8089/")
}
