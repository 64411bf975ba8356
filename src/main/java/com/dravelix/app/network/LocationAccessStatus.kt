/*
 * Holds one boolean flag telling whether the location can be viewed.
 */
package com.dravelix.app.network

data class LocationAccessStatus(val canView: Boolean)
