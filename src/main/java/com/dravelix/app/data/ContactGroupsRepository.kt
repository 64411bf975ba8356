package com.dravelix.app.data

import android.content.Context
import android.util.Log
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.ContactGroup
import com.dravelix.app.network.CreateContactGroupRequest
import com.dravelix.app.network.ReorderContactGroupsRequest
import com.dravelix.app.network.SetContactGroupMembershipsRequest
import com.dravelix.app.network.UpdateContactGroupRequest
import java.util.concurrent.CancellationException

/**
 * In-memory snapshot of contact groups, contact/group membership and the
 * selected group, with a small listener API for observers.
 *
 *  1. [loadFromCache] hydrates [groups] / [membershipByContactId] / [selectedGroupId]
 *     from the local store.
 *  2. [refresh] pulls the server snapshot and overwrites both the in-memory
 *     snapshot and the local store. A failed fetch keeps the cached snapshot.
 *
 * Mutations update the in-memory snapshot and persist it to the local store.
 * A failed membership sync does not roll the local snapshot back.
 *
 * Listener callbacks run on the thread that made the change.
 */
object ContactGroupsRepository {

    private const val TAG = "ContactGroupsRepository"

    fun interface Listener {
        fun onChanged()
    }

    /**
     * Each field is replaced whole, never mutated in place. They are written one at a time, so a
     * reader can see groups and membership from different updates.
     */
    @Volatile private var groups: List<ContactGroup> = emptyList()
    @Volatile private var membershipByContactId: Map<String, List<String>> = emptyMap()
    /**
     * "__all__" marks the "All" filter rather than a real group id.
     */
    @Volatile private var selectedGroupId: String = "__all__"

    @Volatile private var currentUserId: String? = null

    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun notifyChanged() {
        // Listeners are copied under the lock and called outside it. This lets a callback add or
        // remove listeners without a ConcurrentModificationException, and no other thread waits on
        // the callbacks.
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it.onChanged() }
    }

    /** Current in-memory group list. */
    fun groupsSnapshot(): List<ContactGroup> = groups

    /** Current in-memory contactId -> groupIds map. */
    fun membershipSnapshot(): Map<String, List<String>> = membershipByContactId

    fun selectedGroupId(): String = selectedGroupId

    /**
     * Hydrate the in-memory snapshot from the local store for [userId].
     * No network. A null or blank userId resets to an empty state with "All" selected.
     */
    suspend fun loadFromCache(context: Context, userId: String?) {
        // This is set before any early return, so a refresh still running for a previous user
        // fails its currentUserId re-check and discards its result.
        currentUserId = userId
        if (userId.isNullOrBlank()) {
            groups = emptyList()
            membershipByContactId = emptyMap()
            selectedGroupId = "__all__"
            notifyChanged()
            return
        }
        val (loadedGroups, loadedMembership, loadedSelectedGroupId) =
            ContactGroupsLocalStore.load(context, userId)
        groups = loadedGroups
        membershipByContactId = loadedMembership
        selectedGroupId = loadedSelectedGroupId
        notifyChanged()
    }

    /**
     * Pull the server snapshot and overwrite the in-memory snapshot + local
     * store. On failure a warning is logged and the cached snapshot keeps
     * serving. The selected group id is left untouched.
     */
    suspend fun refresh(context: Context, api: ApiService, userId: String?) {
        // Only the user last passed to loadFromCache can refresh, so loadFromCache must run first.
        if (userId.isNullOrBlank() || userId != currentUserId) return
        try {
            val response = api.getContactGroups()
            if (!response.isSuccessful) return
            val body = response.body() ?: return
            // Re-check the user didn't sign out / switch accounts mid-flight.
            if (userId != currentUserId) return
            // selectedGroupId is kept as is, even if the server snapshot no longer has that group.
            groups = body.groups
            membershipByContactId = body.membershipByContactId
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
            notifyChanged()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // Offline / network blip: keep serving the cached snapshot.
            Log.w(TAG, "Contact groups refresh failed, keeping cached state: ${e.message}")
        }
    }

    /**
     * Select a group. Updates the in-memory state and the local store;
     * no server round-trip.
     */
    suspend fun setSelectedGroupId(context: Context, userId: String?, groupId: String) {
        // Observers are notified before the store write completes.
        selectedGroupId = groupId
        notifyChanged()
        ContactGroupsLocalStore.saveSelectedGroupId(context, userId, groupId)
    }

    /**
     * Optimistically apply a full-group-set membership for [contactUserId]
     * and persist it. Returns the PREVIOUS group-id set.
     *
     * Empty [groupIds] removes the contact from "grouped" (ungroup).
     */
    suspend fun applyMembershipOptimistic(
        context: Context,
        userId: String?,
        contactUserId: String,
        groupIds: List<String>
    ): List<String> {
        // Captured before the overwrite so the caller can reapply it if syncMembership fails. For
        // example, previous [g1] with groupIds [g2] leaves c1 -> [g2] and returns [g1].
        val previous = membershipByContactId[contactUserId] ?: emptyList()
        // An empty list removes the key instead of storing []. This keeps the map free of empty
        // entries, as deleteGroup also does.
        membershipByContactId = if (groupIds.isEmpty()) {
            membershipByContactId - contactUserId
        } else {
            membershipByContactId + (contactUserId to groupIds)
        }
        notifyChanged()
        // Without a user, only memory changes and nothing is persisted.
        if (!userId.isNullOrBlank()) {
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
        }
        return previous
    }

    /**
     * Sync the full group set for [contactUserId] to the server. Returns
     * true on success. On failure the optimistic local write is NOT rolled
     * back.
     */
    suspend fun syncMembership(
        api: ApiService,
        contactUserId: String,
        groupIds: List<String>
    ): Boolean {
        return try {
            val response = api.setContactGroupMemberships(
                contactUserId, SetContactGroupMembershipsRequest(groupIds)
            )
            // A non-2xx response returns false without logging. Only thrown exceptions are logged.
            response.isSuccessful
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.w(TAG, "Membership sync failed for $contactUserId: ${e.message}")
            false
        }
    }

    /**
     * Create a group by name. Returns the server-created row on success,
     * a failure otherwise. Persists the grown snapshot to the local store.
     */
    suspend fun createGroup(
        context: Context,
        api: ApiService,
        userId: String?,
        name: String
    ): Result<ContactGroup> {
        return try {
            val response = api.createContactGroup(CreateContactGroupRequest(name))
            val created = response.body()
            // The server row is required, not just a 2xx status, because it is what gets stored.
            if (!response.isSuccessful || created == null) {
                return Result.failure(Exception("Failed to create group"))
            }
            // The new group is appended at the end regardless of its sortOrder.
            groups = groups + created
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
            notifyChanged()
            Result.success(created)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Rename and/or re-cover a group. Updates the in-memory row in place. */
    suspend fun updateGroup(
        context: Context,
        api: ApiService,
        userId: String?,
        groupId: String,
        name: String?,
        coverUrl: String?
    ): Result<ContactGroup> {
        return try {
            val response = api.updateContactGroup(
                groupId, UpdateContactGroupRequest(name = name, coverUrl = coverUrl)
            )
            val updated = response.body()
            if (!response.isSuccessful || updated == null) {
                return Result.failure(Exception("Failed to update group"))
            }
            // An unknown groupId leaves the list unchanged, yet it is still saved and listeners
            // are notified.
            groups = groups.map { if (it.id == groupId) updated else it }
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
            notifyChanged()
            Result.success(updated)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delete a group and remove it from every contact's membership; contacts
     * left without groups are dropped from the map. If the deleted group was
     * the active filter, reset to "All".
     */
    suspend fun deleteGroup(
        context: Context,
        api: ApiService,
        userId: String?,
        groupId: String
    ): Result<Unit> {
        return try {
            val response = api.deleteContactGroup(groupId)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to delete group"))
            }
            groups = groups.filter { it.id != groupId }
            // For example, {c1:[g1,g2], c2:[g1]} minus g1 becomes {c1:[g2]}, and c2 is dropped.
            membershipByContactId = membershipByContactId
                .mapValues { (_, ids) -> ids.filter { it != groupId } }
                .filterValues { it.isNotEmpty() }
            if (selectedGroupId == groupId) {
                selectedGroupId = "__all__"
            }
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
            notifyChanged()
            Result.success(Unit)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Send a new group order to the server and, on success, sort the
     * in-memory snapshot by it. Groups missing from [orderedIds] are
     * placed by their own sort order.
     */
    suspend fun reorderGroups(
        context: Context,
        api: ApiService,
        userId: String?,
        orderedIds: List<String>
    ): Result<Unit> {
        return try {
            val response = api.reorderContactGroups(ReorderContactGroupsRequest(orderedIds))
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to reorder groups"))
            }
            // If an id appears twice, its last position wins.
            val orderIndex = orderedIds.withIndex().associate { (index, id) -> id to index }
            // Listed ids sort by their position, and unlisted groups sort by their own sortOrder
            // on the same scale. For example, with orderedIds ["b","a"], b=0 and a=1, so a group c
            // with sortOrder 5 lands last. sortedBy is stable, so ties keep their current relative
            // order.
            groups = groups.sortedBy { orderIndex[it.id] ?: it.sortOrder }
            ContactGroupsLocalStore.save(
                context, userId, groups, membershipByContactId, selectedGroupId
            )
            notifyChanged()
            Result.success(Unit)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
