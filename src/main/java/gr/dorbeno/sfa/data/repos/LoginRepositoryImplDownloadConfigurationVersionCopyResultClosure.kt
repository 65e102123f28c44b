package gr.dorbeno.sfa.data.repos

internal class LoginRepositoryImplDownloadConfigurationVersionCopyResultClosure(
    private val progressListener: ((Int) -> Unit)?,
) : (Int) -> Unit {
    /**
     * Maps the callback value into 50..60, clamped; for example 75 gives 7, reported as 57.
     */
    override fun invoke(percent: Int) {
        // Copy covers the 50..60 part of the overall progress
        progressListener?.invoke(50 + ((1 * percent) / 10.0).toInt().coerceIn(0, 10))
    }
}
