/*
 * Provides a headless fragment that prints text to a paired Bluetooth printer through PrinterLogic
 * or exports it to PDF through PdfLogic. The create factory checks that the activity implements
 * IPrintCallback, builds both logic objects and attaches the fragment under TAG, replacing any
 * earlier one. Activity results are forwarded to both logic objects, which report back through the
 * IPrinterFragment methods here. Those methods pass errors and successes to the activity's
 * callback along with the caller's extras. Settings and Layout are Parcelable value types, and the
 * companion's builders and XML readers produce them.
 */
package gr.dorbeno.sfa.printing

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import gr.dorbeno.sfa.printing.enums.Encoding
import gr.dorbeno.sfa.printing.enums.NewLine
import java.io.File

/***********************************************************************************************************************
 * Overview
 ************************************************************************************************************************
 * Class that enables the printing of documents to a paired Bluetooth printer or their export to PDF.
 * The calling Activity must implement IPrintCallback.
 ***********************************************************************************************************************/
@Suppress("MemberVisibilityCanBePrivate")
class Printer : Fragment(), IPrinterFragment {
    /**
     * Set only by create, so a Printer built any other way throws on first use here, including
     * from working, export and onActivityResult.
     */
    internal lateinit var pdfLogic: PdfLogic
    /**
     * Stays null unless create received both an address and settings, and then print throws.
     */
    internal var printerLogic: PrinterLogic? = null

    /**
     * The caller's bundle, handed back unchanged with every error and success callback.
     */
    internal var extras: Bundle? = null
    /**
     * The !! throws while the fragment is not attached to an activity.
     */
    override fun getAppContext(): Context = activity!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its logic objects and extras, across activity recreation.
        retainInstance = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to both logic objects, the Bluetooth one only when it exists.
        printerLogic?.gotResult(requestCode, resultCode)
        pdfLogic.gotResult(requestCode, resultCode)
    }

    /**
     * Elvis binds tighter than ||, so this reads (printerLogic?.working ?: false) ||
     * pdfLogic.working, and a missing Bluetooth logic counts as idle.
     */
    val working: Boolean get() = printerLogic?.working ?: false || pdfLogic.working

    @Suppress("unused")
    fun print(data: String) {
        // The error is a Throwable, so a catch block for Exception does not catch it.
        printerLogic?.print(data) ?:
            throw Throwable("You have not specified the required parameters (address, settings) to perform a print")
    }

    fun export(fileName: String, data: String, email: String? = null) = pdfLogic.export(fileName, data, email)

    /**
     * A positive request code routes the outcome back to onActivityResult; zero or below starts
     * the action with no result.
     */
    override fun sendRequest(request: String, requestCode: Int) = Intent(request).let {
        if (requestCode > 0) { startActivityForResult(it, requestCode) } else { startActivity(it) }
    }

    /**
     * With no attached activity, or one that is not an IPrintCallback, the error is dropped.
     */
    override fun gotError(e: Exception) {
        (activity as? IPrintCallback)?.gotPrintError(e, extras)
    }

    override fun success(fileName: String?, email: String?, sendEmail: Boolean) {
        // A Bluetooth print gives no file, so its callback gets an empty file name.
        (activity as? IPrintCallback)?.printingSuccess(fileName ?: "", extras, email)
    }

    /**********************************************************************************************************************
     * Class Parameters to enable printing to paired Bluetooth Printer
     ***********************************************************************************************************************/
    data class Settings(
        val name: String,
        val encoding: Encoding = Encoding.Cp1253,
        val newLine: NewLine = NewLine.CRLF,
        val maxPacketSize: Int = 500,

        val sleepTime: Long = 50, // Delay in milliseconds between sent texts to the Printer

        // These parameters can depend on Printer Make / Model
        val init: String = "",
        val normal: String = "",
        val normalCols: Int = 0,
        val condensed: String = "",
        val condensedCols: Int = 0,
        val formFeed: String = "",
        val nbsp: Boolean = false,
        val secure: Boolean = false,
        val debug: Boolean = false
    ) : Parcelable {
        /**
         * Reads the fields in the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!, Encoding.valueOf(parcel.readString()!!), NewLine.valueOf(parcel.readString()!!),
            parcel.readInt(), parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
            parcel.readString()!!, parcel.readInt(), parcel.readString()!!, parcel.readInt() == 1,
            parcel.readInt() == 1, parcel.readInt() == 1)

        /**
         * The order and types must match the parcel constructor. Enums travel by name for valueOf,
         * and booleans travel as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(encoding.name)
            dest.writeString(newLine.name)
            dest.writeInt(maxPacketSize)
            dest.writeLong(sleepTime)
            dest.writeString(init)
            dest.writeString(normal)
            dest.writeInt(normalCols)
            dest.writeString(condensed)
            dest.writeInt(condensedCols)
            dest.writeString(formFeed)
            dest.writeInt(if (nbsp) 1 else 0)
            dest.writeInt(if (secure) 1 else 0)
            dest.writeInt(if (debug) 1 else 0)
        }

        override fun describeContents() = 0

        /**
         * Android finds the Parcelable creator through a static field named CREATOR, which is why
         * the companion has that name.
         */
        companion object CREATOR : Parcelable.Creator<Settings> {
            override fun createFromParcel(parcel: Parcel) = Settings(parcel)

            override fun newArray(size: Int): Array<Settings?> = arrayOfNulls(size)
        }
    }

    data class Layout(
        val name: String,
        val companyId: String?,
        val header: String,
        val detail: String,
        val footer: String,
        val lines: Int = 0,
        val headerAlways: Boolean = false,
        val footerAlways: Boolean = false
    ) : Parcelable {
        // A layout without a line count is printed as one continuous page; it is not parcelled
        val isContinuous: Boolean = lines == 0

        /**
         * Reads the fields in the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!, parcel.readString(), parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readInt(), parcel.readInt() == 1, parcel.readInt() == 1)

        /**
         * companyId may be null, and the constructor reads it without !!. isContinuous is not
         * written and is recomputed from lines.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(companyId)
            dest.writeString(header)
            dest.writeString(detail)
            dest.writeString(footer)
            dest.writeInt(lines)
            dest.writeInt(if (headerAlways) 1 else 0)
            dest.writeInt(if (footerAlways) 1 else 0)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Layout> {
            override fun createFromParcel(parcel: Parcel) = Layout(parcel)

            override fun newArray(size: Int): Array<Layout?> = arrayOfNulls(size)
        }
    }

    companion object {
        const val TAG = "Printer"

        /**
         * The defaults still apply here: Cp1253, CRLF, 500-byte packets, a 50 ms delay, and zero
         * columns for both fonts.
         */
        val PdfSettings: Settings by lazy {
            Settings(
                name = "Pdf",
                init = "",
                secure = false
            )
        }

        @Suppress("unused")
        @JvmStatic
        fun buildSettings(name: String): ISettingBuilder = SettingsBuilder(name)

        @Suppress("unused")
        @JvmStatic
        fun xmlToSettings(fileData: String) = SettingsBuilder.fromFile(fileData)

        @Suppress("unused")
        @JvmStatic
        fun xmlToSettings(file: File) = SettingsBuilder.fromFile(file)

        @Suppress("unused")
        @JvmStatic
        fun buildLayout(name: String, companyId: String, header: String, detail: String, footer: String
                        ): IPrintLayoutBuilder = PrintLayoutBuilder(name, companyId, header, detail, footer)

        @Suppress("unused")
        @JvmStatic
        fun xmlToLayout(file: File) = PrintLayoutBuilder.fromFile(file)

        @Suppress("unused")
        @JvmStatic
        fun xmlToLayout(fileData: String) = PrintLayoutBuilder.fromFile(fileData)

        /**
         * JvmOverloads gives Java callers overloads that omit the trailing settings, address and
         * extras.
         */
        @JvmStatic
        @JvmOverloads
        fun create(parent: AppCompatActivity,
                   settings: Settings? = null, address: String? = null, extras: Bundle? = null): Printer {
            // Checked first, so no fragment is created for an activity that could not receive
            // callbacks.
            if (parent !is IPrintCallback)
                throw Exception("Activity must implement IPrintCallback")

            val printer = Printer()
            printer.extras = extras
            // If either value is null, only PDF export is available.
            if (address != null && settings != null) {
                // getDefaultAdapter returns null on devices without Bluetooth.
                val adapter = BluetoothAdapter.getDefaultAdapter()
                        ?: throw Exception("No bluetooth found on this device")
                printer.printerLogic = PrinterLogic(printer, address, settings, BTAdapter(adapter))
            }
            printer.pdfLogic = PdfLogic(printer)
            val trans = parent.supportFragmentManager.beginTransaction()
            // Any earlier Printer under the same tag is removed in the same transaction, so at
            // most one stays attached.
            val fragment = parent.supportFragmentManager.findFragmentByTag(TAG)
            if (fragment != null)
                trans.remove(fragment)
            // commit is not run at once, so the fragment, and getAppContext with it, is not
            // attached yet when create returns.
            trans.add(printer, TAG).commit()
            return printer
        }
    }
}
