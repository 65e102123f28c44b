/*
 * Requests one entity through galaxyRequest, optionally paged, and on success yields the response
 * body as a byte stream; empty bodies and unsuccessful responses are thrown and captured by
 * Result.catching.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.utils.errors.MessageThrowable

internal suspend fun SyncRepository.retrieveDataBlock(pageSize: Int, page: Int, entity: String): Result<*> = Result.catching {
    val args = mutableMapOf<String, String>()
    // Pages are zero-based: pageSize 50, page 2 gives skip 100, take 50; a pageSize of zero or
    // less sends no paging arguments.
    if (pageSize > 0) {
        args["skip"] = (pageSize * page).toString()
        args["take"] = pageSize.toString()
    }
    val response = galaxyRequest { token, device ->
        service.getEntity(token, device, entity, args)
    }
    if (response.isSuccessful) {
        response.body()?.byteStream()
        ?: throw MessageThrowable("Λήφθηκε κενή απάντηση")
    } else {
        throw getError(response)
    }
}
