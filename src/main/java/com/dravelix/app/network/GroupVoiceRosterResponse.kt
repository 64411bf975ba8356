/*
 * Wraps a member list that defaults to empty, plus an untyped, nullable floor value.
 */
package com.dravelix.app.network

data class GroupVoiceRosterResponse(val members: List<GroupVoiceRosterMember> = emptyList(), val floor: Any? = null)
