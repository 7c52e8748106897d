/*
 * Row data for one permission; granted is mutable, and onGrant runs when its row is tapped.
 */
package com.application.limits.adapter

data class NeededPermission (val title: String = "", val subtitle: String = "", var granted: Boolean = false, val permissionName: String = "", val onGrant: () -> Any )
