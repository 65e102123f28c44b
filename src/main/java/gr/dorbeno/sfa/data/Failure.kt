/*
 * Holds a caught Throwable in a data class visible only inside this file.
 */
package gr.dorbeno.sfa.data

private data class Failure(val exception: Throwable)
