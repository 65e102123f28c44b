/*
 * Reports a download percentage to an optional callback; a null callback makes the call do
 * nothing.
 */
package gr.dorbeno.sfa.data.repos

fun downloadProgress(progress: ((Int) -> Unit)?, percentage: Int) {
    progress?.invoke(percentage)
}
