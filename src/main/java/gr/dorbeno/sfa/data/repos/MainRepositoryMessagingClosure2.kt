/*
 * Hands out the default FirebaseMessaging instance on each call and keeps no reference to it
 * itself.
 */
package gr.dorbeno.sfa.data.repos

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Supplies the [FirebaseMessaging] instance.
 */
internal object MainRepositoryMessagingClosure2 : () -> FirebaseMessaging {
    override fun invoke(): FirebaseMessaging = FirebaseMessaging.getInstance()
}
