/*
 * A read-only serializable option holding an id, a name and a period.
 */
package com.lorrelio.model

import java.io.Serializable

class FrequencyOption : Serializable {
    var id: Int? = null
        private set
    var name: String? = null
        private set
    var period: Int? = null
        private set
}
