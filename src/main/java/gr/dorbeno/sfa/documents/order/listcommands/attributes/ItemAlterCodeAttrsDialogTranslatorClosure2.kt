/*
 * Defines a singleton function that returns the Localization object on each call.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import gr.dorbeno.sfa.modules.translations.Localization

internal object ItemAlterCodeAttrsDialogTranslatorClosure2 : () -> Localization by {
	Localization
}
