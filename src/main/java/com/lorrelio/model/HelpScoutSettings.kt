/*
 * Stores the beacon colour as a map of red, green and blue components and exposes it as a packed
 * Android colour int.
 */
package com.lorrelio.model

import android.graphics.Color
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class HelpScoutSettings : Serializable {

    @SerializedName("beacon_colour")
    var beaconColourMap: Map<String, Int>? = null
        private set

    val beaconColour: Int?
        get() {
            val red = beaconColourMap?.get("red")
            val green = beaconColourMap?.get("green")
            val blue = beaconColourMap?.get("blue")

            // If any component is missing, the result is null rather than a partial colour; for
            // example, red 10 and green 20 alone return null.
            if (red != null && green != null && blue != null) {
                return Color.rgb(red, green, blue)
            } else {
                return null
            }
        }

}
