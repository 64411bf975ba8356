/*
 * Describes one listed phone number, with optional costs, currency and location.
 */
package com.dravelix.app.network

data class AvailableNumber(
  val phoneNumber: String,
  val upfrontCost: String? = null,
  val monthlyCost: String? = null,
  val currency: String? = null,
  val location: String? = null
)
