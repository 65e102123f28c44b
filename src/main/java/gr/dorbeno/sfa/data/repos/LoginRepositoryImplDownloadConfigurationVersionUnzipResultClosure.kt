package gr.dorbeno.sfa.data.repos

internal class LoginRepositoryImplDownloadConfigurationVersionUnzipResultClosure(
    private val progressListener: ((Int) -> Unit)?,
) : suspend (Int) -> Unit {
    /**
     * For example 50 gives 60 + 20 = 80. There is no clamp, so values above 100 report past 100.
     */
    override suspend fun invoke(percent: Int) {
        // Unzip covers the 60..100 part of the overall progress
        val progress = 60 + (percent * 4.0 / 10.0).toInt()
        progressListener?.invoke(progress)
    }
}
