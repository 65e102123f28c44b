/*
 * Builds the log message that reports the DeviceConfigs response body length held in total.
 */
package gr.dorbeno.sfa.data.repos

internal class LoginRepositoryImplDownloadConfigurationVersionClosure2x1(
    private val total: Long,
) : () -> String {
    override fun invoke(): String = "Body length for DeviceConfigs retrieval is $total"
}
