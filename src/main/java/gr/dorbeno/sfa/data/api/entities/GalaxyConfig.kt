/*
 * Holds the server-sent configuration as one immutable value, mapping each JSON key in the @Json
 * annotations to a Kotlin property. Most switches arrive as nullable integers. Nested lists carry
 * user settings, activity type mappings, dashboards, entry types, transformation flows and EFT
 * devices.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter applies a default only when the key is missing. An explicit null still
 * gives null for nullable fields, so a missing ActivityAverageDuration becomes 60 but a null one
 * stays null. CompanyId, UserSettings and ActivityTypesDeviceMappings have neither a default nor
 * nullability, so a payload that lacks them or sends null fails to parse. A null SoftPOS,
 * EFTDevices or CommEntryTypes also fails, though leaving them out gives 0 or an empty list.
 */
@JsonClass(generateAdapter = true)
data class GalaxyConfig(
    @Json(name = "xVan") val allowExVan: Int?,
    @Json(name = "DirectPost") val online: Int?,
    @Json(name = "DirectPostReceipts") val onlineReceipts: Int?,
    @Json(name = "Description") val description: String? = "",
    @Json(name = "CompanyId") val companyId: String,
    @Json(name = "UserSettings") val userSettings: List<UserSetting>,
    @Json(name = "ActivityTypesDeviceMappings") val activityTypesDeviceMappings: List<ActivityTypesDeviceMapping>,
    @Json(name = "DeviceCalendarMassActivityType") val deviceCalendarMassActivityType: String?,
    @Json(name = "ActivityAverageDuration") val activityAverageDuration: Int? = 60,
    @Json(name = "ActivityAverageMeantimeDuration") val activityAverageMeantimeDuration: Int? = 30,
    @Json(name = "DocumentExecutionDateAddDays") val documentExecutionDateAddDays: Int? = 1,
    @Json(name = "ItemCategoryIds") val itemCategories: List<String>?,
    @Json(name = "Dashboards") val dashboards: List<Dashboard>?,
    @Json(name = "ForceUpdCurrentNums") val forceUpdCurrentNums: Int? = 0,
    @Json(name = "EnableWorkshifts") val enableWorkShifts: Int? = 0,
    @Json(name = "MandatoryWorkshiftForEntries") val mandatoryWorkShiftForEntries: Int? = 0,
    @Json(name = "CalendarActivitiesMustBeCompleted") val calendarActivitiesMustBeCompleted: Int? = 0,
    @Json(name = "DenyMultipleWorkshiftsPerDay") val denyMultipleWorkShiftsPerDay: Int? = 0,
    @Json(name = "UserCanEditOtherOwnersActivities") val userCanEditOtherOwnersActivities: Int? = 0,
    @Json(name = "AppointmentsMerchandisingCompletionRequired") val appointmentsMerchandisingCompletionRequired: Int? = 0,
    @Json(name = "CommEntryTypes") val commEntryTypes: List<CommEntryType> = emptyList(),

    @Json(name = "AutoSendFinDocs") val autoSendFinDocs: Int? = 0,

    @Json(name = "DefActivComp") val defActivComp: Int? = 1,
    @Json(name = "DefActivCmps") val defActivCmps: Int? = 1,

    @Json(name = "Modules") val modules: LicenseModule? = null,

    @Json(name = "TransformationFlows") val transformations: List<TransformationFlow>? = emptyList(),

    @Json(name = "SoftPOS") val softPOS: Int = 0,
    @Json(name = "EFTDevices") val softPOSDevices: List<EFTDevice> = emptyList(),

    @Json(name = "OpenItemsGetOnLine") val onlineOpenItems: Int? = 0,
    @Json(name = "3rdPartyERP") val thirdPartyErp: Int? = 0,
    @Json(name = "UnassignedResource") val unassignedResource: String?
)
