/*
 * Sorts rows by activityMs from largest to smallest by swapping the arguments to compareValues, so
 * 500 comes before 200.
 */
package com.dravelix.app.ui.users

class ActivityDescendingComparator : Comparator<MergedListRow> {
    override fun compare(a: MergedListRow, b: MergedListRow): Int {
        return compareValues(b.activityMs, a.activityMs)
    }
}
