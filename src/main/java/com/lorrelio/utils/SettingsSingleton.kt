/*
 * Holds one lazily created store of server settings and derives empty-safe lists and id/name
 * lookups from it. Only the `settings` getter starts a fetch, when the cache is null, and its
 * callback fills `currentSettings`. Every other member just reads the cache, so each returns an
 * empty list, null or -1 until a fetch has filled it.
 */
package com.lorrelio.utils

import com.lorrelio.LorreLioApplication
import com.lorrelio.model.LeavingQuestion
import com.lorrelio.model.Settings
import com.lorrelio.network.Api

class SettingsSingleton private constructor() {
    private var symptomsMap : Map<Int, String>? = null
    private val sleepSymptoms = ArrayList<String>()

    val regions: List<String>
        get() = currentSettings?.getRegions() ?: listOf()

    val ethnicities: List<String>
        get() = currentSettings?.ethnicities ?: listOf()

    val symptoms: Map<String, List<String>>
        get() = currentSettings?.symptoms ?: mapOf()

    /**
     * Returns whatever the callback has stored by the time `syncRequestSettings` returns, which
     * may still be null.
     */
    val settings: Settings?
        get() {
            if (currentSettings == null) {
                Api.syncRequestSettings(LorreLioApplication.context) { settings -> currentSettings = settings }
            }
            return currentSettings
        }

    /**
     * Read by every other member and written only by the fetch callback in the `settings` getter.
     */
    private var currentSettings: Settings? = null

    /**
     * Options with a null name appear as "" instead of being dropped, so positions stay aligned
     * with the source list.
     */
    val reminderFrequencyOptions: List<String>
        get() = currentSettings?.reminderSettings?.frequencyOptions?.map{ reminderFrequencyOption -> reminderFrequencyOption.name ?: "" } ?: listOf()

    val reminderTypeOptions: List<String>
        get() = currentSettings?.reminderSettings?.reminderTypeOptions?.map{ reminderType -> reminderType.name ?: ""} ?: listOf()

    val leavingQuestions: List<LeavingQuestion>
        get() = currentSettings?.leavingQuestions ?: listOf()

    fun getDistricts(forRegion: String) = currentSettings?.getDistricts(forRegion) ?: listOf()

    /**
     * A null id or no match yields null. If several options share an id, `find` returns the first
     * one.
     */
    fun reminderFrequencyNameFromId(id: Int?): String? {
        if (id == null) return null
        return currentSettings?.reminderSettings?.frequencyOptions?.find { it.id == id }?.name
    }

    /**
     * Returns -1 for a null name, for no matching option, or when settings are not loaded yet. It
     * matches the exact name, so "" matches an option whose name is "".
     */
    fun idFromReminderFrequencyName(frequencyOptionsName: String?): Int {
        if (frequencyOptionsName == null) return -1
        return currentSettings?.reminderSettings?.frequencyOptions?.find { it.name == frequencyOptionsName }?.id ?: -1
    }

    fun reminderTypeNameFromId(id: Int?): String? {
        if (id == null) return null
        return currentSettings?.reminderSettings?.reminderTypeOptions?.find { it.id == id }?.name
    }

    fun idFromReminderTypeName(reminderTypeName: String?): Int {
        if (reminderTypeName == null) return -1
        return currentSettings?.reminderSettings?.reminderTypeOptions?.find { it.name == reminderTypeName }?.id ?: -1
    }

    companion object {
        private var instance: SettingsSingleton? = null

        /**
         * Synchronized, so concurrent first calls still create only one instance.
         */
        @Synchronized
        fun getInstance(): SettingsSingleton {
            if (instance == null) instance = SettingsSingleton()
            return instance!!
        }
    }
}
