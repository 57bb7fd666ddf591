/*
 * Holds programme data in one instance created through SingletonHolder: feature flags, community
 * manager and coach lists, and the programme itself. All four fields start as null, and clear()
 * returns them to null through the same init routine the constructor runs. getWeeklyModule returns
 * null when no programme is loaded or when no module range contains the week.
 */
package com.lorrelio.manager

import android.content.Context
import com.lorrelio.model.Features
import com.lorrelio.model.User
import com.lorrelio.model.programme.Programme
import com.lorrelio.model.programme.WeeklyModule
import com.lorrelio.utils.SingletonHolder

class ProgrammeManager private constructor(private val context: Context) {

    var features: Features? = null
    var communityManagers: List<User>? = null
    var coaches: List<User>? = null
    var programme: Programme? = null

    val weeklyModules: List<WeeklyModule>?
        get() = programme?.weeklyModules

    init {
        init()
    }

    fun clear() = init()

    private fun init() {
        features = null
        communityManagers = null
        coaches = null
        programme = null
    }

    /**
     * Matches any week from a module's first to its last. For a module spanning weeks 1–4, week 2
     * returns that module.
     */
    fun getWeeklyModule(week: Int) =
            programme?.weeklyModules
                ?.find { week in it.startWeek..it.endWeek }

    companion object: SingletonHolder<ProgrammeManager>(::ProgrammeManager)
}
