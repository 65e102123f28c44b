/*
 * Builds the sync schema as a forest of table nodes: each root added to a fresh SchemaTree is an
 * entity, and addChild hangs dependent tables beneath it, returning the child so deeper levels can
 * be chained. Custom nodes gather their own data, while plain SchemaTableNode entries only carry
 * table, key and link field names. Once the whole forest is built, an optional DataFilter cuts the
 * root list down to one entity name.
 */
package gr.dorbeno.sfa.sync.schema

import android.text.TextUtils

import gr.dorbeno.sfa.sync.datacollector.DataFilter
import gr.dorbeno.sfa.sync.schema.custom.ContactSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomerContactSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.CustomerSchemaTableNode
import gr.dorbeno.sfa.sync.schema.custom.DocumentsTableNode
import gr.dorbeno.sfa.sync.schema.custom.FinDocumentsTableNode

object SchemaHandler {
    @JvmStatic
    @JvmOverloads
    fun createSchemaTree(filter: DataFilter? = null): SchemaTree {
        val schemaTree = SchemaTree()

        val customerNode: SchemaTableNode = schemaTree.addCustomEntity(CustomerSchemaTableNode())
        // Positional arguments are table name, key column, foreignField and ownField; here both
        // link fields are CustomerId, the same pattern every child of the customer and contact
        // nodes follows.
        customerNode.addChild(
            SchemaTableNode("CustomerSites", "CustomerSiteId", "CustomerId", "CustomerId")
        )
        customerNode.addChild(
            SchemaTableNode(
                "CustomerCategories",
                "CustomerCategoryId",
                "CustomerId",
                "CustomerId"
            )
        )
        customerNode.addChild(
            SchemaTableNode(
                "CustomerCompanySites",
                "CustomerCompanySiteId",
                "CustomerId",
                "CustomerId"
            )
        )

        val contactNode = schemaTree.addCustomEntity(ContactSchemaTableNode())
        contactNode.addChild(
            SchemaTableNode("ContactAddresses", "ContactAddressId", "ContactId", "ContactId")
        )
        contactNode.addChild(
            SchemaTableNode(
                "ContactRelations", "ContactRelationId", "ContactId", "ContactId"
            )
        )

        // Must come after the customer and contact nodes exist, since it receives both as
        // constructor arguments.
        schemaTree.addCustomEntity(
            CustomerContactSchemaTableNode(
                customerNode,
                contactNode
            )
        )

        val documentsNode = schemaTree.addRootEntity(DocumentsTableNode())
        documentsNode.addChild(
            SchemaTableNode("DocumentLines", "DocumentLineId", "DocumentId", "DocumentId")
        )
        documentsNode.addChild(
            SchemaTableNode(
                "DocumentDiscounts",
                "DocDiscountId",
                "DocumentId",
                "DocumentId"
            )
        )
        documentsNode.addChild(
            SchemaTableNode("DocumentTaxes", "TaxesLineId", "DocumentId", "DocumentId")
        )
        // FinDocuments under Documents links through FinDocumentId on both sides instead of
        // DocumentId, and its fifth argument sets jsonFieldName to FinEntryInfo; the returned
        // child is kept so FinDocumentLines can be nested one level deeper.
        val fin = documentsNode.addChild(
            SchemaTableNode(
                "FinDocuments",
                "FinDocumentId",
                "FinDocumentId",
                "FinDocumentId",
                "FinEntryInfo"
            )
        )
        // FinDocumentLines is also registered under the FinDocuments root further down; SchemaTree
        // name lookups walk roots in insertion order, so this copy under Documents is found first.
        fin.addChild(
            SchemaTableNode(
                "FinDocumentLines",
                "FinDocumentLineId",
                "FinDocumentId",
                "FinDocumentId"
            )
        )

        // Plain roots pass isEntity by name and leave foreignField, ownField and jsonFieldName
        // null.
        val activitiesNode = schemaTree.addRootEntity(SchemaTableNode("Activities", "ActivityId", isEntity = true))
        activitiesNode.addChild(
            SchemaTableNode(
                "ActivityMeasurements",
                "ActivityMeasurementId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "ActivityContacts",
                "ActivityContactId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "FinEntries",
                "FinEntryId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "SalesItems",
                "CrmSalesItemsId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "ActivityHistory",
                "ActivityHistoryId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "ActivityItemServ",
                "ActivityItemServId",
                "ActivityId",
                "ActivityId"
            )
        )
        activitiesNode.addChild(
            SchemaTableNode(
                "ActivityResults",
                "ActivityResultId",
                "ActivityId",
                "ActivityId"
            )
        )


        schemaTree.addRootEntity(SchemaTableNode("ContactAnswers", "ContactAnswerId", isEntity = true))

        val finDocumentsNode = schemaTree.addRootEntity(FinDocumentsTableNode())
        val finDocumentLinesNode = finDocumentsNode.addChild(
            SchemaTableNode(
                "FinDocumentLines", "FinDocumentLineId", "FinDocumentId", "FinDocumentId"
            )
        )
        finDocumentLinesNode.addChild(
            SchemaTableNode(
                "FinDocumentLineDocs", "FinDocumentLineDocId", "FinDocumentLineId", "FinDocumentLineId"
            )
        )
        // Key, foreignField and ownField are all FinDocumentLineId, the same name as the parent's
        // key column.
        finDocumentLinesNode.addChild(
            SchemaTableNode(
                "FinDocumentLineEFT", "FinDocumentLineId", "FinDocumentLineId", "FinDocumentLineId"
            )
        )

        val other = schemaTree.addRootEntity(SchemaTableNode("OtherItems", "OtherItemId", isEntity = true))
        // OtherItemCategories and CrmContractAttributes set jsonFieldName to their own table name,
        // while most children leave it null.
        other.addChild(SchemaTableNode("OtherItemCategories", "OtherItemCategoryId", "OtherItemId", "OtherItemId", "OtherItemCategories"))

        val contractsNode = schemaTree.addRootEntity(SchemaTableNode("CrmContracts", "CrmContractId", isEntity = true))
        val contractAttributesNode = contractsNode.addChild(SchemaTableNode("CrmContractAttributes", "CrmContractAttributeId", "CrmContractId", "CrmContractId", "CrmContractAttributes"))
        contractAttributesNode.addChild(SchemaTableNode("CrmContractAttributesMultiValues", "CrmContractAttributesMultiValueId", "CrmContractAttributeId", "CrmContractAttributeId"))

        // keep only the root entity named by the filter
        if (filter != null && !TextUtils.isEmpty(filter.entityFilter)) {
            // Walks the root list backwards so removeAt never shifts an index not yet visited.
            // Only root names are compared, case-sensitively: entityFilter Activities leaves just
            // that root with its seven children, while a child name such as DocumentLines matches
            // no root and empties the list.
            val entities = schemaTree.entities
            var count = entities.size
            while (--count >= 0) {
                if (entities[count].tableName != filter.entityFilter) {
                    entities.removeAt(count)
                }
            }
        }

        return schemaTree
    }
}
