/*
 * Singleton function that returns fixed text for the remote related-document PDF case.
 */
package gr.dorbeno.sfa.activities.pdfsignature

internal object PdfSignDialogInitVMClosure4 : () -> String { override fun invoke() = "Inserted from remote rel doc pdf" }
