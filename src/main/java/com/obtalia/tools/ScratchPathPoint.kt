/*
 * Flattens a MotionEvent into per-pointer points. All batched historical samples come first,
 * oldest first, each tagged ACTION_MOVE. Then comes each pointer's current position, tagged with
 * the event's masked action.
 */
package com.obtalia.tools

import android.view.MotionEvent

data class ScratchPathPoint(val pointerIndex: Int, val x: Float, val y: Float, val action: Int) {
    companion object {
        fun fromMotionEvent(event: MotionEvent): List<ScratchPathPoint> {
            // The capacity is exact: one entry per pointer for each history sample, plus one per
            // pointer for the current position.
            val out = ArrayList<ScratchPathPoint>(event.historySize * event.pointerCount + event.pointerCount)
            for (h in 0 until event.historySize) {
                for (p in 0 until event.pointerCount) {
                    out.add(ScratchPathPoint(p, event.getHistoricalX(p, h), event.getHistoricalY(p, h), MotionEvent.ACTION_MOVE))
                }
            }
            for (p in 0 until event.pointerCount) {
                out.add(ScratchPathPoint(p, event.getX(p), event.getY(p), event.actionMasked))
            }
            return out
        }
    }
}
