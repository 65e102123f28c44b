package gr.dorbeno.sfa.modules.open_docs

import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.toDbVal

@Throws(Throwable::class)
/**
 * Loads remote data for open financial documents from the online source if enabled in the configuration.
 *
 * @param customerId The ID of the customer associated with the open documents or `null` if it has to be looked up via [finDocumentId].
 * @param finDocumentId The ID of the financial document related to the open documents or `null` if [customerId] is provided.
 * @param finDocTypeId The ID of the financial document type used to filter open documents or `null`.
 *
 * @throws Throwable If an issue arises when loading configuration settings, performing the remote data request,
 *                  or processing the response.
 */
internal suspend fun OpenDocumentModule.loadRemoteDataBlock(
    customerId: String?,
    finDocumentId: String?,
    finDocTypeId: String?
) {
    val sql = "SELECT OnlineOpenItems, GenerateOpenItemId " +
            "FROM Configs " +
            "WHERE CompanyId = '" + prefs.companyId + "'"
    val result = repo.loadSingleLineQuery(sql)
        .getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση των ρυθμίσεων")
    // A missing flag counts as "0", so online loading stays off unless the config sets it to
    // exactly "1".
    val onlineOpenItems = "1" == result.opt("OnlineOpenItems", "0")
    val generateOpenItemId = "1" == result.opt("GenerateOpenItemId", "0")
    // With online loading off, local rows are left untouched and nothing is fetched.
    if (!onlineOpenItems) return

    // The stored session token has its "ss-id=" prefix swapped for "Bearer " before it is sent.
    val galaxyToken = repo.galaxyToken.replace("ss-id=", "Bearer ")
    // An explicit customerId wins; otherwise the customer comes from the header line of the
    // document, and having neither ID is an error.
    val customer = customerId
        ?: (if (finDocumentId != null) {
            val sqLoad = "SELECT CustomerId " +
                    "FROM FinDocumentLines " +
                    "WHERE FinDocumentId = " +
                    finDocumentId.toDbVal() + " " +
                    "AND isHeader = 1"
            // A failed lookup and a document without a header line both end in the "customer not
            // found" error below.
            repo.loadScalar(sqLoad).getOrNull()
        } else {
            throw MessageThrowable(
                "Υπήρξε πρόβλημα κατά την ανάκτηση των στοιχείων για την εύρεση των ανοιχτών παραστατικών"
            )
        })
            ?: throw MessageThrowable(
                repo.getString("Υπήρξε πρόβλημα κατά την ανάκτηση του πελάτη")
            )
    val docTypeId = finDocTypeId
        ?: throw Throwable(repo.getString("Υπήρξε πρόβλημα κατά την ανάκτηση του τύπου παραστατικού"))
    val response =
        repo.galaxyRequest { token, device -> service.getOpenDocuments(token, device, galaxyToken, customer, docTypeId) }

    if (response.isSuccessful) {
        val data = response.body()
        // An empty answer is an error, so the delete in insertOpenDocuments never runs and the old
        // rows are kept.
        if (data.isNullOrEmpty())
            throw Throwable(repo.getString("Δεν βρέθηκαν ανοιχτά παραστατικά για τον συγκεκριμένο πελάτη"))
        // The delete and the inserts run in one transaction, so a failure never leaves the
        // customer half loaded.
        dbm.runInTransaction {
            it.insertOpenDocuments(customer, data, generateOpenItemId)
        }.getOrThrow
    } else
        throw Throwable(
            "Υπήρξε πρόβλημα κατά τη λήψη δεδομένων παραστατικών",
            Throwable("${response.code()} : ${response.message()}", repo.getError(response))
        )
}
