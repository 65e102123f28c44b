/*
 * Tests the printer, card reader and money box wrappers under Robolectric; each test seeds or
 * reads device state through StandInDevice and checks what the wrapper reports. setUp clears that
 * shared state before every test, so printed lines or a presented card from one test cannot reach
 * the next. Tests that expect a working device first register the com.common.service package with
 * the shadow package manager, then call init and open or start before use.
 */
package com.common.apiutil

import android.app.Application
import android.content.pm.PackageInfo
import com.common.apiutil.idcard.IdCard
import com.common.apiutil.magnetic.MagneticCard
import com.common.apiutil.moneybox.MoneyBox
import com.common.apiutil.printer.NoPaperException
import com.common.apiutil.printer.ThermalPrinter
import com.common.entity.IdentityMsg
import com.common.service.StandInDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device SDK wrappers, run against the device stand-in in stubs/libs. */
@RunWith(RobolectricTestRunner::class)
class DeviceWrappersTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInDevice.reset()
    }

    /** Makes the device's service package known, as it is on the device. */
    private fun installDeviceService() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.common.service" })
    }

    @Test
    fun printerPrintsTextAndReportsItsStatus() {
        installDeviceService()
        ThermalPrinter.init(app)
        ThermalPrinter.start()
        assertEquals(ThermalPrinter.STATUS_OK, ThermalPrinter.checkStatus())
        ThermalPrinter.addString("TOTAL 12.50")
        ThermalPrinter.printString()
        assertEquals(listOf("TOTAL 12.50"), StandInDevice.printedLines())

        // Once the status reads no paper, the next print attempt throws NoPaperException; the
        // string is added inside the assertThrows block.
        StandInDevice.setPrinterStatus(ThermalPrinter.STATUS_NO_PAPER)
        assertThrows(NoPaperException::class.java) {
            ThermalPrinter.addString("next")
            ThermalPrinter.printString()
        }
    }

    @Test
    fun cardReadersReadThePresentedCards() {
        installDeviceService()
        MagneticCard.init(app)
        MagneticCard.open(app)
        StandInDevice.swipeMagneticCard("B4000", "4000=2512", "")
        // The three tracks come back in the order they were swiped, the empty third track
        // included.
        assertArrayEquals(arrayOf("B4000", "4000=2512", ""), MagneticCard.check(1000))

        StandInDevice.presentIdCard(IdentityMsg().apply { name = "DEMO PERSON"; no = "AB123456" })
        IdCard(app)
        IdCard.open(app)
        val read = IdCard.checkIdCard(1000)
        assertEquals("DEMO PERSON", read.name)
        assertEquals("AB123456", read.no)
    }

    @Test
    fun moneyBoxOpens() {
        installDeviceService()
        MoneyBox.init(app)
        MoneyBox.open()
        assertTrue(StandInDevice.isMoneyBoxOpen())
    }

    @Test
    fun missingDeviceServiceRaisesTheSdkException() {
        // a process that never loaded the printer: the wrapper's own class state as at start
        for (name in listOf("clazz", "owner")) {
            // Static fields outlive a single test in the same JVM, so both are set to null here
            // whatever order the tests run in.
            ThermalPrinter::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ThermalPrinter.init(app)
        // With no service package installed and those fields null, start throws
        // NoClassObjectsException instead of returning.
        assertThrows(NoClassObjectsException::class.java) { ThermalPrinter.start() }
    }
}
