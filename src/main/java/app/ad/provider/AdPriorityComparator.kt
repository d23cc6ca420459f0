package app.ad.provider

import app.ad.base.Ad
import java.util.Comparator

/** Orders ads by level, highest first. */
class AdPriorityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Levels are negated so higher sorts first, for example 3 before 1. A non-Ad element
        // throws ClassCastException.
        return compareValues(-(o1 as Ad).getLevel(), -(o2 as Ad).getLevel())
    }

}
