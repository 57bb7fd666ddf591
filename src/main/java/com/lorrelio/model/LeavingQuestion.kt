/*
 * Read-only question data holding a code, a label, a type and string options.
 */
package com.lorrelio.model

import java.io.Serializable

class LeavingQuestion : Serializable {

    var code: String? = null
        private set
    var label: String? = null
        private set
    var type: String? = null
        private set
    var options: List<String>? = null
        private set

}
