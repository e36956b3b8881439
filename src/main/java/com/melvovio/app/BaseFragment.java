package com.melvovio.app;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import localization.Strings;

import com.melvovio.app.modules.activityFeed1.ReportDialog;

/**
 * The base of every screen that TCActivity hosts. Its arguments are the extras of the intent
 * that opened the screen.
 */
public class BaseFragment extends Fragment {

    /**
     * The report dialog in use, if any; the report task closes it when the report is sent.
     */
    protected ReportDialog reportDialog;

    /**
     * The theme of the report dialog; 0 takes the activity's theme.
     */
    protected int reportDialogTheme;

    public String getTitle() {
        return getArguments() == null ? "" : getArguments().getString(TCActivity.EXTRA_TITLE, "");
    }

    /**
     * @return true when the screen has handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Stand-in for the sign-in, which belongs to the rest of the app: tells a guest to log in.
     */
    public void requestLogin() {
        Toast.makeText(getContext(), Strings.getString("general_alert_message_login_required"), Toast.LENGTH_LONG).show();
    }
}
