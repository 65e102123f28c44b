/*
 * Converts between JSON objects and GalaxyConfig instances with Moshi. Reading walks the object's
 * keys once and matches each against a fixed option table. Each key's position in that table picks
 * the branch that decodes it and the bit recording that it was present. The values are decoded by
 * delegate adapters that are built from the Moshi instance when this adapter is created. After the
 * object closes, the adapter looks up GalaxyConfig's synthetic defaults constructor once, caches
 * it, and passes it the collected values plus the mask. Writing emits the same keys in the same
 * order, each through the matching delegate.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Holds one delegate adapter per distinct property type, all resolved from the given Moshi at
 * construction, so fromJson and toJson only read fields instead of asking Moshi again on every
 * call.
 */
class GalaxyConfigJsonAdapter(moshi: Moshi) : JsonAdapter<GalaxyConfig>() {
    /**
     * The position of each name here is the index that selectName returns in fromJson, and the
     * same index is the mask bit cleared for that property. Inserting or reordering a name
     * therefore means changing the when branches, the bit numbers and the constructor argument
     * order together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "xVan",
            "DirectPost",
            "DirectPostReceipts",
            "Description",
            "CompanyId",
            "UserSettings",
            "ActivityTypesDeviceMappings",
            "DeviceCalendarMassActivityType",
            "ActivityAverageDuration",
            "ActivityAverageMeantimeDuration",
            "DocumentExecutionDateAddDays",
            "ItemCategoryIds",
            "Dashboards",
            "ForceUpdCurrentNums",
            "EnableWorkshifts",
            "MandatoryWorkshiftForEntries",
            "CalendarActivitiesMustBeCompleted",
            "DenyMultipleWorkshiftsPerDay",
            "UserCanEditOtherOwnersActivities",
            "AppointmentsMerchandisingCompletionRequired",
            "CommEntryTypes",
            "AutoSendFinDocs",
            "DefActivComp",
            "DefActivCmps",
            "Modules",
            "TransformationFlows",
            "SoftPOS",
            "EFTDevices",
            "OpenItemsGetOnLine",
            "3rdPartyERP",
            "UnassignedResource"
        )

    /**
     * Built from the boxed Integer type so JSON null decodes to null; this one adapter serves
     * every optional integer property, not only the one whose name is passed here.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType, emptySet(), "allowExVan"
        )
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java, emptySet(), "description"
        )
    /**
     * Non-null String adapter used only for CompanyId; fromJson turns a null result into an
     * unexpectedNull error naming both the Kotlin property and the JSON key.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java, emptySet(), "companyId"
        )

    /**
     * List adapters are built from parameterized List types, so each element is decoded by the
     * adapter Moshi has for the element class; the non-null list types are paired in fromJson with
     * an unexpectedNull check.
     */
    private val listOfUserSettingAdapter: JsonAdapter<List<UserSetting>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, UserSetting::class.java),
            emptySet(), "userSettings")
    private val listOfActivityTypesDeviceMappingAdapter:
            JsonAdapter<List<ActivityTypesDeviceMapping>> =
                moshi.adapter(
                    Types.newParameterizedType(
                        List::class.java,
                        ActivityTypesDeviceMapping::class.java
                    ), emptySet(), "activityTypesDeviceMappings"
                )
    private val nullableListOfStringAdapter:JsonAdapter<List<String>?>  =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "itemCategories")
    private val nullableListOfDashboardAdapter: JsonAdapter<List<Dashboard>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Dashboard::class.java),
        emptySet(), "dashboards"
    )
    private val listOfCommEntryTypeAdapter: JsonAdapter<List<CommEntryType>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                CommEntryType::class.java
            ), emptySet(), "commEntryTypes"
        )
    private val nullableLicenseModuleAdapter: JsonAdapter<LicenseModule?>  =
        moshi.adapter(
            LicenseModule::class.java, emptySet(), "modules"
        )
    private val nullableListOfTransformationFlowAdapter: JsonAdapter<List<TransformationFlow>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                TransformationFlow::class.java
            ), emptySet(), "transformations"
        )
    /**
     * Built from the primitive int type, unlike nullableIntAdapter, because SoftPOS is held as a
     * non-null Int in fromJson and as a primitive int in the constructor signature.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.javaPrimitiveType, emptySet(), "softPOS"
        )
    /**
     * The label softPOSDevices is the Kotlin property that toJson reads, while the JSON key for
     * this list is EFTDevices.
     */
    private val listOfEFTDeviceAdapter: JsonAdapter<List<EFTDevice>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                EFTDevice::class.java
            ), emptySet(), "softPOSDevices"
        )

    @Volatile
    private var constructorRef: Constructor<GalaxyConfig>? = null

    /**
     * Presizes the builder to 34 characters, the exact length of "GeneratedJsonAdapter(" (21) plus
     * "GalaxyConfig" (12) plus ")" (1).
     */
    override fun toString(): String =
        buildString(34) {
            append("GeneratedJsonAdapter(")
            append("GalaxyConfig")
            append(')')
        }

    /**
     * Reads one JSON object into locals, then builds the instance through the defaults
     * constructor. CompanyId, UserSettings and ActivityTypesDeviceMappings fail with
     * unexpectedNull when present as JSON null and with missingProperty when absent. A repeated
     * key overwrites the earlier local value, and its mask bit simply stays cleared.
     */
    override fun fromJson(reader: JsonReader): GalaxyConfig {
        var allowExVan: Int? = null
        var online: Int? = null
        var onlineReceipts: Int? = null
        var description: String? = null
        var companyId: String? = null
        var userSettings: List<UserSetting>? = null
        var activityTypesDeviceMappings: List<ActivityTypesDeviceMapping>? = null
        var deviceCalendarMassActivityType: String? = null
        var activityAverageDuration: Int? = null
        var activityAverageMeantimeDuration: Int? = null
        var documentExecutionDateAddDays: Int? = null
        var itemCategories: List<String>? = null
        var dashboards: List<Dashboard>? = null
        var forceUpdCurrentNums: Int? = null
        var enableWorkShifts: Int? = null
        var mandatoryWorkShiftForEntries: Int? = null
        var calendarActivitiesMustBeCompleted: Int? = null
        var denyMultipleWorkShiftsPerDay: Int? = null
        var userCanEditOtherOwnersActivities: Int? = null
        var appointmentsMerchandisingCompletionRequired: Int? = null
        var commEntryTypes: List<CommEntryType>? = null
        var autoSendFinDocs: Int? = null
        var defActivComp: Int? = null
        var defActivCmps: Int? = null
        var modules: LicenseModule? = null
        var transformationFlows: List<TransformationFlow>? = null
        // A primitive placeholder because SoftPOS maps to a primitive int parameter; if the key is
        // absent this 0 is passed, but bit 26 stays set.
        var softPOS = 0
        var eftDevices: List<EFTDevice>? = null
        var onlineOpenItems: Int? = null
        var thirdPartyERP: Int? = null
        var unassignedResource: String? = null
        // A bit left set tells the synthetic constructor to use that parameter's default value.
        var mask0 = -1

        // beginObject throws if the next token is not the start of an object, so an array or
        // scalar here is rejected before any property is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any key not in the table;
            // matching is by exact key text, so case differences count as unknown keys.
            when (reader.selectName(options)) {
                // Cases 0 to 2 clear no mask bit, so the mask is the same whether these keys are
                // read or missing.
                0 -> allowExVan = nullableIntAdapter.fromJson(reader)
                1 -> online = nullableIntAdapter.fromJson(reader)
                2 -> onlineReceipts = nullableIntAdapter.fromJson(reader)
                3 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    // Clears only bit 3 to record that Description was present, even when its
                    // value is JSON null; starting from -1, the result is -1 and the inverse of 8,
                    // which is -9.
                    mask0 = mask0 and (1 shl 3).inv()
                }
                // A JSON null here is rejected at once; an absent key is caught later by the
                // missingProperty check in the constructor call.
                4 -> companyId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "companyId", "CompanyId", reader
                )
                5 -> userSettings = listOfUserSettingAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "userSettings", "UserSettings", reader
                    )
                6 -> activityTypesDeviceMappings =
                    listOfActivityTypesDeviceMappingAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "activityTypesDeviceMappings",
                            "ActivityTypesDeviceMappings", reader
                        )
                // DeviceCalendarMassActivityType, like ItemCategoryIds, Dashboards and
                // UnassignedResource, is read without touching the mask, so an explicit null and
                // an absent key yield the same argument.
                7 -> deviceCalendarMassActivityType =
                    nullableStringAdapter.fromJson(reader)
                8 -> {
                    activityAverageDuration = nullableIntAdapter.fromJson(reader)
                    // Each optional case from here on clears the bit matching its index, so an
                    // explicit JSON null is recorded as supplied and passed as null, while an
                    // absent key leaves its bit set.
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    activityAverageMeantimeDuration =
                        nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    documentExecutionDateAddDays =
                        nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> itemCategories = nullableListOfStringAdapter.fromJson(reader)
                12 -> dashboards = nullableListOfDashboardAdapter.fromJson(reader)
                13 -> {
                    forceUpdCurrentNums = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    enableWorkShifts = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                15 -> {
                    mandatoryWorkShiftForEntries = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                16 -> {
                    calendarActivitiesMustBeCompleted =
                        nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 16).inv()
                }
                17 -> {
                    denyMultipleWorkShiftsPerDay = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 17).inv()
                }
                18 -> {
                    userCanEditOtherOwnersActivities =
                        nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 18).inv()
                }
                19 -> {
                    appointmentsMerchandisingCompletionRequired =
                        nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 19).inv()
                }
                20 -> {
                    // CommEntryTypes rejects JSON null when the key is present, but if the key is
                    // absent the local stays null and is passed with bit 20 still set.
                    commEntryTypes = listOfCommEntryTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "commEntryTypes", "CommEntryTypes", reader
                        )
                    mask0 = mask0 and (1 shl 20).inv()
                }
                21 -> {
                    autoSendFinDocs = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 21).inv()
                }
                22 -> {
                    defActivComp = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 22).inv()
                }
                23 -> {
                    defActivCmps = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 23).inv()
                }
                24 -> {
                    // Modules is a single LicenseModule object rather than a list; a JSON null is
                    // passed as null with bit 24 cleared.
                    modules = nullableLicenseModuleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 24).inv()
                }
                25 -> {
                    transformationFlows = nullableListOfTransformationFlowAdapter
                        .fromJson(reader)
                    mask0 = mask0 and (1 shl 25).inv()
                }
                26 -> {
                    // SoftPOS rejects JSON null; the decoded value replaces the 0 placeholder and
                    // bit 26 is cleared.
                    softPOS = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "softPOS", "SoftPOS", reader
                    )
                    mask0 = mask0 and (1 shl 26).inv()
                }
                27 -> {
                    // The error names softPOSDevices as the property and EFTDevices as the JSON
                    // key, matching the field and key used in toJson.
                    eftDevices = listOfEFTDeviceAdapter.fromJson(reader) ?: throw Util
                        .unexpectedNull(
                            "softPOSDevices", "EFTDevices", reader
                        )
                    mask0 = mask0 and (1 shl 27).inv()
                }
                28 -> {
                    onlineOpenItems = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 28).inv()
                }
                29 -> {
                    thirdPartyERP = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 29).inv()
                }
                // The last option, index 30, clears no bit, like cases 0 to 2, 7, 11 and 12.
                30 -> unassignedResource = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed: skipName drops the unknown key and skipValue consumes
                    // its whole value, nested objects or arrays included, so the next pass of the
                    // loop starts at a name again.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, so the reader sits just after this object for whatever
        // encloses it.
        reader.endObject()
        // The parameter types mirror GalaxyConfig's constructor in declaration order: boxed
        // Integer for each nullable Int and primitive int for SoftPOS. They are followed by a
        // primitive int for the mask and the DEFAULT_CONSTRUCTOR_MARKER type.
        // getDeclaredConstructor throws NoSuchMethodException if any type or its position differs.
        val localConstructor: Constructor<GalaxyConfig> = this.constructorRef
            ?: GalaxyConfig::class.java.getDeclaredConstructor(
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                String::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                List::class.java,
                List::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                List::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                LicenseModule::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                List::class.java,
                Int::class.javaObjectType,
                Int::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments must follow the order of the looked-up parameter types. The three required
        // values are checked here, so a missing key throws missingProperty before anything is
        // constructed. The final null fills the marker parameter, and if the constructor itself
        // throws, reflection wraps the error in an InvocationTargetException.
        return localConstructor.newInstance(
            allowExVan,
            online,
            onlineReceipts,
            description,
            companyId ?: throw Util.missingProperty(
                "companyId", "CompanyId", reader
            ),
            userSettings ?: throw Util.missingProperty(
                "userSettings", "UserSettings", reader
            ),
            activityTypesDeviceMappings
                ?: throw Util.missingProperty(
                    "activityTypesDeviceMappings",
                    "ActivityTypesDeviceMappings", reader
                ),
            deviceCalendarMassActivityType,
            activityAverageDuration,
            activityAverageMeantimeDuration,
            documentExecutionDateAddDays,
            itemCategories,
            dashboards,
            forceUpdCurrentNums,
            enableWorkShifts,
            mandatoryWorkShiftForEntries,
            calendarActivitiesMustBeCompleted,
            denyMultipleWorkShiftsPerDay,
            userCanEditOtherOwnersActivities,
            appointmentsMerchandisingCompletionRequired,
            commEntryTypes,
            autoSendFinDocs,
            defActivComp,
            defActivCmps,
            modules,
            transformationFlows,
            softPOS,
            eftDevices,
            onlineOpenItems,
            thirdPartyERP,
            unassignedResource,
            mask0,
            null
        )
    }

    /**
     * Writes every property with the same keys, in the same order, as the options table, so
     * fromJson recognises each key this method emits.
     */
    override fun toJson(writer: JsonWriter, value: GalaxyConfig?) {
        // value is dereferenced for every property below, so null is stopped here with an explicit
        // NullPointerException instead of failing partway through the object.
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("xVan")
        // Nullable properties go through adapters that write JSON null for null; whether the key
        // then appears in the output depends on the writer's serializeNulls setting.
        nullableIntAdapter.toJson(writer, value.allowExVan)
        writer.name("DirectPost")
        nullableIntAdapter.toJson(writer, value.online)
        writer.name("DirectPostReceipts")
        nullableIntAdapter.toJson(writer, value.onlineReceipts)
        writer.name("Description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("CompanyId")
        stringAdapter.toJson(writer, value.companyId)
        writer.name("UserSettings")
        listOfUserSettingAdapter.toJson(writer, value.userSettings)
        writer.name("ActivityTypesDeviceMappings")
        listOfActivityTypesDeviceMappingAdapter.toJson(writer,
            value.activityTypesDeviceMappings)
        writer.name("DeviceCalendarMassActivityType")
        nullableStringAdapter.toJson(writer, value.deviceCalendarMassActivityType)
        writer.name("ActivityAverageDuration")
        nullableIntAdapter.toJson(writer, value.activityAverageDuration)
        writer.name("ActivityAverageMeantimeDuration")
        nullableIntAdapter.toJson(writer, value.activityAverageMeantimeDuration)
        writer.name("DocumentExecutionDateAddDays")
        nullableIntAdapter.toJson(writer, value.documentExecutionDateAddDays)
        writer.name("ItemCategoryIds")
        nullableListOfStringAdapter.toJson(writer, value.itemCategories)
        writer.name("Dashboards")
        nullableListOfDashboardAdapter.toJson(writer, value.dashboards)
        writer.name("ForceUpdCurrentNums")
        nullableIntAdapter.toJson(writer, value.forceUpdCurrentNums)
        writer.name("EnableWorkshifts")
        nullableIntAdapter.toJson(writer, value.enableWorkShifts)
        writer.name("MandatoryWorkshiftForEntries")
        nullableIntAdapter.toJson(writer, value.mandatoryWorkShiftForEntries)
        writer.name("CalendarActivitiesMustBeCompleted")
        nullableIntAdapter.toJson(writer, value.calendarActivitiesMustBeCompleted)
        writer.name("DenyMultipleWorkshiftsPerDay")
        nullableIntAdapter.toJson(writer, value.denyMultipleWorkShiftsPerDay)
        writer.name("UserCanEditOtherOwnersActivities")
        nullableIntAdapter.toJson(writer, value.userCanEditOtherOwnersActivities)
        writer.name("AppointmentsMerchandisingCompletionRequired")
        nullableIntAdapter.toJson(writer,
            value.appointmentsMerchandisingCompletionRequired)
        writer.name("CommEntryTypes")
        listOfCommEntryTypeAdapter.toJson(writer, value.commEntryTypes)
        writer.name("AutoSendFinDocs")
        nullableIntAdapter.toJson(writer, value.autoSendFinDocs)
        writer.name("DefActivComp")
        nullableIntAdapter.toJson(writer, value.defActivComp)
        writer.name("DefActivCmps")
        nullableIntAdapter.toJson(writer, value.defActivCmps)
        writer.name("Modules")
        nullableLicenseModuleAdapter.toJson(writer, value.modules)
        writer.name("TransformationFlows")
        // The JSON key TransformationFlows is filled from the property transformations, the same
        // name given to its adapter.
        nullableListOfTransformationFlowAdapter.toJson(writer, value.transformations)
        writer.name("SoftPOS")
        intAdapter.toJson(writer, value.softPOS)
        writer.name("EFTDevices")
        listOfEFTDeviceAdapter.toJson(writer, value.softPOSDevices)
        writer.name("OpenItemsGetOnLine")
        nullableIntAdapter.toJson(writer, value.onlineOpenItems)
        writer.name("3rdPartyERP")
        // The key 3rdPartyERP is filled from thirdPartyErp, while fromJson collects it into a
        // local named thirdPartyERP.
        nullableIntAdapter.toJson(writer, value.thirdPartyErp)
        writer.name("UnassignedResource")
        nullableStringAdapter.toJson(writer, value.unassignedResource)
        // Closes the object only; flushing and closing the writer are left to the caller.
        writer.endObject()
    }
}
