/*
 * Wraps a single OrderSaveDialog item type as the save dialog's state.
 */
package gr.dorbeno.sfa.screens.document.model

import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog

data class SaveDialogState(val type: OrderSaveDialog.OrderSaveDialogItemType)
