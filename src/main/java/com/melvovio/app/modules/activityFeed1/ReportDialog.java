/*
 * The confirmation dialog is built once in the constructor and opened by show. Its report button
 * starts a ReportAbuseTask with this dialog. The task posts to the URL the dialog holds and then
 * calls dismiss.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import localization.Strings;
import reporting.ReportViewModel;

/**
 * Asks whether to report the post or comment selected in the activity's ReportViewModel, and
 * sends the report to reportUrl when the user agrees.
 */
public class ReportDialog {

    final String reportUrl;
    private final AlertDialog dialog;

    public ReportDialog(final FragmentActivity activity, String reportUrl, int theme) {
        this.reportUrl = reportUrl;
        // The view model is scoped to the activity, so it is the same one the task reads the
        // selected post from.
        final ReportViewModel viewModel = ViewModelProviders.of(activity).get(ReportViewModel.class);
        dialog = new AlertDialog.Builder(activity, theme)
                .setTitle(Strings.getString("activityfeed_title_report"))
                .setMessage(Strings.getString("activityfeed_message_report"))
                .setNegativeButton(Strings.getString("general_action_cancel"), null)
                .setPositiveButton(Strings.getString("activityfeed_action_report"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The user id is read when the button is pressed, not when the dialog is
                        // built.
                        new ReportAbuseTask(activity, viewModel.getCurrentUserId(), ReportDialog.this).execute();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * This is package-private, so code outside this package can't close the dialog. Here only
     * ReportAbuseTask calls it.
     */
    void dismiss() {
        dialog.dismiss();
    }
}
