/*
 * Turns icon tokens of the form ICON_<name> into drawable resource ids and, through a Context,
 * into Drawable objects. getIconFromName always goes through getIconIdFromName and only touches
 * the context when an id came back, so it returns null for every token the id lookup rejects.
 * Nothing is stored between calls; the mapping lives entirely in one when expression. Many names
 * are aliases for the same drawable: cart, cart_white, type, fabNewOrder and
 * bubbleCustomerNewOrder all give the document icon, and preview and removeRedEye both give the
 * red-eye icon.
 */
package gr.dorbeno.sfa.ui.utils

import android.content.Context
import android.graphics.drawable.Drawable
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.getDrawableResource

object IconUtils {

    /**
     * Returns a resource id for a recognised token, or null for null, blank, unprefixed or unknown
     * input; no exception is thrown for bad input.
     */
    @JvmStatic
    fun getIconIdFromName(iconData: String?): Int? {
        // Whitespace-only strings are rejected here as well as null and empty ones, and after this
        // check the compiler treats iconData as a non-null String for the rest of the method.
        if (iconData.isNullOrBlank()) {
            return null
        }

        // The prefix test ignores case, so "icon_search" and "Icon_search" pass this check, but
        // the name after the prefix is still matched case-sensitively below. Leading spaces are
        // not trimmed, so " ICON_search" fails here and gives null.
        if (!iconData.startsWith("ICON_", true)) {
            return null
        }
        // Drops exactly the five characters of the prefix, e.g. "ICON_search" becomes "search" and
        // "icon_pdf" becomes "pdf". Trailing text is kept as is, so "ICON_search " becomes "search
        // " and matches nothing below.
        val imageName = iconData.substring(5)

        // Each branch compares the whole remaining string with exact, case-sensitive equality.
        // Names must therefore be written exactly as listed, including underscores and hyphens
        // (for example "map-clock" or "calendar_clock"), and a differently cased name such as
        // "Search" falls through to else and yields null. When adding an icon, add a new branch;
        // when several tokens should share a picture, point them at the same drawable as the
        // existing aliases do.
        return when (imageName) {
            "bubbleCustomerNewOrder" -> R.drawable.ic_document
            "fab_tax_office" -> R.drawable.ic_local_atm
            "bubbleReport" -> R.drawable.ic_domain
            "warehouse" -> R.drawable.ic_warehouse
            "cart_white" -> R.drawable.ic_document
            "customerContact" -> R.drawable.ic_contact
            "startTimeGray" -> R.drawable.ic_timer
            "addAttachment" -> R.drawable.ic_attach_file
            "fabNewAppointment" -> R.drawable.ic_perm_contact_calendar
            "subject" -> R.drawable.ic_subject
            "bubbleCustomerNewContact" -> R.drawable.ic_person
            "fabNewOpportunity" -> R.drawable.ic_monetization_on
            "arrowRight" -> R.drawable.ic_arrow_right
            "collection" -> R.drawable.ic_payments
            "description" -> R.drawable.ic_description
            "selectall" -> R.drawable.ic_select_all
            "analytics" -> R.drawable.ic_analytics
            "shopping_cart" -> R.drawable.ic_shopping_cart
            "bubbleCustomerNewAppointment" -> R.drawable.ic_perm_contact_calendar
            "moveToLast" -> R.drawable.ic_move_to_last
            "flag_gray" -> R.drawable.ic_flag
            "bubbleCustomerNewOpportunity" -> R.drawable.ic_monetization_on
            "component" -> R.drawable.ic_component
            "cancel" -> R.drawable.ic_cancel
            "categs" -> R.drawable.ic_format_list_bulleted
            "delete" -> R.drawable.ic_delete
            "ai_stars" -> R.drawable.ic_ai_stars
            "profession" -> R.drawable.ic_profession
            "insert" -> R.drawable.ic_exit_to_app
            "fab_tin" -> R.drawable.ic_book
            "dashboard" -> R.drawable.ic_dashboard
            "moveToFirst" -> R.drawable.ic_move_to_first
            "question_mark" -> R.drawable.ic_question_mark
            "arrowDown" -> R.drawable.ic_arrow_down
            "arrowLeft" -> R.drawable.ic_arrow_left
            "questionnaire" -> R.drawable.ic_questionnaire
            "person" -> R.drawable.ic_person
            "fabNewContact" -> R.drawable.ic_person
            "person_search" -> R.drawable.ic_person_search
            "refund" -> R.drawable.ic_refund
            "report" -> R.drawable.ic_assignment_filled
            "resume" -> R.drawable.ic_resume
            "return" -> R.drawable.ic_undo
            "hand_package" -> R.drawable.ic_hand_package
            "search" -> R.drawable.ic_search
            "selves" -> R.drawable.ic_dashboard
            "single" -> R.drawable.ic_filter_1
            "removeRedEye" -> R.drawable.ic_remove_red_eye
            "accountSearch" -> R.drawable.ic_account_search
            "finance" -> R.drawable.ic_finance
            "upload" -> R.drawable.ic_cloud_upload
            "accountAdd" -> R.drawable.ic_account_plus
            "payment" -> R.drawable.ic_payment
            "percent" -> R.drawable.ic_percent
            "notification_normal_bubble" -> R.drawable.ic_email
            "bubbleAssignment" -> R.drawable.ic_assignment_filled
            "bubbleEndTime" -> R.drawable.ic_timer_off
            "cancel_payment" -> R.drawable.ic_cancel_payment
            "check_circle" -> R.drawable.ic_check_circle
            "balance" -> R.drawable.ic_balance
            "open_in_new" -> R.drawable.ic_open_in_new
            "barcode" -> R.drawable.ic_barcode
            "preview" -> R.drawable.ic_remove_red_eye
            "fab_address" -> R.drawable.ic_store
            "credit_card" -> R.drawable.ic_credit_card
            "plus_circle" -> R.drawable.ic_add_circle
            "map-clock" -> R.drawable.ic_map_clock
            "findInPage" -> R.drawable.ic_find_in_page
            "calendar" -> R.drawable.ic_calendar
            "addPerson" -> R.drawable.ic_add_person
            "fabNewOrder" -> R.drawable.ic_document
            "duo" -> R.drawable.ic_filter_2
            "pdf" -> R.drawable.ic_picture_as_pdf
            "tin" -> R.drawable.ic_book
            "cart" -> R.drawable.ic_document
            "city" -> R.drawable.ic_location_city
            "copy" -> R.drawable.ic_copy
            "edit" -> R.drawable.ic_edit
            "gift" -> R.drawable.ic_gift
            "info" -> R.drawable.ic_info
            "link" -> R.drawable.ic_link
            "plus" -> R.drawable.ic_add
            "save" -> R.drawable.ic_save
            "send" -> R.drawable.ic_send
            "type" -> R.drawable.ic_document
            "zoom" -> R.drawable.ic_zoom_in
            "build" -> R.drawable.ic_build
            "check" -> R.drawable.ic_check
            "clear" -> R.drawable.ic_clear
            "email" -> R.drawable.ic_email
            "flash" -> R.drawable.ic_flash_on
            "label" -> R.drawable.ic_label
            "minus" -> R.drawable.ic_remove
            "notes" -> R.drawable.ic_notes
            "phone" -> R.drawable.ic_phone
            "print" -> R.drawable.ic_print
            "store" -> R.drawable.ic_store
            "timer" -> R.drawable.ic_timer
            "triad" -> R.drawable.ic_filter_3
            "bubbleNewComplaint" -> R.drawable.ic_complaints
            "bubbleStartTime" -> R.drawable.ic_timer
            "linking" -> R.drawable.ic_linking
            "bubbleFinance" -> R.drawable.ic_finance
            "telephoneGray" -> R.drawable.ic_phone
            "checklist" -> R.drawable.ic_checklist
            "attributes" -> R.drawable.ic_attrs
            "fabNewSite" -> R.drawable.ic_domain
            "keyboard" -> R.drawable.ic_keyboard
            "bubbleCustomer" -> R.drawable.ic_person
            "fabNewCustomer" -> R.drawable.ic_person
            "endTimeGray" -> R.drawable.ic_timer_off
            "calendar_clock" -> R.drawable.ic_calendar_clock
            "add_from_photo_catalogue_new" -> R.drawable.ic_catalogue
            "bubbleCateg" -> R.drawable.ic_format_list_bulleted
            "ads_click" -> R.drawable.ic_ads_click
            "notification_urgent_bubble" -> R.drawable.ic_exclamation
            "document" -> R.drawable.ic_document
            "account_box" -> R.drawable.ic_account_box
            "exclamation" -> R.drawable.ic_exclamation
            "bubbleCustomerNewSite" -> R.drawable.ic_website
            "bubbleCustomerNewTask" -> R.drawable.ic_build
            "history" -> R.drawable.ic_history
            "storefront" -> R.drawable.ic_storefront
            "report_error" -> R.drawable.ic_report
            "fab_price_take" -> R.drawable.ic_local_offer
            "assignment" -> R.drawable.ic_assignment
            "transform" -> R.drawable.ic_transform
            "receipt" -> R.drawable.ic_receipt_long
            "refresh" -> R.drawable.ic_refresh
            "reorder" -> R.drawable.ic_reorder
            "returns" -> R.drawable.ic_returns
            "downloadFile" -> R.drawable.ic_file_download
            "website" -> R.drawable.ic_website
            "bubbleAppointmentCancel" -> R.drawable.ic_cancel
            "bubbleAppointmentDelete" -> R.drawable.ic_delete
            "payments" -> R.drawable.ic_payments
            "fab_customer_code" -> R.drawable.ic_account_box
            "textFields" -> R.drawable.ic_text_fields
            "fab_email" -> R.drawable.ic_email
            "fab_stock_count" -> R.drawable.ic_stock
            "add_from_photo_catalogue" -> R.drawable.ic_catalogue
            "more_vert" -> R.drawable.ic_more_vert
            "customerReport" -> R.drawable.ic_reports
            "location" -> R.drawable.ic_location_on
            "reportRest" -> R.drawable.ic_money
            "invoice" -> R.drawable.ic_invoice
            "fab_location" -> R.drawable.ic_location_city
            "service" -> R.drawable.ic_service
            "fabNewComplaint" -> R.drawable.ic_complaints
            "bubbleCustomerTelephone" -> R.drawable.ic_phone
            "noflash" -> R.drawable.ic_flash_off
            else -> null
        }
    }

    /**
     * Same token rules as getIconIdFromName; the context is needed only to turn the id into a
     * Drawable through the getDrawableResource extension.
     */
    @JvmStatic
    fun getIconFromName(context: Context, iconData: String?): Drawable? {
        // The safe-call let skips the resource load whenever no id was found. For example,
        // "ICON_print" resolves to ic_print and is loaded through the context, while "print" (no
        // prefix) or "ICON_unknown" returns null without the context being used. Whatever
        // getDrawableResource returns for a valid id is passed back unchanged.
        return getIconIdFromName(iconData)?.let { resId ->
            context.getDrawableResource(resId)
        }
    }
}
