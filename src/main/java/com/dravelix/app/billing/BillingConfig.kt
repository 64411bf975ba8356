package com.dravelix.app.billing

/**
 * The product ids that unlock each premium feature. Currently none are
 * configured.
 */
object BillingConfig {

    /**
     * Product id -> the feature it unlocks.
     */
    val PRODUCT_IDS: Map<String, PremiumFeature> = mapOf<String, PremiumFeature>()

    /** Product ids that unlock [feature]. */
    fun productIdsFor(feature: PremiumFeature): List<String> =
        PRODUCT_IDS.filterValues { it == feature }.keys.toList()
}
