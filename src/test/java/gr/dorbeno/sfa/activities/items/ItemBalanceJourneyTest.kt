/*
 * Checks the item list's row buttons. With online balances on, the balances dialog must show the
 * server's live figure as well as the downloaded one. The attributes dialog must show values from
 * the downloaded tables. The server file is edited after signedIn, so 95 can come only from a
 * request made when the dialog opens, while 120 is what the device downloaded.
 */
package gr.dorbeno.sfa.activities.items

import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.list.ListSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** An item's balances per warehouse from the items list's row command, asked of the server; its attributes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ItemBalanceJourneyTest : JobStart() {

    @Test
    fun theBalancesButtonShowsTheServersCurrentStock() {
        val main = signedIn()
        // the operation setting "online balances", as the user turns it on in the settings
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.KEY_ONLINE_BALANCES), true).commit()
        // the server's stock of the coffee changes after the device's download: 120 -> 95
        val balances = File(server.dataDir(), "tables/ItemBalances.json")
        // "$1" keeps the captured "Balance": prefix and appends 95, so "Balance": 120 becomes
        // "Balance": 95; the \b keeps it off values such as 1200, and replaceFirst changes only
        // the first match.
        balances.writeText(balances.readText().replaceFirst(Regex("(\"Balance\"\\s*:\\s*)120\\b"), "$195"))
        val list = ListSteps.open(main, "Items", "Item list", "Coffee 500g")
        // With no label given, the row's first Button is taken as the balances command; the
        // attributes button below is picked by its text.
        ListSteps.find(ListSteps.row(list, "Coffee 500g"), Button::class.java)!!.performClick()
        Journey.waitFor("the balances dialog shows") { list.supportFragmentManager.findFragmentByTag("ItemBalanceDialog") != null }
        val dialog = list.supportFragmentManager.findFragmentByTag("ItemBalanceDialog") as DialogFragment
        // A function rather than a value, so each call reads the dialog again as the answer
        // arrives; trimming lets padded figures compare equal.
        fun shown() = Journey.texts(Journey.laidOut(dialog.dialog!!.window!!.decorView)).map { it.trim() }
        // Waiting on the live figure first means the asserts below run after the server's answer
        // has been bound.
        Journey.waitFor("the warehouse's balance shows") { shown().contains("95") }
        assertTrue(shown().toString(), shown().containsAll(listOf("Coffee 500g", "Demo Trading S.A.", "120")))
        // The empty-state view being GONE confirms that the dialog bound rows rather than its
        // empty message.
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.item_balances_empty)!!.visibility)
        Journey.print(list, "ItemBalanceDialog: " + shown())
        dialog.dismiss()
        // the row's attributes: the coffee's origin and weight, from the downloaded tables
        ListSteps.find(ListSteps.row(list, "Coffee 500g"), Button::class.java, "Attributes")!!.performClick()
        // The fragment is found by tag before its dialog exists, so the wait is on the dialog
        // itself.
        Journey.waitFor("the attributes show") { (list.supportFragmentManager.findFragmentByTag("ItemAttributesDialog") as? DialogFragment)?.dialog != null }
        val attributes = (list.supportFragmentManager.findFragmentByTag("ItemAttributesDialog") as DialogFragment).dialog!!.window!!.decorView
        // Exact strings are compared, so the weight must show with two decimals, as 0.50.
        Journey.waitFor("the coffee's attributes show") { Journey.texts(Journey.laidOut(attributes)).containsAll(listOf("Origin", "Brazil", "Net weight (kg)", "0.50")) }
    }
}
