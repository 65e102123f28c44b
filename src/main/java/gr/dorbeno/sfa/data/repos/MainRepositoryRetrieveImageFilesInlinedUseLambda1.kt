/*
 * Builds the message text that reports the body length, total, for the named image file retrieval.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File
import retrofit2.Response

internal class MainRepositoryRetrieveImageFilesInlinedUseLambda1(private val total: Long, private val repository: MainRepository, private val progressListener: ((String, Int) -> Unit)?, private val name: String, private val response: Response<*>, private val localFile: File) : () -> String {
    override fun invoke(): String = "Body length for $name retrieval is $total"
}
