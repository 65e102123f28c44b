/*
 * Stateless singleton function that yields fixed text for the local-PDF insertion case.
 */
package gr.dorbeno.sfa.activities.pdfsignature

internal object PdfSignDialogInitVMClosure2 : () -> String { override fun invoke() = "Inserted from local pdf" }
