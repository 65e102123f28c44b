/*
 * Names the background services that ServiceInteractions methods start, stop and observe.
 */
package gr.dorbeno.sfa.service

enum class ServiceType {
    UploadCustomizations,
    DownloadCustomizations,
    DownloadNewVersion,
    DocumentCancellation
}
