/*
 * Declares the Retrofit contract for the client's server calls: login and two-factor steps,
 * streamed entity and file downloads, posting and computing documents, payment actions, reports,
 * customizations and device registration. Retrofit turns each suspend method into one HTTP
 * request, with annotations fixing the verb and path and the parameters filling headers, path
 * segments, query strings and bodies. Most calls after login carry the session in a Cookie header
 * and the device in a DeviceID header, and calls that submit tickets or payments also send an
 * Authorization value. Paths starting with a slash resolve against the host root, while the others
 * resolve under the base URL's path. Every method except tfaValidate returns a Response, so
 * callers check the HTTP status themselves.
 */
package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.data.api.entities.ComPolicyListResponse
import gr.dorbeno.sfa.data.api.entities.ComPolicyParams
import gr.dorbeno.sfa.data.api.entities.DeviceRegistrationData
import gr.dorbeno.sfa.data.api.entities.DeviceUpdateFirebaseData
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.api.entities.DynamicViewSchema
import gr.dorbeno.sfa.data.api.entities.EntityGroupResponse
import gr.dorbeno.sfa.data.api.entities.GalaxyConfig
import gr.dorbeno.sfa.data.api.entities.GalaxyEntity
import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import gr.dorbeno.sfa.data.api.entities.ItemBalanceEntity
import gr.dorbeno.sfa.data.api.entities.JobStatusRequest
import gr.dorbeno.sfa.data.api.entities.JobStatusResult
import gr.dorbeno.sfa.data.api.entities.LoginCredentials
import gr.dorbeno.sfa.data.api.entities.LoginResponse
import gr.dorbeno.sfa.data.api.entities.OpenDocumentEntity
import gr.dorbeno.sfa.data.api.entities.POSTokenResult
import gr.dorbeno.sfa.data.api.entities.PostResponse
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.api.entities.ReportInfoResponse
import gr.dorbeno.sfa.data.api.entities.ReportPageResponse
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.api.entities.TinInfoResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * Kotlin default arguments are filled in by the caller, so Retrofit still receives and sends them.
 * For example, postEntity called without flags sends DoCalc=true and DrugStoreEntry=false next to
 * the fixed online=true, while nullable parameters left at null are omitted from the query.
 */
interface AppService {

    //----- 1. Authentication
    @POST("/services/sfa/sync/login")
    suspend fun login(
        @Body credentials: LoginCredentials,
        @Query("tfa") tfa: Boolean? = null,
        @Header("Authorization") b64credentials: String? = null
    ): Response<LoginResponse>


    /**
     * Response<Void> discards any body, so only the status code is of use to the caller.
     */
    @POST("/auth/tfasend")
    suspend fun tfaSend(@Body credentials: LoginCredentials): Response<Void>

    /**
     * The body is returned bare rather than wrapped in Response, so a non-2xx status reaches the
     * caller as a thrown HttpException instead of a value to inspect.
     */
    @POST("/auth/tfavalidate")
    suspend fun tfaValidate(@Body credentials: LoginCredentials): ResponseBody


    //----- 2. Entity Operations
    // EntityGroups
    @GET("/services/sfa/sync/entities/groups")
    suspend fun getEntityGroups(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String
    ): Response<List<EntityGroupResponse>>

    // Entity data
    @Streaming
    @GET("/services/sfa/sync/{entity}")
    @Timeout(connect = 15000, read = 0)
    suspend fun getEntity(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("entity") entity: String,
        @QueryMap params: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    // Files
    @Streaming
    @GET("/services/sfa/sync/{path}")
    @Timeout(read = 0)
    suspend fun retrieveFile(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("path") path: String,
        @QueryMap params: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    // Post Entity
    @POST("/services/sfa/sync/{entity}?online=true")
    @Timeout(read = -1)
    suspend fun postEntity(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Path("entity") entity: String,
        @Body body: RequestBody,
        @Query("DoCalc") doCalc: Boolean = true,
        @Query("DrugStoreEntry") isDrugStoreEntry: Boolean = false
    ): Response<List<TicketResponse>>

    // Check status of call taking place
    @GET("/services/sfa/sync/documents/getstatus")
    suspend fun getStatus(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("id") ticketId: Int
    ): Response<List<TicketResponse>>


    /**
     * The annotation sits above the comment, and root and entity are not marked encoded. A value
     * containing a slash is therefore escaped into a single segment rather than adding path
     * levels, and the same holds for the entity and path segments of the calls above.
     */
    @GET("/services/sfa/{root}/views/{entity}/dynviews")
    // Get extra view slices from DynamicViews
    suspend fun getDynamicViews(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("root") root: String,
        @Path("entity") entity: String
    ): Response<List<DynamicViewReport>>


    /**
     * tin is nullable, and when it is null Retrofit leaves the tin parameter out of the query
     * entirely.
     */
    @GET("/services/sfa/sync/customers/tinInformation")
    suspend fun getCustomerInfo(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("tin") tin: String?
    ): Response<TinInfoResponse>

    /**
     * Although the name says get, this is a POST: the lookup parameters travel as the serialised
     * ComPolicyParams body, not as a query.
     */
    @POST("/services/sfa/sync/itemoffers")
    suspend fun getCommercialPolicies(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Body body: ComPolicyParams
    ):
            Response<ComPolicyListResponse>

    // Change order status
    @POST("/services/sfa/sync/documents/RegisterTransfer")
    suspend fun registerTransfer(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DocumentID") docid: String? = null
    ): Response<ResponseBody>

    /**
     * Unlike registerTransfer, docid is non-null here, so the DocumentID parameter is always sent.
     */
    @POST("/services/sfa/sync/documents/ConfirmDelivery")
    suspend fun confirmDelivery(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DocumentID") docid: String
    ): Response<ResponseBody>

    /**
     * docid is required, as in confirmDelivery, and the result is a raw body the caller must read
     * and close.
     */
    @POST("/services/sfa/sync/documents/RegisterTransferANDConfirmDelivery")
    suspend fun registerAndConfirm(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DocumentID") docid: String
    ): Response<ResponseBody>


    /**
     * The whole path comes from the caller and is inserted unescaped because encoded = true, so
     * its slashes stay as given. Without a leading slash it resolves under the base URL's path,
     * and the filter is posted as a prebuilt RequestBody.
     */
    @POST("{path}")
    suspend fun getReportInfo(
        @Header("Cookie") auth: String,
        @Header("DeviceID")
        deviceId: String,
        @Path(value = "path", encoded = true) reportPath: String,
        @Body filter: RequestBody
    ): Response<ReportInfoResponse>

    /**
     * This method is overloaded with the activity variant below, and Kotlin picks between them by
     * the argument list. Origin is required, CancelledEntryId is dropped when null, and the three
     * flags are always sent, defaulting to false.
     */
    @GET("/services/sfa/sync/documents/getPdf")
    suspend fun getGalaxyReport(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("EntryID") entryId: String,
        @Query("Origin") entryType: Int,
        @Query("isDraft") preview: Boolean = false,
        @Query("isEmail") isEmail: Boolean = false,
        @Query("CancelledEntryId") docToCancel: String? = null,
        @Query("PrintOffline") printOffline: Boolean = false
    ): Response<ResponseBody>

    // Get activity report
    @GET("/services/sfa/sync/activities/getPdf")
    suspend fun getGalaxyReport(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("ActivityId") activityId: String?
    ): Response<ResponseBody>


    /**
     * companyItemId is sent as the id query parameter, so a call with item 42 requests
     * itembalances?id=42.
     */
    @GET("/services/sfa/sync/itembalances")
    // Get item balances
    suspend fun getItemBalances(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("id") companyItemId: String
    ): Response<List<ItemBalanceEntity>>

    /**
     * This call takes no query, and the whole configuration list comes back in one typed response.
     */
    @GET("/services/sfa/sync/configs")
    suspend fun getConfig(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String
    ): Response<List<GalaxyConfig>>

    // Get payment token
    @POST("/services/sfa/sync/documents/getetoken")
    suspend fun getPOSToken(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String, @Body body: RequestBody
    )
            : Response<POSTokenResult>

    /**
     * This shares its headers, body and OffLine flag with cancelPOSToken and voidPayment; only the
     * action segment of the path differs. OffLine defaults to true and goes out as the string
     * true.
     */
    @POST("/services/sfa/sync/eftTransaction/actions/EftPayment")
    suspend fun requestPayment(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Body body: RequestBody,
        @Query("OffLine") offline: Boolean = true
    ): Response<List<TicketResponse>>

    /**
     * This has the same shape as requestPayment; pass offline = false explicitly to send
     * OffLine=false.
     */
    @POST("/services/sfa/sync/eftTransaction/actions/CancelPayment")
    suspend fun cancelPOSToken(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Body body: RequestBody,
        @Query("OffLine") offline: Boolean = true
    ): Response<List<TicketResponse>>

    /**
     * This has the same shape as the two payment calls above, and the result is parsed as a ticket
     * list.
     */
    @POST("/services/sfa/sync/eftTransaction/actions/Void")
    suspend fun voidPayment(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Body body: RequestBody,
        @Query("OffLine") offline: Boolean = true
    ): Response<List<TicketResponse>>

    /**
     * This hits the same endpoint as computeOrder but fixes offline=true in the path and parses a
     * ticket list. DrugStoreEntry is appended after the fixed query, giving
     * computeentry?offline=true&DrugStoreEntry=false by default.
     */
    @Timeout(read = -1)
    @POST("/services/sfa/sync/documents/actions/computeentry?offline=true")
    suspend fun computeTicket(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DrugStoreEntry") isDrugStoreEntry: Boolean = false,
        @Body body: RequestBody
    ): Response<List<TicketResponse>>

    // Get extra view slices from Insights
    @GET("/services/sfa/insights/{entity}/{entityId}/{type}")
    suspend fun getInsights(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("entity") entity: String,
        @Path("entityId") entityId: String,
        @Path("type") type: String
    ): Response<ResponseBody>

    @GET("/services/sfa/sync/entitydocument/{id}")
    @Streaming
    suspend fun downloadRelatedDocument(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("id") id: String
    ): Response<ResponseBody>


    /**
     * The same document as downloadRelatedDocument, for callers that hold the session as a bearer
     * value in the Authorization header.
     */
    @GET("/services/sfa/sync/entitydocument/{id}")
    @Streaming
    suspend fun fetchRelatedDocumentResponse(
        @Path("id") id: String,
        @Header("Authorization") auth: String,
        @Header("DeviceID") deviceId: String
    ): Response<ResponseBody>

    /**
     * The path placeholder is named entity but is bound to the parameter called id.
     */
    @GET("/services/sfa/sync/entitydocuments/{entity}")
    // Get related documents of an entity
    suspend fun getRelatedDocuments(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path("entity") id: String
    ): Response<List<RelatedDocument>>

    /**
     * customerSiteId is dropped when null, while customerId and FinDocTypeID are always sent.
     */
    @GET("/services/sfa/sync/customers/tradeentryrcnclopen")
    // Get open documents of a customer
    suspend fun getOpenDocuments(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Query("customerId") custid: String,
        @Query("FinDocTypeID") findoctype: String,
        @Query("customerSiteId") listsiteid: String? = null
    ):
            Response<List<OpenDocumentEntity>>

    /**
     * This call sends no Cookie or DeviceID header, and the wildcard response type leaves the body
     * unused by name.
     */
    @GET("/util/newguids/")
    suspend fun pingServer(): Response<*>

    /**
     * This uses the same path as postEntity but without the fixed online=true query, and it sends
     * SkipCP (default true) in place of DoCalc.
     */
    @POST("/services/sfa/sync/{entity}")
    suspend fun sendEntity(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Path("entity") entity: String,
        @Body body: RequestBody,
        @Query("SkipCP") skipCp: Boolean = true,
        @Query("DrugStoreEntry") isDrugStoreEntry: Boolean = false
    ):
            Response<List<TicketResponse>>


    // Device
    // Register device
    @POST("/services/sfa/sync/register")
    suspend fun registerDevice(@Body registrationData: DeviceRegistrationData): Response<PostResponse>

    // Get available device profiles
    @GET("/services/sfa/sync/{DeviceId}/profiles")
    suspend fun getProfiles(@Header("Cookie") auth: String, @Path("DeviceId") deviceId: String):
            Response<List<GalaxyProfile>>

    // Get all galaxy entities
    @GET("/services/sfa/sync/entities")
    suspend fun getEntities(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String
    ): Response<List<GalaxyEntity>>

    // Get Jobs
    @POST("/services/sfa/sync/Customers")
    suspend fun getJobStatus
            (
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Body statusRequest: JobStatusRequest
    ):
            Response<List<JobStatusResult>>

    //----------------------------  Device Configs (Customizations)  -----------------------------------
    @POST("services/sfa/custom/deviceConfigs")
    @Multipart
    suspend fun sendDeviceConfigs(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Part configArchive: MultipartBody.Part
    ):
            Response<Void>

    /**
     * The path has no leading slash, unlike most calls here, so it resolves under the base URL's
     * path. The custom and app downloads below follow the same rule.
     */
    @GET("services/sfa/custom/deviceConfigs")
    suspend fun downloadCustomization(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DeviceConfigsVersion") appVersion: Int,
        @Query("CustomsVersion") currentVersion: Int
    ):
            Response<ResponseBody>

    // ----------------------------  Device Updates & Profiles  -----------------------------------

    @POST("/services/sfa/sync/deviceupdate")
    suspend fun sendFirebaseInstanceId(
        @Header("Cookie") auth: String,
        @Body registrationData: DeviceUpdateFirebaseData
    ):
            Response<PostResponse>

    /**
     * file is sent as the Path query value, so its slashes travel as query text rather than path
     * segments.
     */
    @GET("services/sfa/custom/file")
    suspend fun downloadCustomizationFile(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DeviceConfigsVersion") appVersion: Int,
        @Query("Path") file: String
    ): Response<ResponseBody>

    /**
     * Only the numeric DeviceVersion selects what comes back, and the raw body is left to the
     * caller.
     */
    @GET("services/sfa/sync/app")
    suspend fun downloadVersionFile(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DeviceVersion") appVersion: Int
    ): Response<ResponseBody>

    /**
     * CheckUpdate is sent as true unless the caller passes false, and Response<Any> leaves the
     * body untyped.
     */
    @GET("services/sfa/custom/checkVersion")
    suspend fun checkCustomizations(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DeviceConfigsVersion") appConfigsVersion: Int,
        @Query("CustomsVersion") customConfigsVersion: Int,
        @Query("CheckUpdate") checkUpdate: Boolean = true
    ): Response<Any>

    /**
     * Unlike computeTicket, this sends no offline flag and returns the raw body for the caller to
     * parse.
     */
    @POST("/services/sfa/sync/documents/actions/computeentry")
    @Timeout(read = -1)
    suspend fun computeOrder(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Query("DrugStoreEntry") isDrugStoreEntry: Boolean = false,
        @Body body: RequestBody
    ):
            Response<ResponseBody>

    /**
     * The fixed offline=true in the path is always sent, and the body carries the entry to cancel.
     */
    @POST("/services/sfa/sync/documents/actions/CancelEntry?offline=true")
    suspend fun cancelEntry(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Header("Authorization") device: String,
        @Body body: RequestBody
    ): Response<List<TicketResponse>>

    /**
     * The fixed query in the path is always sent, and no Authorization header is attached, unlike
     * cancelEntry.
     */
    @POST("/services/sfa/sync/documents/actions/TransferReturnFromXVan?offline=true")
    @Timeout(read = -1)
    suspend fun transferReturnFromExVan(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Body body: RequestBody
    ): Response<List<TicketResponse>>

    /**
     * reportPath is inserted unescaped, so a multi-segment path keeps its slashes and /metadata is
     * added after its last segment.
     */
    @GET("{reportPath}/metadata")
    suspend fun getReportSchema(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path(value = "reportPath", encoded = true) reportPath: String
    ): Response<DynamicViewSchema>

    /**
     * This and the three calls below use the same unescaped path. They differ only in the query
     * (none, page or format) and in how the response is typed.
     */
    @GET("{reportPath}")
    suspend fun getReportSource(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path(value = "reportPath", encoded = true) reportPath: String
    ): Response<ResponseBody>
    /**
     * page is required, so each request names one page, for example reportPath?page=2.
     */
    @GET("{reportPath}")
    suspend fun getReportPage(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path(value = "reportPath", encoded = true) reportPath: String,
        @Query("page") page: Int
    ): Response<ReportPageResponse>

    /**
     * format defaults to pdf, so without an argument the request ends with ?format=pdf.
     */
    @GET("{reportPath}")
    suspend fun getReportPDF(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path(value = "reportPath", encoded = true) reportPath: String,
        @Query("format") format: String = "pdf"
    ): Response<ResponseBody>

    /**
     * The report file at reportPath, streamed as it comes; the path is sent as given, like
     * getReportSource.
     */
    @GET("{reportPath}")
    @Streaming
    suspend fun downloadReport(
        @Header("Cookie") auth: String,
        @Header("DeviceID") deviceId: String,
        @Path(value = "reportPath", encoded = true) reportPath: String
    ): Response<ResponseBody>
}
