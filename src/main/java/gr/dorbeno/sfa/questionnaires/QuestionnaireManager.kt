package gr.dorbeno.sfa.questionnaires

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.questionnaires.fragments.QuestionsFragment
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionType
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionnaireSnapshot
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.appcommands.QuestionnaireCommand
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.db.SqlCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus

import gr.dorbeno.sfa.documents.DocumentChecker
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.base.BaseFragment
import gr.dorbeno.sfa.screens.base.BaseFragment.OnFragmentReadyCallback
import gr.dorbeno.sfa.screens.details.DetailsViewFragment
import gr.dorbeno.sfa.screens.details.DetailsViewFragment.InitialValueChangedListener
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.DetailsView
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.isNullOrBlank
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.query.EntityQueryParam
import org.apache.commons.lang3.BooleanUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID

class QuestionnaireManager(private val questionnaireCommand: QuestionnaireCommand) : InitialValueChangedListener {

    private val translator: Translator by lazy {
        Localization
    }

    private lateinit var mQuestionsFragment: QuestionsFragment
    private lateinit var mDetailsFragment: DetailsViewFragment
    private lateinit var mDetailsView: DetailsView
    private lateinit var mContextRow: CursorRow
    private lateinit var mPassedParams: ArrayList<PassedParamForCommand>
    private var mQuestionnaireID: String? = null
    val detailsFragment: DetailsViewFragment
        get() = mDetailsFragment
    val questionsFragment: QuestionsFragment
        get() = mQuestionsFragment
    val questionnaireID: String?
        get() = mQuestionnaireID
    var isSaved: Boolean = false
    var changed: Boolean = false
    private val checker: DocumentChecker by lazy { DocumentChecker() }
    var shouldCompleteAfterSave = false

    init {
        SFAApplication.getLocation { _, _ -> }
    }

    fun isFullyNew(): Boolean {
        for (command in mPassedParams) {
            if (command.name.equals("edit", ignoreCase = true)) {
                return !BooleanUtils.toBoolean(command.value)
            }
        }
        return true
    }

    private val mQuestionsReadyCallback: OnFragmentReadyCallback = object : OnFragmentReadyCallback {
        override fun onFragmentReady(fragment: BaseFragment?) {
            onQuestionsFragmentReady()
        }
    }
    private val mDetailsReadyCallback: OnFragmentReadyCallback = object : OnFragmentReadyCallback {
        override fun onFragmentReady(fragment: BaseFragment) {
            onDetailsFragmentReady()
        }
    }

    fun setContextRow(contextRow: CursorRow) {
        mContextRow = contextRow
    }

    fun mergeContextRow(contextRow: CursorRow) {
        mContextRow = mContextRow.mergeWith(contextRow)
    }

    fun setCommandParams(params: ArrayList<PassedParamForCommand>) {
        mPassedParams = params
        mQuestionnaireID = params.firstOrNull { it.name == "questID" }?.value ?: ""
    }

    fun setTabTitles(tabLayout: TabLayout) {
        tabLayout.getTabAt(0)?.text = translator.translate("Γενικά")
        tabLayout.getTabAt(1)?.text = translator.translate("Ερωτήσεις")
    }

    fun setupDetails() {
        val detailsCommandPath = questionnaireCommand.detailsCommandPath
        mDetailsFragment = DetailsViewFragment.newInstance(detailsCommandPath, mContextRow, mPassedParams, true)
        mDetailsFragment.setValueChangedListener(this)
        mDetailsFragment.addOnFragmentReadyCallback(mDetailsReadyCallback)
    }

    fun setupQuestions() {
        val params = arrayListOf(PassedParamForCommand("QuestionnaireId", mQuestionnaireID))
        mQuestionsFragment =
            QuestionsFragment.newInstance(
                questionnaireCommand.questionsCommandPath,
                params,
                !canEdit()
            )
        mQuestionsFragment.addOnFragmentReadyCallback(mQuestionsReadyCallback)
    }

    private fun isSubmitted(headerData: CursorRow): Boolean {
        return when (headerData.getString("RecordStatus")?.toInt()) {
            RecordStatus.SUBMITTED.value, RecordStatus.FINAL.value -> true
            else -> false
        }
    }

    fun isNew(headerData: CursorRow): Boolean {
        return !isSubmitted(headerData)
    }

    /**
     * Main save method to store the current state of the questionnaire question answers
     */
    fun save(): Int {
        val commands = ArrayList<SqlCommand>()
        var success = 0
        try {
            val headerData = DocumentManager.gatherDocumentHeaderData(
                mContextRow,
                detailsFragment,
                true
            )
            changeColumnsBeforeSave(headerData)                // Kanw mia allagh sto statusClassId
            val answerId = activityContactID
            val resultId = activityResultID
            val activityCommand = createHeaderSqlCommand(headerData)
            val contactCommand = createActivityContactSqlCommand(headerData, answerId)
            val resultsCommand = createActivityResultsSqlCommand(headerData, answerId, resultId)
            val deleteAnswersCommand = SqlCommand()
            deleteAnswersCommand.query = "DELETE FROM ContactAnswers WHERE ResultId=@ResultId"
            deleteAnswersCommand["ResultId"] = resultId
            commands.add(deleteAnswersCommand)
            commands.add(activityCommand)
            commands.add(contactCommand)
            commands.add(resultsCommand)

            // Save Activity History
            val lastStatus = getLastValueFromActivityHistoryTable("ToStatusId")
            val lastOwnerId = getLastValueFromActivityHistoryTable("ToOwnerId")

            // Elegxoyme gia thn allagh katastashs kai delegate
            val currentStatus = headerData.getString("StatusId")
            val currentOwnerId = headerData.getString("OwnerId")
            val hasStatusChangedOrDelegated = !(lastStatus == currentStatus && lastOwnerId == currentOwnerId)
            if (hasStatusChangedOrDelegated) {
                val historyCommand = createHistorySqlCommand(headerData, lastStatus, lastOwnerId)
                commands.add(historyCommand)
            }

            // Beginning sequential cleaning and addition of answers
            val questions = mQuestionsFragment.getQuestions()
            for (question in questions) {
                var value: Any? = mQuestionsFragment.getAnswer(question.id)

                // Chceking to find null answers when they are mandatory
                if (question.isRequired && value?.toString().isNullOrBlank()) {
                    Toast.makeText(
                        SFA.context,
                        translator.translate("Παρακαλώ συμπληρώστε όλα τα υποχρεωτικά πεδία"),
                        Toast.LENGTH_SHORT
                    ).show()
                    return -1
                }

                //beginning database actions
                val resultCommand = SqlCommand()
                resultCommand.query =
                    ("insert or replace into ContactAnswers (ContactAnswerId,CampaignId,ResultId,ContactId,QuestId,QuestionId,AnswerValue,AnswerBoolValue,AnswerNumValue,AnserDateValue,AnswerInfo,Points,AnswerListId,ShowNextAnswer,RecordStatus) "
                            + "VALUES (@ContactAnswerId,@CampaignId,@ResultId,@ContactId,@QuestId,@QuestionId,@AnswerValue,@AnswerBoolValue,@AnswerNumValue,@AnserDateValue,@AnswerInfo,@Points,@AnswerListId,@ShowNextAnswer,@RecordStatus)")
                resultCommand["ContactAnswerId"] = getContactAnswerID(question.id, resultId)
                resultCommand["RecordStatus"] = getContactAnswerStatus(question.id, resultId)
                resultCommand["ResultId"] = resultId
                resultCommand["ContactId"] = headerData.getString("AccountId")
                resultCommand["QuestId"] =
                    headerData.getString("q.QuestionnaireId")
                resultCommand["QuestionId"] = question.id
                resultCommand["AnswerValue"] = value
                resultCommand["AnswerBoolValue"] =
                    if (question.type == QuestionType.BOOLEAN) value else null
                resultCommand["AnswerNumValue"] = if (question.type == QuestionType.NUMERIC) value else 0
                resultCommand["AnserDateValue"] = if (question.type == QuestionType.DATETIME) value else null
                resultCommand["AnswerInfo"] = null
                resultCommand["Points"] = null
                resultCommand["AnswerListId"] = null
                resultCommand["ShowNextAnswer"] = 1
                commands.add(resultCommand)
            }
            val dbHelper = SFA.getDBHelper()
            val db = dbHelper.readableDatabase
            try {
                db.beginTransaction()
                for (command in commands) {
                    if (command.query.startsWith("select")) {
                        val cur = db.rawQuery(command.query, command.paramsStringArray)
                        cur.count
                        cur.close()
                    } else {
                        db.execSQL(command.query, command.paramsArray)
                    }
                }

                // If everything is ok commit to db and notify for success
                db.setTransactionSuccessful()
                success = 1
                try {
                    changed = false
                    isSaved = true
                    Toast.makeText(
                        SFA.context,
                        translator.translate("Το ερωτηματολόγιο αποθηκεύτηκε"),
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    ErrorReporter.reportError(e)
                }
            } catch (e: Exception) {
                ErrorReporter.reportError(e)
            } finally {
                db.endTransaction()
                db.close()
                dbHelper.close()
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e, true)
        }
        return success
    }

    private fun getLastValueFromActivityHistoryTable(column: String): String? {
        var lastValue: String? = null
        try {
            SFA.getDBHelper().use { sfaDatabaseHelper ->
                sfaDatabaseHelper.readableDatabase.use { sqLiteDatabase ->
                    val query =
                        ("SELECT " + column + " \n FROM ActivityHistory \n WHERE ActivityId = ?" +
                                " \n ORDER BY ChangedDate DESC \n LIMIT 1")
                    val cur = sqLiteDatabase.rawQuery(
                        query,
                        arrayOf(questionnaireCommand.questionnaireActivityId.toString())
                    )
                    if ((cur != null) && (cur.count == 1)) {
                        cur.moveToFirst()
                        lastValue = cur.getString(0)
                        cur.close()
                    }
                }
            }
        } catch (e: Throwable) {
            LogCat.log { e.toString() }
        }
        return lastValue
    }

    private fun queryFirstRow(query: String, vararg args: Any?): Array<String?>? {
        try {
            SFA.getDBHelper().use { dbHelper ->
                dbHelper.readableDatabase.use { db ->
                    db.rawQuery(query, args.map { it.toString() }.toTypedArray()).use { cur ->
                        if (cur.moveToFirst()) {
                            return Array<String?>(cur.columnCount) { cur.getString(it) }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            LogCat.log { e.toString() }
        }
        return null
    }

    fun changeColumnsBeforeSave(headerData: CursorRow) {
        if (shouldCompleteAfterSave) {
            shouldCompleteAfterSave = false
        } else return

        val statusIfClass3Query =
            ("SELECT cs.StatusId, cs.StatusClassId" +
                    "\nFROM CrmActivityStatuses cas" +
                    "\nINNER JOIN ActivityTypes at ON at.ActivityTypeId=cas.AcTyID AND at.ActivityTypeId=?" +
                    "\nINNER JOIN CrmStatuses cs ON cs.StatusId=cas.StatusId and cs.StatusClassId='3'")

        val columnsResult = queryFirstRow(statusIfClass3Query, headerData.getString("ActivityTypeId")) ?: return
        headerData.put("StatusClassId", columnsResult[1])
        headerData.put("StatusId", columnsResult[0])
    }

    fun getRecentlyAnswers(entity: ViewEntity, row: CursorRow) {
        try {
            entity.queryParams.clear()
            entity.addQueryParam(EntityQueryParam("ContactId", row.getString("AccountId")))
            entity.addQueryParam(EntityQueryParam("ContactAddressId", row.getString("AccountAddressId")))
            entity.addQueryParam(
                EntityQueryParam(
                    "QuestionnaireId",
                    row.getString("q.QuestionnaireId")
                )
            )

            val result = entity.load(SFA.context, row)!!
            val activityId = result.getString("ActivityId")

            if (result.getString("ActivityId") != null) {
                loadAnswers(activityId)
            } else {
                SFA.showToast(
                    translator.translate("Δεν βρέθηκε προηγούμενη καταχώρηση για την διεύθυνση του πελάτη"),
                    Toast.LENGTH_SHORT
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            SFA.showToast(
                translator.translate("Δεν βρέθηκε προηγούμενη καταχώρηση για την διεύθυνση του πελάτη"),
                Toast.LENGTH_SHORT
            )
        }
    }

    /************************* Database Commands   */

    private fun createHeaderSqlCommand(headerData: CursorRow): SqlCommand {
        val command = SqlCommand()
        command.query =
            ("insert or replace into Activities (ActivityId,ActivityTypeId,CreatorId,OwnerId,AccountId,AccountAddressId,ContactPersonId,CreatedDate,Subject,Description,StatusId,StatusClassId,Latitude,Longitude,Priority,CompanyId,CompanySiteId,WarehouseId,WorkShiftId,StartDate,FinishDate,MerchPlanId,QuestionaireID,CancelReasonId,CancelOtherInfo,OriginActivityId,Notes,RecordStatus,ConstRoutePlanId,ActualStart,ActualFinish,StringField1,StringField2,StringField3,StringField4,StringField5,StringField6,StringField7,FloatField1,FloatField2,FloatField3,FloatField4,FloatField5,FloatField6,FloatField7,LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7,DateField1,DateField2,DateField3,DateField4,BooleanField1,BooleanField2,BooleanField3,BooleanField4) " +
                    "VALUES (@ActivityId,@ActivityTypeId,@CreatorId,@OwnerId,@AccountId,@AccountAddressId,@ContactPersonId,@CreatedDate,@Subject,@Description,@StatusId,@StatusClassId,@Latitude,@Longitude,@Priority,@CompanyId,@CompanySiteId,@WarehouseId,@WorkShiftId,@StartDate,@FinishDate,@MerchPlanId,@QuestionaireID,@CancelReasonId,@CancelOtherInfo,@OriginActivityId,@Notes,@RecordStatus,@ConstRoutePlanId,@ActualStart,@ActualFinish,@StringField1,@StringField2,@StringField3,@StringField4,@StringField5,@StringField6,@StringField7,@FloatField1,@FloatField2,@FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7,@LookupField1,@LookupField2,@LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7,@DateField1,@DateField2,@DateField3,@DateField4,@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4)")
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        val date = DateTimeUtils.formatDate(c, "yyyy-MM-dd'T'HH:mm:ss")

        command["ActivityId"] = questionnaireCommand.questionnaireActivityId
        command["ActivityTypeId"] = headerData["ActivityTypeId"]
        command["CreatorId"] = headerData["CreatorId"]
        command["OwnerId"] = headerData["OwnerId"]
        command["AccountId"] = headerData["AccountId"]
        command["AccountAddressId"] = headerData["AccountAddressId"]
        command["ContactPersonId"] = headerData["ContactPersonId"]
        command["CreatedDate"] = date
        command["StartDate"] = headerData["StartDate"]
        command["FinishDate"] = headerData["FinishDate"]
        command["Subject"] = headerData["Subject"]
        command["Description"] = headerData["Description"]
        command["StatusClassId"] = headerData["StatusClassId"]
        command["Latitude"] = DataBindingResolver.getLastLatitude()
        command["Longitude"] = DataBindingResolver.getLastLongitude()
        command["StatusId"] = headerData["StatusId"]
        command["Priority"] = headerData["Priority"]
        command["CompanyId"] = headerData["CompanyId"]
        command["CompanySiteId"] = headerData["CompanySiteId"]
        command["WarehouseId"] = headerData["WarehouseId"]
        command["WorkShiftId"] = headerData["WorkShiftId"]
        command["OriginActivityId"] = headerData.getString("OriginActivityId").let {
            if (TextUtils.isEmpty(it)) null else it
        }

        command["Notes"] = headerData["Notes"]

        if (isNew(headerData)) {
            command["RecordStatus"] = RecordStatus.NEW.value
        } else {
            command["RecordStatus"] = RecordStatus.MODIFIED.value
        }

        command["MerchPlanId"] = headerData.getString("MerchPlanId")
        command["QuestionaireID"] =
            headerData.getString("q.QuestionnaireId")
        command["CancelReasonId"] = headerData.getString("CancelReasonId")
        command["CancelOtherInfo"] = headerData.getString("CancelOtherInfo")
        val constRoutePlanId = headerData.getString("ConstRoutePlanID")
        command["ConstRoutePlanId"] = if (TextUtils.isEmpty(constRoutePlanId)) null else constRoutePlanId
        command["ActualStart"] = headerData.getString("ActualStart")
        if (headerData.getInt("StatusClassId") == 3) {
            command["ActualFinish"] =
                headerData.getString("ActualFinish").takeUnless { it.isNullOrEmpty() } ?: date
        }
        command["StringField1"] = headerData["StringField1"]
        command["StringField2"] = headerData["StringField2"]
        command["StringField3"] = headerData["StringField3"]
        command["StringField4"] = headerData["StringField4"]
        command["StringField5"] = headerData["StringField5"]
        command["StringField6"] = headerData["StringField6"]
        command["StringField7"] = headerData["StringField7"]
        command["FloatField1"] = headerData["FloatField1"]
        command["FloatField2"] = headerData["FloatField2"]
        command["FloatField3"] = headerData["FloatField3"]
        command["FloatField4"] = headerData["FloatField4"]
        command["FloatField5"] = headerData["FloatField5"]
        command["FloatField6"] = headerData["FloatField6"]
        command["FloatField7"] = headerData["FloatField7"]
        command["LookupField1"] = headerData["LookupField1"]
        command["LookupField2"] = headerData["LookupField2"]
        command["LookupField3"] = headerData["LookupField3"]
        command["LookupField4"] = headerData["LookupField4"]
        command["LookupField5"] = headerData["LookupField5"]
        command["LookupField6"] = headerData["LookupField6"]
        command["LookupField7"] = headerData["LookupField7"]
        command["DateField1"] = headerData["DateField1"]
        command["DateField2"] = headerData["DateField2"]
        command["DateField3"] = headerData["DateField3"]
        command["DateField4"] = headerData["DateField4"]
        command["BooleanField1"] = headerData["BooleanField1"]
        command["BooleanField2"] = headerData["BooleanField2"]
        command["BooleanField3"] = headerData["BooleanField3"]
        command["BooleanField4"] = headerData["BooleanField4"]
        return command
    }

    private fun createHistorySqlCommand(headerData: CursorRow, lastStatusId: String?, lastOwnerId: String?): SqlCommand {
        val historyCommand = SqlCommand()
        historyCommand.query =
            ("insert or replace into ActivityHistory (ActivityHistoryId,ActivityId,FromStatusId,ToStatusId,FromOwnerId,ToOwnerId,ChangedDate,ResourceId,CompanyId,SiteId,AccountId,GPSCoordination) VALUES (@ActivityHistoryId,@ActivityId,@FromStatusId,@ToStatusId,@FromOwnerId,@ToOwnerId,@ChangedDate,@ResourceId,@CompanyId,@SiteId,@AccountId,@GPSCoordination)")
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        val date = DateTimeUtils.formatDate(c, "yyyy-MM-dd'T'HH:mm:ss")
        val latitude = DataBindingResolver.resolve("@latitude")
        val longitude = DataBindingResolver.resolve("@longitude")
        var gpsCoordination: String? = null
        if (("null" != latitude) && ("null" != longitude)) {
            gpsCoordination = "$latitude, $longitude"
        }

        historyCommand["ActivityHistoryId"] = UUID.randomUUID().toString()
        historyCommand["ActivityId"] = questionnaireCommand.questionnaireActivityId
        historyCommand["FromStatusId"] = lastStatusId
        historyCommand["ToStatusId"] = headerData.getString("StatusId")
        historyCommand["FromOwnerId"] = lastOwnerId
        historyCommand["ToOwnerId"] = headerData.getString("OwnerId")
        historyCommand["ChangedDate"] = date
        historyCommand["ResourceId"] = headerData.getString("OwnerId")
        historyCommand["CompanyId"] = headerData.getString("CompanyId")
        historyCommand["SiteId"] = headerData.getString("AccountAddressId")
        historyCommand["AccountId"] = headerData.getString("AccountId")
        historyCommand["GPSCoordination"] = gpsCoordination
        return historyCommand
    }

    private fun createActivityContactSqlCommand(headerData: CursorRow, activityContactID: String): SqlCommand {
        val contactCommand = SqlCommand()
        contactCommand.query =
            ("insert or replace into ActivityContacts (ActivityContactId,ActivityId,AccountId,ContactId,Start,Finish,Notes,Responce,Generated) VALUES (@ActivityContactId,@ActivityId,@AccountId,@ContactId,@Start,@Finish,@Notes,@Responce,@Generated)")
        contactCommand["ActivityContactId"] = activityContactID
        contactCommand["ActivityId"] = questionnaireCommand.questionnaireActivityId
        contactCommand["AccountId"] = headerData["AccountId"]
        contactCommand["ContactId"] = headerData["ContactPersonId"]
        contactCommand["Start"] = headerData["StartDate"]
        contactCommand["Finish"] = headerData["FinishDate"]
        contactCommand["Responce"] = 1
        contactCommand["Generated"] = 1
        return contactCommand
    }

    private fun createActivityResultsSqlCommand(
        headerData: CursorRow,
        activityContactID: String,
        activityResultID: String
    ): SqlCommand {
        val resultsCommand = SqlCommand()
        resultsCommand.query =
            ("insert or replace into ActivityResults (ActivityResultId,ActivityId,ResourceID,AccountId,ContactPersonId,ActivityContactId,Description,Start,Finish,IsGenerated,UsedInQuestionnaire, RecordStatus) VALUES (@ActivityResultId,@ActivityId,@ResourceID,@AccountId,@ContactPersonId,@ActivityContactId,@Description,@Start,@Finish,@IsGenerated,@UsedInQuestionnaire,@RecordStatus)")
        resultsCommand["ActivityResultId"] = activityResultID
        resultsCommand["ActivityId"] = questionnaireCommand.questionnaireActivityId
        resultsCommand["ResourceID"] = headerData["CreatorId"]
        resultsCommand["AccountId"] = null
        resultsCommand["ContactPersonId"] = null
        resultsCommand["ActivityContactId"] = activityContactID
        resultsCommand["Description"] = headerData["Description"]
        resultsCommand["Start"] = headerData["StartDate"]
        resultsCommand["Finish"] = headerData["FinishDate"]
        resultsCommand["IsGenerated"] = 1
        resultsCommand["UsedInQuestionnaire"] = 1
        resultsCommand["RecordStatus"] = getActivityResultStatus(activityResultID)
        return resultsCommand
    }

    /************************ Callbacks  */
    private fun onQuestionsFragmentReady() {
        if (!mQuestionnaireID.isNullOrBlank()) {
            loadAnswers(null)
        }
    }

    private fun onDetailsFragmentReady() {
        if (!canEdit()) {
            mDetailsFragment.detailView.setReadOnly(true)
            mQuestionsFragment.setReadOnly(true)
        }
    }

    private fun loadAnswers(activityId: String?) {
        val loadedActivityId = activityId ?: mContextRow.getString("ActivityId")
        if (loadedActivityId != null) {
            mQuestionsFragment.loadAnswers(loadedActivityId) { this.mInitialValuesSnapshot = mQuestionsFragment.getValuesSnapshot() }
        }
    }

    private val activityContactID: String
        get() {
            val query = "SELECT ActivityContactId FROM ActivityContacts WHERE ActivityId=?"
            return queryFirstRow(query, questionnaireCommand.questionnaireActivityId)?.firstOrNull()
                ?: UUID.randomUUID().toString()
        }

    private val activityResultID: String
        get() {
            val query = "SELECT ActivityResultId FROM ActivityResults WHERE ActivityId=?"
            val activityResultId =
                queryFirstRow(query, questionnaireCommand.questionnaireActivityId)?.firstOrNull()
            return activityResultId ?: UUID.randomUUID().toString()
        }

    private fun getActivityResultStatus(activityResultID: String): Int {
        val query = ("SELECT RecordStatus FROM ActivityResults "
                + "WHERE ActivityResultId = ?")
        val recordStatus = queryFirstRow(query, activityResultID)?.firstOrNull()
        return if ((recordStatus == null) || TextUtils.equals(recordStatus, "-1")) {
            RecordStatus.NEW.value
        } else {
            RecordStatus.MODIFIED.value
        }
    }

    private fun getContactAnswerID(questionID: String, activityResultID: String): String {
        val query = "SELECT ContactAnswerId FROM ContactAnswers WHERE QuestionId = ? AND ResultId = ?"
        val existingContactAnswerId = queryFirstRow(query, questionID, activityResultID)?.firstOrNull()
        return existingContactAnswerId ?: UUID.randomUUID().toString()
    }

    private fun getContactAnswerStatus(questionID: String, activityResultID: String): Int {
        val query = "SELECT RecordStatus FROM ContactAnswers WHERE QuestionId = ? AND ResultId = ?"
        val recordStatus = queryFirstRow(query, questionID, activityResultID)?.firstOrNull()
        return if ((recordStatus == null) || TextUtils.equals(recordStatus, "-1")) {
            RecordStatus.NEW.value
        } else {
            RecordStatus.MODIFIED.value
        }
    }

    private var mInitialValuesSnapshot: QuestionnaireSnapshot? = null

    fun canEdit(): Boolean {
        val activityRecordStatus = RecordStatus.fromValue(mContextRow.getInt("RecordStatus"))

        val activityStatusClass = if (mContextRow.contains("StatusClassId")) mContextRow.getInt("StatusClassId") else null

        //					0			if (not different owner)
        //					1 			if (different owner)
        val differentOwner = if (mContextRow.contains("DifferentOwner").not()) {
            false
        } else {
            BooleanUtils.toBoolean(mContextRow.getString("DifferentOwner"))
        }

        if (differentOwner and !isFullyNew()) {
            return false
        }

        if ((activityRecordStatus == RecordStatus.SUBMITTED) or (activityRecordStatus == RecordStatus.FINAL)) {
            return !(activityStatusClass == 3)
        } else
            return true
    }

    /************************ Implementation for InitialValueChangedListener  */
    override fun editInitialDetailData(dataRow: CursorRow) {

    }

    override fun onValueChanged(widget: DetailItemWidget?, name: String?, value: String?) {
        if (widget != null && widget.name == "questGID") {
            mQuestionnaireID = (widget.value ?: "").toString()
            val params = arrayListOf(PassedParamForCommand("QuestionnaireId", mQuestionnaireID))
            mQuestionsFragment.recreate(params)
        }
    }

    /**
     * As we implement InitialValueChanged listener we override onComboContentsChangedBecauseOfBinding method.
     */
    override fun onComboContentsChangedBecauseOfBinding(parentId: String, widget: DetailItemWidget) {

    }

    fun getBundleData(payload: Bundle?): CursorRow {
        val res = CursorRow()
        if (payload == null) return res
        val fieldsList = payload.keySet().filter { it.contains("Field") }

        for (key in fieldsList) {
            res.put(key, payload.get(key))
        }
        res.put("RecordStatus", (if (res.get("RecordStatus") == null) RecordStatus.NEW else RecordStatus.MODIFIED).value)

        return res
    }

    fun isChanged(): Boolean {

        mDetailsView = mDetailsFragment.detailView

        changed = if (!isSaved) {
            mDetailsView.isChanged || answersHaveChanged()
        } else {
            false
        }
        return changed
    }

    private fun answersHaveChanged(): Boolean {
        return mQuestionsFragment.getValuesSnapshot() != mInitialValuesSnapshot
    }

    fun checkRequiredFields(): String? {
        return checker.checkRequiredFields(mDetailsFragment.detailView.widgets)
    }

    fun checkFieldValidations(): String? {
        return checker.validateDetailForm(mDetailsFragment.detailView.widgets)
    }

    /**
     * Extracts the data that shall be stored into DB from the current state of the Activity Document.
     *
     *
     * It is based mostly on widgets of Document's detail view with DataColumn property that
     * represent the documents DB fields.
     *
     *
     * @return CursorRow : the context row merged with the values of the detail view widgets
     */
    fun gatherData(): CursorRow {
        return gatherData(true)
    }

    fun gatherData(keepAlias: Boolean): CursorRow {
        return gatherDocumentHeaderData(mContextRow, detailsFragment, keepAlias)
    }

    /**
     * Συνένωση των Header στοιχείων
     * της ContextRow με τα στοιχεία των widgets
     */
    fun gatherDocumentHeaderData(contextRow: CursorRow?, detailsFragment: DetailsViewFragment?, keepAlias: Boolean): CursorRow {
        val headerData = if (contextRow == null) CursorRow() else contextRow.copy()
        headerData.put("WorkShiftId", DataBindingResolver.resolve("@workShiftId"))
        if ((detailsFragment != null) && (detailsFragment.detailView != null)) {
            val widgets = detailsFragment.detailView.widgets
            for (widget in widgets) {
                val column: String = widget.dataColumn
                if (!column.isNullOrBlank()) {
                    var newColumn = column
                    if (!keepAlias && column.contains(".")) {
                        //                    it may be of form {{questionnaire.QuestionnaireId}}
                        if (column.contains(".")) {
                            if (column.startsWith("{{") && column.endsWith("}}")) {
                                newColumn = column.substring(2, column.length - 2)
                            }
                            newColumn = newColumn.substring(newColumn.lastIndexOf(".") + 1)
                        }
                        headerData.put(newColumn, widget.value)
                    } else {
                        headerData.put(newColumn, widget.value)
                    }
                }
            }
        }
        return headerData
    }


}
