/*
 * Holds an app's icon, name, package name, version and size; identity comes from packName alone,
 * so two instances with the same packName are equal whatever their other fields hold.
 */
package com.application.limits.entity

import android.graphics.drawable.Drawable

class AppInfo {
    var icon: Drawable? = null
    var name: String? = null
    var packName: String? = null
    var version: String? = null
    var size: Long = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (javaClass != other.javaClass) {
            return false
        }
        other as AppInfo
        // A null packName matches only another null packName; any non-null packName is compared by
        // value.
        if (packName == null) {
            if (other.packName != null) {
                return false
            }
        } else if (packName != other.packName) {
            return false
        }
        return true
    }

    override fun toString(): String {
        return "AppInfo [name=$name, packName=$packName]"
    }

    /**
     * Like equals, the hash depends only on packName.
     */
    override fun hashCode(): Int {
        return packName?.hashCode() ?: 0
    }
}
