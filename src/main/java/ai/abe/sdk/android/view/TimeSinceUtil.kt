package ai.abe.sdk.android.view

import android.text.format.DateUtils
import java.time.OffsetDateTime

object TimeSinceUtil {

    /**
     * Event timestamps are ISO-8601 date-times with an offset, e.g. "2024-05-01T10:15:30.123Z".
     */
    fun toEpochMillis(timestamp: String): Long = OffsetDateTime.parse(timestamp).toInstant().toEpochMilli()

    /**
     * The label under the latest assistant message, such as "5 minutes ago".
     */
    fun getTimeSinceText(timeStamp: Long): CharSequence =
        DateUtils.getRelativeTimeSpanString(timeStamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
}
