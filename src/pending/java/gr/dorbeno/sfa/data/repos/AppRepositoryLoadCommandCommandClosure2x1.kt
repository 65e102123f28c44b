package gr.dorbeno.sfa.data.repos

internal class AppRepositoryLoadCommandCommandClosure2x1(private val repository: AppRepository, private val params: Map<String, String?>) {

    /**
     * getOrThrow rethrows a load failure into the caller's scope.
     */
    suspend operator fun String.invoke() = repository.loadConfigurationFileToXml(this, params).getOrThrow
}
