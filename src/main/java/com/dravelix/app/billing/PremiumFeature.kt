/*
 * Lists the premium features as a fixed set of enum constants.
 */
package com.dravelix.app.billing

enum class PremiumFeature {
    PREMIUM_FEATURE_1,
    PREMIUM_FEATURE_2,
    PREMIUM_FEATURE_3
}
