package com.obterex.sdk.google.pgs.internal

import com.obterex.sdk.google.pgs.data.Achievement
import kotlin.math.max

/**
 * Keeps the set of achievements that are waiting to be reported.
 *  - We deduplicate by achievement id; a newer entry updates the name of the stored one.
 *  - For incremental achievements we keep the largest steps value as a safety net.
 */
internal class PendingAchievementQueue {
    /**
     * Insertion order holds per id: an update keeps its original slot in snapshots.
     */
    private val pending = LinkedHashMap<String, Achievement>()

    @Synchronized
    internal fun add(achievement: Achievement) {
        val stored = pending[achievement.id]
        val merged =
                when {
                    stored == null -> achievement
                    // Type comes from the stored entry; steps take the larger, e.g. stored 5 and
                    // new 3 leave 5.
                    achievement.type == Achievement.TYPE_INCREMENTAL ->
                            stored.copy(
                                    name = achievement.name ?: stored.name,
                                    steps = max(achievement.steps, stored.steps),
                            )
                    else -> stored.copy(name = achievement.name ?: stored.name)
                }
        pending[achievement.id] = merged
    }

    @Synchronized
    internal fun snapshotAndClear(): List<Achievement>? {
        // Null, not an empty list, signals nothing is pending.
        if (pending.isEmpty()) return null
        val copy = ArrayList(pending.values)
        pending.clear()
        return copy
    }
}
