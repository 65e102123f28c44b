/*
 * Moshi model of one activity type mapping, read from PascalCase JSON keys, with integer flags.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Each merchandising flag falls back to 0 only when its key is absent; an explicit JSON null stays
 * null.
 */
@JsonClass(generateAdapter = true)
data class ActivityTypesDeviceMapping(
	@field:Json(name = "MappedActivityTypeId")
	val mappedActivityTypeId: String,

	@field:Json(name = "ActivityTypeKind")
	val activityTypeKind: String,

	@field:Json(name = "IsDefault")
	val isDefault: Int,

	@field:Json(name = "UseMerchandisingQtyHistoryForm")
	val useMerchandisingQtyHistoryForm: Int? = 0,

	@field:Json(name = "UseMerchandisingQtySalesHistoryForm")
	val useMerchandisingQtySalesHistoryForm: Int? = 0
)
