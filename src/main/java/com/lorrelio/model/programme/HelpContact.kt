package com.lorrelio.model.programme

import java.io.Serializable

/**
 * One contact in a help section. Serializable because its section is.
 */
class HelpContact : Serializable {
    var name: String? = null
    var position: String? = null
    var availability: String? = null
    var number: String? = null
}
