/*
 * Holds a read-only list of guidance exercises; the setter is private, so outside code cannot
 * assign it.
 */
package com.lorrelio.model.programme

import java.io.Serializable

class GuidanceHelp : Serializable {
    var exercises: List<GuidanceHelpExercises>? = null
        private set
}
