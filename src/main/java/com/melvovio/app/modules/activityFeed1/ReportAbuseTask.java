/*
 * Works in three steps. The constructor runs on the main thread and takes the selected post and
 * the report URL while the activity is at hand. doInBackground posts the report. onPostExecute
 * closes the dialog and, when an answer came back, refreshes the screen.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app74477447.R;

import java.lang.ref.WeakReference;

import reporting.ReportViewModel;

/**
 * Sends the report of the post or comment selected in the activity's ReportViewModel by the
 * given user. Then it closes the report dialog, if there is one, and reloads the screen, which
 * the server now gives without the reported content.
 */
public class ReportAbuseTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<FragmentActivity> activityRef;
    private final Context context;
    private final String userId;
    private final ReportDialog dialog;
    private final DataRecord post;
    private final String reportUrl;

    public ReportAbuseTask(FragmentActivity activity, String userId, ReportDialog dialog) {
        this.activityRef = new WeakReference<>(activity);
        // The request uses the application context, because the task can outlive the activity,
        // which is held only weakly.
        this.context = activity.getApplicationContext();
        this.userId = userId;
        this.dialog = dialog;
        ReportViewModel viewModel = ViewModelProviders.of(activity).get(ReportViewModel.class);
        this.post = viewModel.getSelectedPost();
        // The dialog's URL wins. The view model's URL is used only when no dialog is given.
        this.reportUrl = dialog == null ? viewModel.getReportUrl() : dialog.reportUrl;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // With no selected post no request is made. The null answer then closes the dialog but
        // skips the reload.
        if (post == null) return null;
        return UrlUtils.request(context, reportUrl, true, "registrant", userId, "postid", post.getString("PostId"));
    }

    @Override
    protected void onPostExecute(String answer) {
        // Dismissing before the checks closes the dialog even when the report failed or the
        // activity is gone.
        if (dialog != null) dialog.dismiss();
        FragmentActivity activity = activityRef.get();
        if (answer == null || activity == null) return;
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // A screen without a view is not refreshed, and neither is one that can't refresh.
        if (screen instanceof SwipeRefreshLayout.OnRefreshListener && screen.getView() != null) {
            ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        }
    }
}
