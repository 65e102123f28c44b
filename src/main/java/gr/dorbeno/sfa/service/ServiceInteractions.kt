package gr.dorbeno.sfa.service

import android.content.BroadcastReceiver
import android.content.Intent

/**
 * Start, stop and register to updates from services
 */
interface ServiceInteractions {

    /**
     * Start a service. The corresponding service can start by invoking with some parameters
     *
     * @param service [ServiceType] of which can be a service invoked
     * @param params required parameters (if any) for starting and/or running the service
     */
    fun start(service: ServiceType, vararg params: Any?)

    /**
     * Stop an already running and invoked service
     *
     * @param service [ServiceType] of an already running service
     */
    fun stop(service: ServiceType)

    /**
     * Interpret a state message coming from an invoked service and return the corresponding state
     *
     * @param service [ServiceType] of which is the sender of the message
     * @param intent intent that was broadcasted with a message
     * @param <T> interpreted state
     * @return message that can be perceived by the receiver [BroadcastReceiver]
     */
    fun <T> interpretMessage(service: ServiceType, intent: Intent): T?

    /**
     * Register to updates of an already running service
     *
     * @param service [ServiceType] of which you want to register for updates
     * @param receiver [BroadcastReceiver] receiver to get updated events
     */
    fun registerForUpdates(service: ServiceType, receiver: BroadcastReceiver)

    /**
     * Unregister from updates of an already running service
     *
     * @param service [ServiceType] of which you want to unregister for updates
     * @param receiver [BroadcastReceiver] receiver to unregister
     */
    fun unregisterForUpdates(service: ServiceType, receiver: BroadcastReceiver)
}
