/*
 * Writes "<label> – <name>" into the plan ribbon when PlanGate returns a paid-until label;
 * otherwise the text stays as is.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.billing.PlanGate
import com.dravelix.app.network.PlanResponse

internal suspend fun AccountSettingsFragment.renderPlanRibbonText(
    info: PlanResponse,
    name: String,
) {
    PlanGate.paidUntilLabel(info)?.let { label ->
        if (!isAdded) return
        tariffPlanText.text = "$label – $name"
    }
}
