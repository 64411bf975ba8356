/*
 * Chooses between automatic selection and a manually forced route or tier.
 */
package com.dravelix.app.transport

enum class ConnectionMode {
    AUTO,
    MANUAL
}
