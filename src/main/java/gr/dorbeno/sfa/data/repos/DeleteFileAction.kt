/*
 * Deletes the wrapped file when invoked, ignoring whether the deletion succeeded.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File

private class DeleteFileAction(
    private val file: File
) : Function0<Unit> {
    override fun invoke() {
        file.delete()
    }
}
