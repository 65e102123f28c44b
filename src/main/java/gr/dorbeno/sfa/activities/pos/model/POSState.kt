/*
 * Models each step of an EFT/POS payment flow as a closed set of states. Each state carries a
 * localized message and flags that tell the screen what to show: a progress indicator, confirm,
 * exit, cancel or retry actions, a provider list, an installment count or a payment-type choice.
 * Fixed steps are singleton objects, and steps with data are classes built per use.
 */
package gr.dorbeno.sfa.activities.pos.model

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Every flag defaults to false, providers to an empty list and installments to null, so each
 * subclass sets only what it needs.
 */
sealed class POSState(val message: String,
                      val progress: Boolean = false,
                      val confirm: Boolean = false,
                      val exit: Boolean = false,
                      val cancel: Boolean = false,
                      val retry: Boolean = false,
                      val providers: List<POSType> = emptyList(),
                      val installments: Int? = null,
                      val showPayType: Boolean = false) {

    /**
     * An object computes its message once, on first access, so the text stays fixed after that;
     * class states translate each time they are built.
     */
    object Preparing : POSState(Localization.translate("Παρακαλώ περιμένετε όσο προετοιμάζουμε την συσκευή POS"), progress = true)

    object AskConfirm : POSState(Localization.translate("Η συναλλαγή είσπραξης σε EFT/POS θα ακυρωθεί. Επιβεβαιώνετε την ακύρωση;"),
        confirm = true,
        exit = true)

    /**
     * The count is passed to the base property unchanged, with no range check here.
     */
    class SelectInstallments(installments: Int) : POSState(Localization.translate("Επιλέξτε αριθμό δόσεων"), installments = installments)

    object Working : POSState(Localization.translate("Αναμονή για απάντηση από την συσκευή POS"), progress = true)

    /**
     * Uses the same message as Working and differs only by cancel = true.
     */
    object CancellableWorking : POSState(Localization.translate("Αναμονή για απάντηση από την συσκευή POS"), progress = true, cancel = true)

    /**
     * Cancelled and the Error* classes offer retry; InvalidIntent and NoPOSApp offer only exit.
     */
    object Cancelled : POSState(Localization.translate("Η διαδικασία διακόπηκε από το χρήστη"), exit = true, retry = true)

    /**
     * The inner error is also translated, then joined with ":" and no space, so a base "A" and an
     * inner "B" give "A:B".
     */
    class InvalidIntent(innerError: String) : POSState(Localization.translate("Υπήρξε πρόβλημα κατά την επεξεργασία των αρχικών παραμέτρων") + ":" + Localization.translate(innerError), exit = true)

    object NoPOSApp : POSState(Localization.translate("Δεν βρέθηκε εφαρμογή POS"), exit = true)

    class ErrorGetToken(innerError: String) : POSState(Localization.translate("Υπήρξε πρόβλημα κατά τη λήψη τεκμηρίου") + ":" + Localization.translate(innerError), exit = true, retry = true)

    class ErrorOpenPOS(innerError: String) : POSState(Localization.translate("Παρουσιάστηκε πρόβλημα με το άνοιγμα της εφαρμογής POS\nΒεβαιωθείτε ότι είναι εγκατεστημένη και λειτουργεί σωστά") + ":" + Localization.translate(innerError), exit = true, retry = true)

    class ErrorStartPOS(innerError: String) : POSState(Localization.translate("Παρουσιάστηκε πρόβλημα με την αρχικοποίηση του POS") + ":" + Localization.translate(innerError), exit = true, retry = true)

    class ErrorWebPOS(innerError: String) : POSState(Localization.translate("Παρουσιάστηκε πρόβλημα με την κλήση μέσω web") + ":" + Localization.translate(innerError), exit = true, retry = true)

    class ErrorReply(innerError: String) : POSState(Localization.translate("Παρουσιάστηκε πρόβλημα με την απάντηση της εφαρμογής") + ":" + Localization.translate(innerError), exit = true, retry = true)

    /**
     * The list passed in fills the base providers property; it may be empty.
     */
    class SelectApplication(providers: List<POSType>) : POSState(Localization.translate("Επιλέξτε εφαρμογή για την λήψη χρημάτων"), exit = true, providers = providers)

    object SelectPaymentType : POSState(Localization.translate("Επιλέξτε τρόπο πληρωμής"), showPayType = true)
}
