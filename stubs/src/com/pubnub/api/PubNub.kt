// Small working replacement for the PubNub Kotlin SDK client: each subscribed channel is followed
// on a worker thread by long-polling <origin>realtime/subscribe on the backend stand-in, and
// messages and status changes are handed to the listeners on the main looper.
package com.pubnub.api

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

class PubNub(val configuration: PNConfiguration) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<SubscribeCallback>()
    private val lock = Object()
    private var reconnects = 0

    fun addListener(listener: SubscribeCallback) {
        listeners.add(listener)
    }

    fun subscribe(channels: List<String>) {
        for (channel in channels) {
            val follower = Thread({ follow(channel) }, "pubnub-$channel")
            follower.isDaemon = true
            follower.start()
        }
    }

    /**
     * Resumes following after an unexpected disconnect.
     */
    fun reconnect() {
        synchronized(lock) {
            reconnects++
            lock.notifyAll()
        }
    }

    private fun follow(channel: String) {
        var cursor: Long? = null
        var category: PNStatusCategory? = PNStatusCategory.PNConnectedCategory
        while (true) {
            // Taken before the disconnect is announced, so a reconnect() made at once is not missed.
            val seen = synchronized(lock) { reconnects }
            try {
                val response = JsonParser.parseString(poll(channel, cursor)).asJsonObject
                if (category != null) {
                    announce(category)
                    category = null
                }
                cursor = response.get("cursor").asLong
                for (message in response.getAsJsonArray("messages")) {
                    val result = PNMessageResult(message)
                    mainHandler.post { listeners.forEach { it.message(this, result) } }
                }
            } catch (e: IOException) {
                announce(PNStatusCategory.PNUnexpectedDisconnectCategory)
                synchronized(lock) {
                    while (reconnects == seen) lock.wait()
                }
                // A pause between attempts, so a backend that is down is not polled in a tight loop.
                Thread.sleep(1000)
                category = if (cursor == null) PNStatusCategory.PNConnectedCategory else PNStatusCategory.PNReconnectedCategory
            }
        }
    }

    private fun poll(channel: String, cursor: Long?): String {
        var url = configuration.origin + "realtime/subscribe?channel=" + URLEncoder.encode(channel, "UTF-8")
        if (cursor != null) url += "&cursor=$cursor"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 60000
        try {
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun announce(category: PNStatusCategory) {
        val status = PNStatus(category)
        mainHandler.post { listeners.forEach { it.status(this, status) } }
    }
}
