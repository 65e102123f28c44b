/*
 * Returns a lambda that builds the header file name message only when it is invoked.
 */
package gr.dorbeno.sfa.data.repos

fun headerFileNameMessage(headerFileName: String): () -> String {
    return { "header file name $headerFileName" }
}
