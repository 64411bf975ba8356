/*
 * Builds an answer block for the remote user and passes it to runOrHold.
 */
package com.dravelix.app.ui.call

suspend fun CallScreenFragment.answerFromSignal(remoteUserId: String, answerSdp: String) = runOrHold(answerBlock(this, remoteUserId, answerSdp))
