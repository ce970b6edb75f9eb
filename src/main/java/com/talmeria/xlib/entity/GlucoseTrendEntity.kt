/*
 * Holds glucose trend results: five scalar values, five optional per-day percentile series and an
 * lbgi value, all mutable with zero or null defaults. A data class compares and hashes array
 * properties by reference, so toString, equals and hashCode are written by hand to print, compare
 * and hash the percentile arrays by their contents. equals and hashCode walk the fields in the
 * same order, so a field added or removed must be handled in all three methods.
 */
package com.talmeria.xlib.entity

data class GlucoseTrendEntity (
    var hba1c: Double = 0.0,
    var mbg: Double = 0.0,
    var lpt: Double = 0.0,
    var mpt: Double = 0.0,
    var hpt: Double = 0.0,
    var dailyPrctile10: DoubleArray? = null,
    var dailyPrctile25: DoubleArray? = null,
    var dailyPrctile50: DoubleArray? = null,
    var dailyPrctile75: DoubleArray? = null,
    var dailyPrctile90: DoubleArray? = null,
    var lbgi: Double = 0.0,
){
    /**
     * Fields are printed one per line, and a null percentile array prints as null instead of its
     * contents.
     */
    override fun toString(): String {
        return "hba1c=${hba1c}\n" +
                "mbg=${mbg}\n" +
                "lpt=${lpt}\n" +
                "mpt=${mpt}\n" +
                "hpt=${hpt}\n" +
                "dailyPrctile10=${dailyPrctile10?.contentToString()}\n" +
                "dailyPrctile25=${dailyPrctile25?.contentToString()}\n" +
                "dailyPrctile50=${dailyPrctile50?.contentToString()}\n" +
                "dailyPrctile75=${dailyPrctile75?.contentToString()}\n" +
                "dailyPrctile90=${dailyPrctile90?.contentToString()}\n" +
                "lbgi=${lbgi}"
    }

    /**
     * Two entities are equal when every scalar matches and each percentile array is either null on
     * both sides or holds the same elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlucoseTrendEntity) return false

        if (hba1c != other.hba1c) return false
        if (mbg != other.mbg) return false
        if (lpt != other.lpt) return false
        if (mpt != other.mpt) return false
        if (hpt != other.hpt) return false
        // A null array only matches a null array, so an empty array on one side and null on the
        // other makes the entities unequal.
        if (dailyPrctile10 != null) {
            if (other.dailyPrctile10 == null) return false
            if (!dailyPrctile10.contentEquals(other.dailyPrctile10)) return false
        } else if (other.dailyPrctile10 != null) return false
        if (dailyPrctile25 != null) {
            if (other.dailyPrctile25 == null) return false
            if (!dailyPrctile25.contentEquals(other.dailyPrctile25)) return false
        } else if (other.dailyPrctile25 != null) return false
        if (dailyPrctile50 != null) {
            if (other.dailyPrctile50 == null) return false
            if (!dailyPrctile50.contentEquals(other.dailyPrctile50)) return false
        } else if (other.dailyPrctile50 != null) return false
        if (dailyPrctile75 != null) {
            if (other.dailyPrctile75 == null) return false
            if (!dailyPrctile75.contentEquals(other.dailyPrctile75)) return false
        } else if (other.dailyPrctile75 != null) return false
        if (dailyPrctile90 != null) {
            if (other.dailyPrctile90 == null) return false
            if (!dailyPrctile90.contentEquals(other.dailyPrctile90)) return false
        } else if (other.dailyPrctile90 != null) return false
        if (lbgi != other.lbgi) return false

        return true
    }

    /**
     * Each field is folded in as 31 times the running result plus that field's hash, using content
     * hashes for the arrays and 0 for a null array. For example, an entity left at all defaults
     * has a zero hash at every step, so the result is 0.
     */
    override fun hashCode(): Int {
        var result = hba1c.hashCode()
        result = 31 * result + mbg.hashCode()
        result = 31 * result + lpt.hashCode()
        result = 31 * result + mpt.hashCode()
        result = 31 * result + hpt.hashCode()
        result = 31 * result + (dailyPrctile10?.contentHashCode() ?: 0)
        result = 31 * result + (dailyPrctile25?.contentHashCode() ?: 0)
        result = 31 * result + (dailyPrctile50?.contentHashCode() ?: 0)
        result = 31 * result + (dailyPrctile75?.contentHashCode() ?: 0)
        result = 31 * result + (dailyPrctile90?.contentHashCode() ?: 0)
        result = 31 * result + lbgi.hashCode()
        return result
    }
}
