/*
 * Shows a seek bar's progress as a percentage label and saves it as the mic gain percent when a
 * drag ends.
 */
package com.dravelix.app.ui.account

import android.widget.SeekBar
import android.widget.TextView

class MicGainSeekBarListener internal constructor(
    private val micGainLabel: TextView,
    private val fragment: AccountSettingsFragment,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // This runs for programmatic changes too, since fromUser is ignored; for example, progress
        // 75 shows "75%".
        micGainLabel.text = "$progress%"
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * Because saving happens only here, the gain is stored once per drag rather than at each step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val manager = fragment.sessionManager
        if (seekBar != null) {
            manager.saveMicGainPercent(seekBar.progress)
        }
    }
}
