/*
 * Sets an entity's description to its collection's customer name and total value, joined as
 * "name:total".
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import android.database.DatabaseUtils

import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult

class FinDocumentProcessor : DataEntityProcessor {
        override fun processEntity(context: Context, entity: DataEntity) {
            // sqlEscapeString wraps each value in single quotes and doubles any quotes inside, so
            // the values can be inlined into the SQL text. A null id becomes the quoted text
            // 'null'.
            val companyId = DatabaseUtils.sqlEscapeString("${SFAApplication.settings.companyId}")
            val finDocumentId = DatabaseUtils.sqlEscapeString("${entity.id}")
            // Only the header line is joined, and the customer may belong to the current company
            // or to the system company. In SQLite a null name or total makes the whole
            // concatenation null, which ends up as an empty description.
            val query =    "SELECT c.name || ':' || d.LTotalValue " +
                        "              FROM FinDocuments d " +
                        "              JOIN FinDocumentLines l " +
                        "                ON d.FinDocumentId = l.FinDocumentId and l.IsHeader = 1 and d.CompanyId = ${companyId} " +
                        "              LEFT JOIN Companies sys ON sys.IsSystem = 1 " +
                        "              LEFT JOIN Customers c " +
                        "                ON c.CustomerId=l.CustomerId and (c.CompanyId = ${companyId} or c.CompanyId = sys.CompanyId ) " +

                        "             WHERE d.FinDocumentId = ${finDocumentId}"
            val description = SingleLineQueryResult().executeQuerySingleColumn(query)
            entity.description = description ?: ""
        }
}
