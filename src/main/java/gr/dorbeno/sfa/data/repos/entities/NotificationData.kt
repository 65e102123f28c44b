/*
 * Holds a notification's title, message, time and integer request code.
 */
package gr.dorbeno.sfa.data.repos.entities

import java.util.Date

data class NotificationData(
    val title: String,
    val message: String,
    val time: Date,
    val requestCode: Int
)
