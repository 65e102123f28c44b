/*
 * Reports decompression progress for a named file, mapping 0–100 onto 40–90 of the bar; for
 * example, i 50 gives 40 + 25 = 65.
 */
package gr.dorbeno.sfa.data.repos

internal class MainRepositoryRetrieveImageFilesResultClosure(private val repository: MainRepository, private val progressListener: ((String, Int) -> Unit)?, private val name: String) : suspend (Int) -> Unit {
    override suspend fun invoke(i: Int) {
        val percentage = 40 + ((i * 50) / 100)
        progressListener?.invoke(repository.getString("Αποσυμπίεση αρχείου %s", name), percentage)
    }
}
