/*
 * Builds a Moshi with the app's UUID and Date adapters ahead of the reflective Kotlin factory,
 * then checks TicketResponse and ShiftData through it. For TicketResponse, an unknown key is
 * skipped, an explicit null is kept, the result survives a round trip, and JSON without EntityName
 * throws. For ShiftData, dates are encoded as epoch milliseconds, and JSON holding only the id
 * decodes equal to `ShiftData(id)`, so the defaults fill the rest.
 */
package gr.dorbeno.sfa.data.api

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.db.DateJsonAdapter
import gr.dorbeno.sfa.data.db.UUIDJsonAdapter
import gr.dorbeno.sfa.data.repos.entities.ShiftData
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entities read from and written to the server through their Moshi adapters. */
@RunWith(RobolectricTestRunner::class)
class EntityJsonTest {

    private val moshi: Moshi = Moshi.Builder()
        .add(UUIDJsonAdapter())
        .add(DateJsonAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    @Test
    fun ticketResponseFromTheServerRoundTrips() {
        val adapter = moshi.adapter(TicketResponse::class.java)
        // Asserts that the adapter chosen is a generated one rather than the reflective one from
        // the factory.
        assertTrue(adapter.toString().contains("GeneratedJsonAdapter"))

        // `trimMargin` strips everything up to the "|" on the second line, so the JSON reads as
        // one object.
        val json = """{"JobID":17,"EntityName":"Documents","EntityID":"d-1","Status":1,"Data":null,
            |"StatusName":"Queued","StatusDate":"2024-01-02T10:00:00","CreatedDate":null,"StatusText":"ok","Extra":true}""".trimMargin()
        val ticket = adapter.fromJson(json)!!
        assertEquals(17, ticket.jobID)
        assertEquals("Documents", ticket.entityName)
        assertNull(ticket.createdDate)

        // Decoding the encoded ticket must give an equal object.
        assertEquals(ticket, adapter.fromJson(adapter.toJson(ticket)))
    }

    @Test(expected = JsonDataException::class)
    fun ticketResponseWithoutItsRequiredNameIsRejected() {
        // The JSON lacks EntityName, and the test expects JsonDataException from it.
        moshi.adapter(TicketResponse::class.java).fromJson("""{"JobID":1,"Status":1,"StatusName":"x"}""")
    }

    @Test
    fun shiftDataKeepsItsDefaultsAndDates() {
        val adapter = moshi.adapter(ShiftData::class.java)
        val id = UUID.randomUUID()
        val shift = ShiftData(id, start = Date(1_700_000_000_000L), mileageStart = 120, notes = "van 2")

        val json = adapter.toJson(shift)
        // The Date built from 1_700_000_000_000 milliseconds is written as that plain number.
        assertTrue(json, json.contains("\"start\":1700000000000"))
        assertEquals(shift, adapter.fromJson(json))

        // Only the id is required; the rest falls back to the defaults
        assertEquals(ShiftData(id), adapter.fromJson("""{"id":"$id"}"""))
    }
}
