/*
 * Holds one entry type record with a required Id, integer flags and counts, and optional ids. When
 * a key is absent, the property's Kotlin default is used instead. Several property names differ
 * from their keys, for example DrugStoreEntry maps to drugStore, so the @Json names must be kept
 * when renaming.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * FastEntryDefStatus is the only nullable Int: an explicit null keeps it null, while an absent key
 * gives 0.
 */
@JsonClass(generateAdapter = true)
data class CommEntryType(
        @Json(name = "Id")
        val id: String,
        @Json(name = "RequiredJustification")
        val requiredJustification: Int = 0,
        @Json(name = "RequiredCancelationJustification")
        val requiredCancellationJustification: Int = 0,
        @Json(name = "PostEntry")
        val postEntry: Int = 0,
        @Json(name = "NumOfCopies")
        val numOfCopies: Int = 0,
        @Json(name = "DrugStoreEntry")
        val drugStore: Int = 0,
        @Json(name = "FastEntryDefStatus")
        val fastEntryDefStatus: Int? = 0,
        @Json(name = "DrugstoreCreatedCoetId")
        val drugstoreDocTypeId: String? = null,
        @Json(name = "DrugstoreCreatedDnumId")
        val drugstoreDocNumberingId: String? = null,
        @Json(name = "AutomatedPackagingReturns")
        val automatedPackagingReturns: Int = 0,
        @Json(name = "PackagingReturnsEntryTypeId")
        val packagingReturnsEntryTypeId: String? = null,
        @Json(name = "RemainingAmountCollectionEntryTypeId")
        val remainingAmountCollectionEntryTypeId: String? = null
)
