/*
 * Shows a PDF catalogue page by page and lets the user fill a cart from links tapped inside the
 * document, while the view model makes the decisions and the activity only renders state and runs
 * commands. The view model's loading, pdf and cart streams drive the spinner, the document's
 * visibility and the cart list. User actions such as buttons, link taps, picked numbers, chosen
 * files, back presses and the menu go to the view model. It answers through executeCommand with
 * commands that open a quantity picker, a file chooser or an exit confirmation, or that close the
 * screen.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.LinkHandler
import com.github.barteksc.pdfviewer.model.LinkTapEvent
import com.google.android.material.button.MaterialButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.pdf_catalogue.adapters.PDFCartAdapter
import gr.dorbeno.sfa.activities.pdf_catalogue.commands.PDFCatalogueCommand
import gr.dorbeno.sfa.activities.pdf_catalogue.models.FileChoice
import gr.dorbeno.sfa.activities.pdf_catalogue.viewmodels.PDFCatalogueViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.dialog.GenericListDialog
import gr.dorbeno.sfa.ui.dialog.buildMessage
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment

import java.io.File

class PDFCatalogueActivity : CoreActivity<PDFCatalogueViewModel>(), LinkHandler, NumberPickerFragment.NumberPickedListener, GenericListDialog.GenericListListener<FileChoice> {
    override val layout: Int = R.layout.activity_pdf_catalogue
    override val vmClass: Class<PDFCatalogueViewModel> = PDFCatalogueViewModel::class.java

    private val pdfView: PDFView by lazy { findViewById(R.id.pdfView) }
    private val cart: RecyclerView by lazy { findViewById(R.id.cart) }
    private val next: Button by lazy { findViewById(R.id.next) }
    private val previous: Button by lazy { findViewById(R.id.previous) }
    private val finished: MaterialButton by lazy { findViewById(R.id.finished) }
    private val loading: View by lazy { findViewById(R.id.loading) }
    /**
     * Cart rows call vm.deleteItem directly, and the changed cart comes back through the vm.cart
     * observer.
     */
    private val adapter: PDFCartAdapter by lazy { PDFCartAdapter(vm::deleteItem) }
    private val cartLabel by lazy { findViewById<TextView>(R.id.cart_label) }

    // region Lifecycle
    override fun initializeView(state: Bundle?) {
        cart.adapter = adapter

        cartLabel.text = getString("Καλάθι")
        finished.text = getString("Ολοκλήρωση")
    }

    override fun setUpObservers(viewModel: PDFCatalogueViewModel) {
        vm.loading.observe {
            loading.isVisible = it
        }

        vm.pdf.observe(this::loadPdf)

        vm.cart.observe {
            adapter.submit(it)
            // With an empty cart the finish button is disabled, so vm.finished can only be
            // triggered while the cart has items.
            finished.isEnabled = it.isNotEmpty()
        }
    }

    override fun setUpListeners() {
        finished.setOnClickListener {
            vm.finished()
        }

        next.setOnClickListener {
            // The guard keeps jumpTo within 0 to pageCount - 1; for example, with 5 pages and
            // currentPage 4 nothing happens. Nothing happens either while no document is shown.
            if (pdfView.isVisible && pdfView.currentPage < pdfView.pageCount - 1) {
                pdfView.jumpTo(pdfView.currentPage + 1)
            }
        }

        previous.setOnClickListener {
            if (pdfView.isVisible && pdfView.currentPage > 0) {
                pdfView.jumpTo(pdfView.currentPage - 1)
            }
        }
    }

    // endregion

    // region Dialogs
    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        // Returns false for any other dialog id, so only the exit confirmation is handled here.
        if (id != CONFIRM_EXIT_DIALOG_ID) {
            return false
        }

        // Only the positive button confirms; any other button still returns true, and the screen
        // stays open.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            vm.confirmExit()
        }

        return true
    }

    /**
     * The view model decides whether to leave directly, through MoveBack, or to ask first, through
     * ConfirmExit.
     */
    override fun onBackPressed() = vm.backPressed()

    // endregion

    override fun executeCommand(cmd: ScreenCommand) = when (cmd) {
        PDFCatalogueCommand.MoveBack -> {
            // Calls the superclass because calling onBackPressed here would send the press back to
            // the view model.
            super.onBackPressed()
            true
        }

        is PDFCatalogueCommand.GetQuantity -> {
            // The picker starts at 0.0 with the command's title and decimals, and the picked value
            // comes back through onNumberPicked.
            NumberPickerFragment.getInstance(
                number = 0.0,
                title = cmd.title,
                numOfDecimals = cmd.decimals
            ).show(supportFragmentManager)

            true
        }

        is PDFCatalogueCommand.ConfirmExit -> {
            buildMessage(
                dialogId = CONFIRM_EXIT_DIALOG_ID,
                message = getString("Υπάρχουν προϊόντα στο καλάθι σας, είστε σίγουροι ότι θέλετε να αποχωρήσετε;")
            )
                .setButtons(getString("Ναι"), getString("Όχι"))
                .show(this)

            true
        }

        is PDFCatalogueCommand.Exit -> {
            // A success flag gives RESULT_OK and anything else gives RESULT_CANCELED, both with an
            // empty Intent.
            setResult(if (cmd.success) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            finish()

            true
        }

        is PDFCatalogueCommand.SelectFile -> {
            // Each file is listed by its name without extension, and the chosen FileChoice comes
            // back through itemClicked.
            val choices = cmd.files.map {
                FileChoice(
                    file = it,
                    name = it.nameWithoutExtension
                )
            }

            GenericListDialog
                .newInstance(
                    items = choices,
                    multiSelection = false,
                    title = getString("Επιλέξτε αρχείο καταλόγου")
                )
                .show(supportFragmentManager, FILE_SELECT_DIALOG_TAG)

            true
        }

        else -> false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_catalogue, menu)

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Each inflated title is replaced with getString applied to its current text.
            item.title = getString(item.title.toString())
        }

        return true
    }

    override fun executeMenuItem(item: MenuItem) = when (item.itemId) {
        R.id.open_pdf -> {
            vm.selectFiles()
            true
        }

        else -> false
    }


    /**
     * A null file means no document: the action bar shows and the page buttons are set to gone.
     * pdfView becomes invisible instead, so it keeps its layout space.
     */
    private fun loadPdf(file: File?) {
        if (file == null) {
            supportActionBar?.show()
            next.isVisible = false
            previous.isVisible = false
            pdfView.isInvisible = true
        } else {
            supportActionBar?.hide()
            next.isVisible = true
            previous.isVisible = true
            pdfView.isVisible = true

            // Registering this activity as the link handler sends taps on document links to
            // handleLinkEvent.
            pdfView.fromFile(file)
                .linkHandler(this)
                .load()
        }
    }

    override fun handleLinkEvent(event: LinkTapEvent?) {
        // A tap whose event, link or uri is null returns without reaching the view model.
        vm.linkClicked(event?.link?.uri ?: return)
    }

    override fun onNumberPicked(number: Double) {
        vm.quantitySelected(number)
    }

    override fun itemClicked(item: FileChoice, payload: Bundle?) {
        vm.loadPdf(item.file)
    }

    override fun searchChanged(text: String, payload: Bundle?) {
        // Not supported
    }

    companion object {
        /**
         * dialogFinished matches on this id to recognise the exit confirmation built in
         * executeCommand.
         */
        private const val CONFIRM_EXIT_DIALOG_ID = 3312
        private const val FILE_SELECT_DIALOG_TAG = "PdfCatalogueFileSelect"

        /**
         * Each map entry becomes a String extra inside one Bundle stored under "extra_data". An
         * empty map still adds an empty Bundle.
         */
        fun getIntent(context: Context, extra: Map<String, String> = emptyMap()): Intent {
            return Intent(context, PDFCatalogueActivity::class.java).apply {
                putExtra("extra_data", bundleOf(*extra.map { it.key to it.value }.toTypedArray()))
            }
        }
    }
}
