/*
 * Builds a Moshi adapter for a JSON list of PostResponseError from the shared moshi instance.
 */
package gr.dorbeno.sfa.data.repos

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types

import gr.dorbeno.sfa.data.api.entities.PostResponseError
import gr.dorbeno.sfa.utils.moshi

internal object AppRepositoryResponseErrorListAdapterClosure2 : () -> JsonAdapter<List<PostResponseError>> {

    override fun invoke(): JsonAdapter<List<PostResponseError>> {
        // The parameterized type keeps the element type, which a raw List class would lose.
        return moshi.moshi
            .adapter(Types.newParameterizedType(List::class.java, PostResponseError::class.java))
    }
}
