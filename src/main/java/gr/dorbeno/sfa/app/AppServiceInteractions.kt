/*
 * Routes each ServiceType to one of four Android services, always passing the context given at
 * construction. Through that service it starts and stops work, registers and unregisters broadcast
 * receivers, and decodes broadcast intents. Each method is a when over the type, and start, stop
 * and the two registration methods do nothing for a type outside the four branches. Start options
 * arrive as untyped varargs and are read by position, with defaults when an entry is missing or of
 * the wrong type. For a given type, registerForUpdates and unregisterForUpdates reach the same
 * service, so a receiver is removed from the service it was added to.
 */
package gr.dorbeno.sfa.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationService
import gr.dorbeno.sfa.service.customization.upload.UploadCustomizationService
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationService
import gr.dorbeno.sfa.service.version.DownloadVersionService

/**
 * Implementation for the interactions with the services
 */
class AppServiceInteractions(
    private val context: Context
) : ServiceInteractions {

    /**
     * Params are read by position for each service; UploadCustomizations and DownloadNewVersion
     * ignore them.
     */
    override fun start(service: ServiceType, vararg params: Any?) {
        @Suppress("KotlinConstantConditions")
        when (service) {
            ServiceType.UploadCustomizations -> UploadCustomizationService.start(context)

            ServiceType.DownloadCustomizations -> {
                // Only a real Boolean counts: no params, a null or a string such as "true" all
                // give false.
                val forceDownload: Boolean = params.firstOrNull() as? Boolean ?: false
                DownloadCustomizationService.start(context, forceDownload)
            }

            ServiceType.DownloadNewVersion -> DownloadVersionService.start(context)

            ServiceType.DocumentCancellation -> {
                // keyCo comes from index 0 and keySeries from index 1, and missing or non-String
                // entries become an empty string, so ("01") gives keyCo "01" and keySeries "".
                val keyCo: String = params.getOrNull(0) as? String ?: ""
                val keySeries: String = params.getOrNull(1) as? String ?: ""
                DocumentCancellationService.start(context, keyCo, keySeries)
            }

            else -> Unit
        }
    }

    /**
     * Stopping goes through the same four services as start; any other type returns Unit.
     */
    override fun stop(service: ServiceType) = when (service) {
        ServiceType.UploadCustomizations -> UploadCustomizationService.stop(context)
        ServiceType.DownloadCustomizations -> DownloadCustomizationService.stop(context)
        ServiceType.DownloadNewVersion -> DownloadVersionService.stop(context)
        ServiceType.DocumentCancellation -> DocumentCancellationService.stop(context)
        else -> Unit
    }

    override fun registerForUpdates(
        service: ServiceType,
        receiver: BroadcastReceiver
    ) = when (service) {
        ServiceType.UploadCustomizations -> UploadCustomizationService.registerForUpdates(
            context,
            receiver
        )

        ServiceType.DownloadCustomizations -> DownloadCustomizationService.registerForUpdates(
            context,
            receiver
        )

        ServiceType.DownloadNewVersion -> DownloadVersionService.registerForUpdates(
            context,
            receiver
        )

        ServiceType.DocumentCancellation -> DocumentCancellationService.registerForUpdates(
            context,
            receiver
        )

        else -> Unit
    }

    override fun unregisterForUpdates(
        service: ServiceType,
        receiver: BroadcastReceiver
    ) = when (service) {
        ServiceType.UploadCustomizations -> UploadCustomizationService.unregister(context, receiver)
        ServiceType.DownloadCustomizations -> DownloadCustomizationService.unregister(
            context,
            receiver
        )

        ServiceType.DownloadNewVersion -> DownloadVersionService.unregister(context, receiver)
        ServiceType.DocumentCancellation -> DocumentCancellationService.unregister(
            context,
            receiver
        )

        else -> Unit
    }


    /**
     * Each branch returns the service's Parcelable, and the cast to T is unchecked (T is erased),
     * so it never yields null for another type; a wrong T fails where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> interpretMessage(service: ServiceType, intent: Intent): T? =
        when (service) {
            // Each result is cast to Parcelable? so all branches share one type before the final
            // cast to T.
            ServiceType.UploadCustomizations ->
                UploadCustomizationService.interpret(intent) as Parcelable?

            ServiceType.DownloadCustomizations ->
                DownloadCustomizationService.interpret(intent) as Parcelable?

            ServiceType.DownloadNewVersion ->
                DownloadVersionService.interpret(intent) as Parcelable?

            ServiceType.DocumentCancellation ->
                DocumentCancellationService.interpret(intent) as Parcelable?

        } as? T
}
