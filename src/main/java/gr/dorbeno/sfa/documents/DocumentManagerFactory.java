/*
 * Picks and builds the manager for a new document from the text in command.type, compared without
 * regard to case. "order" and "return" both build an OrderManager. "merchandising", "collection"
 * and "opportunities" each build their own manager. A null command, a blank type or any other text
 * returns null, so callers must check the result.
 */
package gr.dorbeno.sfa.documents;

import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.collection.CollectionManager;
import gr.dorbeno.sfa.documents.merch.MerchandisingManager;
import gr.dorbeno.sfa.documents.opportunities.OpportunityManager;
import gr.dorbeno.sfa.documents.order.OrderManager;
import gr.dorbeno.sfa.modules.translations.Translator;
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen;
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel;
import gr.dorbeno.sfa.utils.StringExtKt;

public class DocumentManagerFactory {

    public static DocumentManager createDocumentManager(DocumentScreen documentScreen, NewDocumentCommand command, CursorRow cursorRow,
                                                        DocumentViewModel viewModel, Translator translator) {
        DocumentManager manager = null;
        // The blank check runs before type is read, so equalsIgnoreCase below never sees a null
        // type.
        if (command == null || StringExtKt.isNullOrBlank(command.type)) {
            return null;
        }

        String type = command.type;
        // Case is ignored, so "RETURN" matches here and gets the same OrderManager class as
        // "order". The five arguments pass unchanged to whichever manager is built.
        if (type.equalsIgnoreCase("order") || type.equalsIgnoreCase("return")) {
            manager = new OrderManager(documentScreen, command, cursorRow, viewModel, translator);
        } else if (type.equalsIgnoreCase("merchandising")) {
            manager = new MerchandisingManager(documentScreen, command, cursorRow, viewModel, translator);
        } else if (type.equalsIgnoreCase("collection")) {
            manager = new CollectionManager(documentScreen, command, cursorRow, viewModel, translator);
        } else if (type.equalsIgnoreCase("opportunities")) {
            manager = new OpportunityManager(documentScreen, command, cursorRow, viewModel, translator);
        }

        // This is still null when no branch matched, for example for "Order " with a trailing
        // space.
        return manager;
    }
}
