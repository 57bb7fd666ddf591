/*
 * Holds a read-only id and name pair; both setters are private.
 */
package com.lorrelio.model.programme

import java.io.Serializable

class TagOptionEntry : Serializable {

    var id: Int? = null
        private set

    var name: String? = null
        private set
}
