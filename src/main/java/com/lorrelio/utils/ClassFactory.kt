/*
 * Loads a class by reflection from a name built out of two string resources. It tries the
 * package_name prefix first, then the library_package prefix, and returns null if neither
 * resolves.
 */
package com.lorrelio.utils

import android.content.Context
import android.util.Log

import com.lorrelio.R

object ClassFactory {
    fun getClass(pathToClass: Int, className: Int, context: Context): Class<*>? {
        var fullName = context.getString(pathToClass)
        fullName += context.getString(className)
        var objectClass: Class<*>? = null
        try {
            val packageName = context.getString(R.string.package_name)
            // The prefix and name are joined with no separator, so the resource strings themselves
            // must supply any dots.
            objectClass = Class.forName(packageName + fullName)
        } catch (cnf: ClassNotFoundException) {
            Log.d("ClassFactory","Using default implementation")
            try {
                val libraryPackage = context.getString(R.string.library_package)
                objectClass = Class.forName(libraryPackage + fullName)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                return null
            }
        }
        return objectClass
    }
}
