/*
 * Uploads locally changed records to the server, in a version with a summary and progress dialog
 * or in a silent version. uploadChanges pings the server off the UI thread. On the UI thread it
 * then builds a schema tree from the filter, makes jobs for each table, and has every job gather
 * its records. Next it either shows a summary whose Send button opens the progress dialog, or it
 * sends directly. Jobs report back through onStatusChange. In silent mode that method tallies the
 * results for the UploadListener. mJobs is the shared state, so createJobs must run before
 * gatherData, sendData or getJobInfos.
 */
package gr.dorbeno.sfa.sync;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.data.repos.DataRepository;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.sync.datacollector.DataFilter;
import gr.dorbeno.sfa.sync.datacollector.SyncSendDefaultDataFilter;
import gr.dorbeno.sfa.sync.schema.SchemaHandler;
import gr.dorbeno.sfa.sync.schema.SchemaTableNode;
import gr.dorbeno.sfa.sync.schema.SchemaTree;
import gr.dorbeno.sfa.sync.ui.SyncJob;
import gr.dorbeno.sfa.sync.ui.SyncProgressDialog;
import gr.dorbeno.sfa.data.repos.entities.DataEntity;
import gr.dorbeno.sfa.sync.upload.UploadEntityJob;
import gr.dorbeno.sfa.ui.loading.LoadingIndicator;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.appparams.AppSettings;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SyncUploader implements SyncJob.JobProcessListener {

    /**
     * Rebuilt by each createJobs call, with two jobs per table in tree order, NEW before MODIFIED;
     * null on an instance until createJobs has run.
     */
    protected ArrayList<UploadEntityJob> mJobs;
    /**
     * Cleared by showNoUI, which skips the summary and progress dialog and makes onStatusChange
     * report results to the listener.
     */
    private boolean mShowUI = true;
    private SyncProgressDialog mDialog;
    private UploadListener mListener;
    protected final Context mContext;
    private final DataRepository mDm;

    protected SyncUploader(Context context, DataRepository dm) {
        super();
        mDm = dm;
        mContext = context;
        // A host context that implements UploadListener is picked up automatically; a later
        // setUploadListener call replaces it.
        if (mContext instanceof UploadListener) {
            mListener = (UploadListener) mContext;
        }
    }

    public static SyncUploader newInstance(Context context, DataRepository dm) {
        return new SyncUploader(context, dm);
    }

    public void uploadAllChanges() {
        uploadChanges(new SyncSendDefaultDataFilter());
    }

    public void uploadChanges(DataFilter dataFilter) {
        // The indicator is switched off in the finally block once the summary is shown or the send
        // is started, not when the upload ends.
        LoadingIndicator.setLoading("", true);

        AsyncThread.Start(context -> {
            // The ping blocks, so it runs on the worker thread; only its result is passed to the
            // UI thread, where dialogs can be built.
            boolean isOnline = SFAApplication.getDm().pingServerSync();
            context.runOnUi(() -> {
                try {
                    if (isOnline) {
                        // Without a token the app has to start over
                        if (AppSettings.instance().getGalaxyToken() == null) {
                            SFAApplication.restartApp();
                        }
                        //First get a list of tables to upload
                        SchemaTree tree = SchemaHandler.createSchemaTree(dataFilter);
                        //Collect entities and create jobs
                        createJobs(tree);

                        //gather data
                        gatherData(dataFilter);

                        //show summary or send directly
                        if (mShowUI) {
                            showSummary();
                        } else {
                            sendDataWithoutUI();
                        }
                    } else {
                        //server not reachable: show error message and do nothing
                        ErrorReporter.showMessage(Localization.INSTANCE.translate("Αδυναμία σύνδεσης με τον Server"));
                    }
                } catch (Exception e) {
                    ErrorReporter.reportError(e);
                } finally {
                    LoadingIndicator.setLoading("", false);
                }
            });
        });
    }

    /**
     * Example: a tree with tables A and B yields four jobs: A NEW, A MODIFIED, B NEW, B MODIFIED.
     * Each job gets this uploader as its listener, so its status changes come back through
     * onStatusChange.
     */
    private void createJobs(SchemaTree tree) {
        mJobs = new ArrayList<>();
        for (SchemaTableNode node : tree.getEntities()) {
            for (UploadEntityJob.DataSyncMode mode : new UploadEntityJob.DataSyncMode[]{UploadEntityJob.DataSyncMode.NEW, UploadEntityJob.DataSyncMode.MODIFIED}) {
                mJobs.add(new UploadEntityJob(node, mode, mDm, this));
            }
        }
    }

    /**
     * Each job loads its own records with the same filter; jobs that find none report containsData
     * as false later on.
     */
    private void gatherData(DataFilter dataFilter) {
        for (UploadEntityJob job : mJobs) {
            job.gatherData(mContext, dataFilter);
        }
    }

    /**
     * Joins the non-blank job summaries one per line and shows a plain message if there are none.
     * Send refreshes the token off the UI thread and opens the progress dialog only when the
     * refresh returns null; otherwise nothing else happens.
     */
    private void showSummary() {
        StringBuilder sb = new StringBuilder();
        for (UploadEntityJob job : mJobs) {
            String dataSummary = job.getDataSummary();
            if (!StringExtKt.isNullOrBlank(dataSummary)) {
                sb.append(dataSummary).append("\n");
            }
        }

        if (StringExtKt.isNullOrBlank(sb.toString())) {
            new AlertDialog.Builder(mContext)
                    .setMessage("No records to send")
                    .create().show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle("Summary")
                    .setMessage(sb.toString())
                    .setPositiveButton("Send", (dialog, which) -> AsyncThread.Start(context -> {
                        // A null result means the token refresh succeeded
                        if (SFAApplication.getDm().refreshTokenSync(false) == null) {
                            context.runOnUi(this::showProgressDialog);
                        }
                    }))
                    .setNegativeButton("cancel", null).create().show();
        }
    }

    /**
     * Starts every job that holds data. If no job has data, the listener, when there is one, gets
     * an error with a null id list. Called from the dialog's onReady or from sendDataWithoutUI.
     */
    protected void sendData() {
        int entitiesToSend = 0;
        for (UploadEntityJob job : mJobs) {
            if (job.containsData()) {
                job.sendData(mContext);
                entitiesToSend++;
            }
        }
        if (entitiesToSend == 0 && mListener != null) {
            mListener.onUploadError("No data could be retrieved to upload", null);
        }
    }

    /**
     * Sending starts in onReady, which the dialog calls while it builds its view, so the jobs
     * start only after the adapter exists. The dialog is shown only for a FragmentActivity
     * context; with any other context, onReady never fires and nothing is sent.
     */
    private void showProgressDialog() {
        mDialog = SyncProgressDialog.getInstance();
        mDialog.setDialogListener(new SyncProgressDialog.DialogListener() {
            @Override
            public void onReady() {
                mDialog.updateData(getJobInfos());
                sendData();
            }

            @Override
            public void onStop() {
            }

            @Override
            public boolean isIncremental() {
                return false;
            }

            @Override
            public void onFinished() {
            }

            // Together with isIncremental returning false, this makes the Close button dismiss the
            // dialog at once, without a confirmation prompt.
            @Override
            public boolean shouldAskConfirmationOnClose() {
                return false;
            }

            @Override
            public void onRetry(UUID id) {
                // Retry is matched by job id; every job with that id is retried.
                for (UploadEntityJob job : mJobs) {
                    if (job.getId().equals(id)) {
                        job.retry();
                    }
                }
            }
        });

        if (mContext instanceof FragmentActivity) {
            mDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "test");
        }
    }

    /**
     * Lists only the jobs that hold data, which are the same jobs sendData started, so the dialog
     * and the tally below see just those.
     */
    private ArrayList<SyncJob> getJobInfos() {
        ArrayList<SyncJob> infos = new ArrayList<>();
        for (UploadEntityJob job : mJobs) {
            if (job.containsData()) {
                infos.add(job);
            }
        }
        return infos;
    }

    @Override
    public void onStatusChange(SyncJob finishedJob) {
        // The dialog's adapter is UI state, so the refresh is posted through the Activity's UI
        // thread.
        if (mDialog != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(() -> mDialog.updateData(getJobInfos()));
        }
        // Example: with three jobs, one error gives onUploadError with the message of the last
        // failing job in list order. Three jobs at progress 100 with no errors give
        // onUploadSuccess. This runs on every status change, so the listener may be called more
        // than once.
        if (!mShowUI) {
            ArrayList<SyncJob> jobs = getJobInfos();
            int errors = 0, finished = 0;
            String lastErrorMessage = null;
            ArrayList<String> insertedRecordIds = new ArrayList<>();
            ArrayList<String> failedRecordIds = new ArrayList<>();

            for (SyncJob job : jobs) {
                if (job.getHasError()) {
                    errors++;
                    lastErrorMessage = job.getMessage();
                    if (job instanceof UploadEntityJob) {
                        String jobFailedRecordsString = ((UploadEntityJob) job).getJobResult();
                        if (jobFailedRecordsString != null) {
                            failedRecordIds.add(jobFailedRecordsString);
                        }
                    }
                } else if (job.getProgress() == 100) {
                    finished++;
                }
            }
            if (mListener != null) {
                if (errors > 0) {
                    mListener.onUploadError(lastErrorMessage, failedRecordIds);
                } else if (finished == jobs.size()) {
                    mListener.onUploadSuccess(insertedRecordIds);
                }
            }

        }
    }

    public SyncUploader showNoUI() {
        mShowUI = false;
        return this;
    }

    /**
     * Same token step as the Send button, but it calls sendData directly. When the refresh returns
     * non-null, nothing is sent and the listener is not told.
     */
    private void sendDataWithoutUI() {
        AsyncThread.Start(context -> {
            // A null result means the token refresh succeeded
            if (SFAApplication.getDm().refreshTokenSync(false) == null) {
                context.runOnUi(this::sendData);
            }
        });
    }

    public SyncUploader setUploadListener(UploadListener listener) {
        mListener = listener;
        return this;
    }

    public interface UploadListener {
        void onUploadSuccess(List<String> insertedRecordIds);

        void onUploadError(String errorMessage, List<String> failedRecordIds);
    }

    /**
     * Repeats the create and gather steps with the default filter on a throwaway uploader, without
     * a ping or a send. Any exception yields the entities collected so far, possibly none.
     */
    public static ArrayList<DataEntity> getPendingEntities(Context context, DataRepository dm) {
        ArrayList<DataEntity> pending = new ArrayList<>();
        try {
            SyncSendDefaultDataFilter dataFilter = new SyncSendDefaultDataFilter();
            SchemaTree tree = SchemaHandler.createSchemaTree(dataFilter);
            SyncUploader uploader = SyncUploader.newInstance(context, dm);
            uploader.createJobs(tree);
            uploader.gatherData(dataFilter);
            for (UploadEntityJob job : uploader.mJobs) {
                if (job.containsData()) {
                    pending.addAll(job.getDataEntities());
                }
            }
        } catch (Exception e) {
            // Nothing to do here
        }
        return pending;
    }
}
