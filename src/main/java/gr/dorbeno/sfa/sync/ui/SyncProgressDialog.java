/*
 * Modal dialog fragment that lists sync jobs in a RecyclerView and lets the user retry a job or
 * close the dialog. The owner must set a DialogListener before the dialog is created, because
 * onCreateDialog calls onReady once the adapter exists; updateData then supplies the job list.
 * Retry taps reach onRetry with the job's id. On closing, the listener decides whether the dialog
 * dismisses at once or first asks for confirmation with a full or incremental prompt.
 */
package gr.dorbeno.sfa.sync.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.utils.DBUtils;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.UIUtils;

import java.util.List;
import java.util.UUID;

import kotlin.Unit;

public class SyncProgressDialog extends DialogFragment {

    private JobsListAdapter mAdapter;
    private DialogListener mListener;
    /**
     * Set when updateData receives an empty list and never cleared; once set, closing skips any
     * confirmation.
     */
    private boolean mIsFinished;

    public static SyncProgressDialog getInstance() {
        return new SyncProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        RecyclerView v = (RecyclerView) layoutInflater.inflate(R.layout.dialog_sync_progress, null);
        builder.setView(v);

        // Back presses and outside taps cannot close it, so every exit goes through the Close
        // button and finishDialog.
        setCancelable(false);
        // The adapter's callback returns Unit.INSTANCE because it is a Kotlin function type.
        mAdapter = new JobsListAdapter(id -> {
            if (mListener != null) {
                mListener.onRetry(id);
            }
            return Unit.INSTANCE;
        });

        v.setAdapter(mAdapter);

        // Called after the adapter is attached, so an updateData call made from onReady reaches
        // the list.
        if (mListener != null) {
            mListener.onReady();
        }
        // The listener is left null here and the real click handler is set in onResume, so the
        // builder's automatic dismiss on click does not apply.
        builder.setPositiveButton(Localization.INSTANCE.translate("Κλείσιμο"), null);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button exists only once the dialog is shown, which is why it is wired here; routing
        // the click to finishDialog lets the listener keep the dialog open.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> finishDialog());
        }
    }

    /**
     * Before onCreateDialog the adapter is null, so the list is dropped and only the finished flag
     * is recorded.
     */
    public void updateData(List<SyncJob> data) {
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
        if (data.size() == 0) {
            mIsFinished = true;
        }
    }

    /**
     * The dialog dismisses at once when there is no listener, no confirmation is wanted, or the
     * job list has already come back empty; otherwise the listener picks the prompt.
     */
    private void finishDialog() {
        if (mListener != null) {
            boolean askConfirmation = mListener.shouldAskConfirmationOnClose();
            if (askConfirmation && !mIsFinished) {
                boolean isIncremental = mListener.isIncremental();
                if (isIncremental) {
                    askStopIncremental();
                } else {
                    askStopFull();
                }
            } else {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    /**
     * Yes only calls onFinished. No stops the work, deletes the temporary databases and dismisses.
     * Cancel leaves everything as it is.
     */
    private void askStopFull() {
        UIUtils.askConfirmation_YesNoCancel(getContext(), Localization.INSTANCE.translate("Η λήψη δεν έχει ολοκληρωθεί. Θέλετε να κρατήσετε τη νέα βάση δεδομένων;"),
                new UIUtils.OnYesNoListener() {

                    @Override
                    public void onConfirm() {
                        if (mListener != null) {
                            mListener.onFinished();
                        }
                    }

                    @Override
                    public void onDecline() {
                        if (mListener != null) {
                            mListener.onStop();
                        }
                        DBUtils.deleteTempDBs();
                        dismiss();
                    }
                });
    }

    /**
     * Confirming stops the work and dismisses; cancelling keeps the dialog open.
     */
    private void askStopIncremental() {
        UIUtils.askConfirmation_YesCancel(getContext(), Localization.INSTANCE.translate("Η λήψη δεν έχει ολοκληρωθεί. Θέλετε να σταματήσει η διαδικασία;"),
                new UIUtils.OnConfirmationListener() {
                    @Override
                    public void onConfirm() {
                        if (mListener != null) {
                            mListener.onStop();
                        }
                        dismiss();
                    }
                });
    }

    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    public interface DialogListener {
        void onReady();

        void onStop();

        boolean isIncremental();

        void onFinished();

        boolean shouldAskConfirmationOnClose();

        void onRetry(UUID id);
    }
}
