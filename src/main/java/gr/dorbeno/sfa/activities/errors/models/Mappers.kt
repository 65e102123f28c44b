/*
 * Converts stored error entities into display models, turning nullable timestamps into formatted
 * date strings and nullable text into empty strings. Header entities get a prettified date-time
 * label, while full error entities get a fixed day/month/year hour:minute pattern.
 */
package gr.dorbeno.sfa.activities.errors.models

import android.content.Context

import gr.dorbeno.sfa.data.repos.entities.ErrorEntity
import gr.dorbeno.sfa.data.repos.entities.ErrorHeaderEntity
import gr.dorbeno.sfa.utils.date.DateTimeUtils

fun ErrorHeaderEntity.toUi( ctx : Context) : ErrorHeader {
    // A null timestamp gives an empty label rather than a placeholder date.
    val dateLabel = this.timestamp?.let {
        DateTimeUtils.getCalendarFromTS(it)
            .let { cal -> DateTimeUtils.prettify(cal.time, DateTimeUtils.DateMode.DATETIME) }
    }.orEmpty()

    return ErrorHeader(
        id = this.id,
        message = this.message.orEmpty(),
        date = dateLabel
    )
}

fun ErrorEntity.toUi() : ErrorDetail {
    val formatted = this.timestamp?.let {
        DateTimeUtils.formatDate(DateTimeUtils.getCalendarFromTS(it), "dd/MM/yyyy HH:mm")
    }.orEmpty()

    return ErrorDetail(
        time = formatted,
        message = this.message.orEmpty(),
        stacktrace = this.stacktrace.orEmpty()
    )
}
