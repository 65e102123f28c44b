/*
 * Maps a command definition from a custom list view to the ListItemCommand that carries it out, or
 * to null when no command fits. getCommand first settles the type text, looking it up through the
 * VariableResolver against the current row when it is a variable. It then matches the flattened
 * type against a fixed set of flattened labels. The preferences stored by init are handed only to
 * ShowWarehouseBalances. So init must run before any getCommand call that matches that label, or
 * reading the uninitialized prefs will throw.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import android.content.Context

import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.listcommands.AddExtraDiscountCommand
import gr.dorbeno.sfa.documents.order.listcommands.AddExtraFieldCommand
import gr.dorbeno.sfa.documents.order.listcommands.CheckedAddValueCommand
import gr.dorbeno.sfa.documents.order.listcommands.CheckedEditValueCommand
import gr.dorbeno.sfa.documents.order.listcommands.DynamicViewsListCommand
import gr.dorbeno.sfa.documents.order.listcommands.EditHeaderDiscountPercentCommand
import gr.dorbeno.sfa.documents.order.listcommands.ItemAttributesCommand
import gr.dorbeno.sfa.documents.order.listcommands.ItemLinksCommand
import gr.dorbeno.sfa.documents.order.listcommands.MarkAsComponentCommand
import gr.dorbeno.sfa.documents.order.listcommands.MarkAsGiftCommand
import gr.dorbeno.sfa.documents.order.listcommands.MarkAsNewLineGiftCommand
import gr.dorbeno.sfa.documents.order.listcommands.ShowDiscountDetailsCommand
import gr.dorbeno.sfa.documents.order.listcommands.ShowMessageCommand
import gr.dorbeno.sfa.documents.order.listcommands.attributes.ShowAttributesCommand
import gr.dorbeno.sfa.documents.order.listcommands.mu.ChooseAlternateMeasurementUnitCommand
import gr.dorbeno.sfa.documents.order.listcommands.mu.ChooseMeasurementUnitCommand
import gr.dorbeno.sfa.screens.list.viewcommands.DownloadFileCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.flatten

import java.util.Locale

object ListItemCommandFactory {

    /**
     * Set by init and read only in the ShowWarehouseBalances branch; calling init again replaces
     * it for every command built afterwards.
     */
    private lateinit var prefs: IPreferences

    fun init(preferences: IPreferences) {
        prefs = preferences
    }

    /**
     * Returns null for a null definition, a null or blank type, a variable that resolves to null,
     * or a type that matches no label. The context, resolver and row are passed on only to the
     * command kinds whose constructors take them.
     */
    @JvmStatic
    fun getCommand(context: Context, command: CustomViewCommandDefinition?, resolver: VariableResolver, data: CursorRow): ListItemCommand? {
        if (command == null) {
            return null
        }
        val type = command.type
        if (type.isNullOrBlank()) return null

        // a type starting with "@" is a variable that resolves to the actual type
        val commandType = type.trim().lowercase(Locale.ENGLISH)
            .let {
                // The trimmed text is lowercased with Locale.ENGLISH so the result does not change
                // with the device locale. It is used only to detect the prefix and to build the
                // variable name: for example " @PriceType" becomes "@pricetype", and the resolver
                // is asked for "pricetype" against this row.
                if (it.startsWith("@")) {
                    resolver.resolve(it.substring(1), data)
                } else {
                    // Without the prefix, the original command.type is used as it stands, not the
                    // trimmed lowercase copy, so flatten alone decides whether it matches a label.
                    command.type
                }
            }
            ?.flatten()
            ?: return null

        // Both the type and each label go through flatten, so matching is between flattened forms;
        // labels are tried top to bottom and only the matched branch builds a command. Several
        // labels build the same class and differ only in constructor arguments. For example, the
        // percent and value header discount types pass 1 and 2, and download_file and view_file
        // pass true and false.
        return when (commandType) {
            "action".flatten() -> ActionCommand(context, command)
            "add_value".flatten() -> AddValueCommand(command, resolver, data)
            "edit_value".flatten() -> EditValueCommand(command, resolver, data)
            "base".flatten() -> DocumentCommand(command)
            "applyextradiscount".flatten() -> ApplyExtraDiscountCommand(command)
            "displaysummary".flatten() -> DisplaySummaryCommand(command)
            "display-header-discounts".flatten() -> DisplayHeaderDiscountsCommand(command)
            "revertextradiscount".flatten() -> RevertExtraDiscountCommand(command)
            "selectcolorsize".flatten() -> SelectColorSizeValueCommand(command)
            "editdatevalue".flatten() -> EditDateValueCommand(command)
            "editwithoptions".flatten() -> EditWithOptionsCommand(command)
            "delete".flatten() -> DeleteCommand(command)
            "text".flatten() -> MessageCommand(command)
            "edittext".flatten() -> EditTextCommand(command, resolver, data)
            // Reads prefs, which throws if init has not been called yet.
            ShowWarehouseBalances.TAG.flatten() -> ShowWarehouseBalances(command, prefs)
            "clear".flatten() -> ClearDataCommand(command)
            "multi".flatten() -> MultiCommand(command)
            "sort_list".flatten() -> SortListCommand(command, context)
            "zoom".flatten() -> ZoomImageCommand(command)
            "set_value_from_keyboard".flatten() -> SetConstantValueCommand(command)
            "test".flatten() -> TestCommand(command)
            "mark_as_gift".flatten() -> MarkAsGiftCommand(command)
            "mark_as_component".flatten() -> MarkAsComponentCommand(command)
            "mark_as_new_line_gift".flatten() -> MarkAsNewLineGiftCommand(command)
            "showdiscountdetails".flatten() -> ShowDiscountDetailsCommand(command, context)
            "showmessage".flatten() -> ShowMessageCommand(command)
            "editheaderdiscountpercent".flatten() ->
                EditHeaderDiscountPercentCommand(command, resolver, data, 1)
            "editheaderdiscountvalue".flatten() ->
                EditHeaderDiscountPercentCommand(command, resolver, data, 2)
            "extra_field".flatten() -> AddExtraFieldCommand(command, false)
            "extra_field_with_param".flatten() -> AddExtraFieldCommand(command, resolver, data)
            "extra_field_readonly".flatten() -> AddExtraFieldCommand(command, true)
            "extra_discount".flatten() ->
                AddExtraDiscountCommand(command, false)
            "extra_discount_with_param".flatten() ->
                AddExtraDiscountCommand(command, resolver, data)
            "extra_discount_readonly".flatten() ->
                AddExtraDiscountCommand(command, true)
            "choose_measurement_unit".flatten() -> ChooseMeasurementUnitCommand(command)
            "choose_alternate_measurement_unit".flatten() ->
                ChooseAlternateMeasurementUnitCommand(command)
            "dynamic_views".flatten() -> DynamicViewsListCommand(command)
            "download_file".flatten() ->
                DownloadFileCommand(command, true)
            "view_file".flatten() ->
                DownloadFileCommand(command, false)
            "checked_add_value".flatten() -> CheckedAddValueCommand(command, resolver, data)
            "checked_edit_value".flatten() ->
                CheckedEditValueCommand(command, resolver, data)
            "show_attributes_value".flatten() ->
                ShowAttributesCommand(command)
            // This label comes from the class's TAG constant, "pick_collection", so the factory
            // and the class use one spelling.
            PickCollectionCommand.TAG.flatten() ->
                PickCollectionCommand(command)
            "item_attributes".flatten() ->
                ItemAttributesCommand(context, command)
            "item_links".flatten() ->
                ItemLinksCommand(context, command)
            else -> null
        }
    }
}
