/*
 * Gives one random UUID string, created when the object is first accessed and reused for the rest
 * of the process.
 */
package com.dravelix.app.network

import java.util.UUID

object ClientIdentity {
    val id: String = UUID.randomUUID().toString()
}
