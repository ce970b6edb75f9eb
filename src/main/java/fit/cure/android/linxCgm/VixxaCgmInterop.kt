package fit.cure.android.linxCgm

import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.entity.CGMDataEntity
import com.talmeria.xlib.entity.GlucoseTrendEntity
import java.util.Date
import kotlinx.coroutines.runBlocking

/**
 * Blocking forms of the CGM SDK's suspend queries, for the Java module.
 */
object VixxaCgmInterop {
    /** Null unless the serial is given and a transmitter is paired. */
    @JvmStatic
    fun getCGMHistoryBlocking(sn: String?, start: Date, end: Date): CGMDataEntity? =
        runBlocking { CGMManager.instance().getCGMHistoryByTimeRange(sn, start, end) as CGMDataEntity? }

    /** Limits in mg/dL. */
    @JvmStatic
    fun getGlucoseTrendsBlocking(start: Date, end: Date, lowerLimit: Float, upperLimit: Float): GlucoseTrendEntity =
        runBlocking { CGMManager.instance().getGlucoseTrends(start, end, lowerLimit, upperLimit) }
}
