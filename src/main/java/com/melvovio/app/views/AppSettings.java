/*
 * Shows sort options as a tappable dialog list and reports the chosen option to a listener.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.SortOption;

import java.util.List;

public class AppSettings {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index, String name);
    }

    /**
     * Lists the option labels in a dialog; a tap passes that option's id (not its position) and
     * closes the dialog.
     */
    public static void showOptions(Context context, final List<SortOption> options, final OnOptionSelectedListener listener) {
        // Labels keep the list's order, so the dialog's tap position indexes straight back into
        // options.
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).label;
        }
        new AlertDialog.Builder(context)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SortOption option = options.get(which);
                        // With options (7, "Date") and (3, "Name"), tapping the second row gives
                        // which 1 and passes 3 and "Name".
                        listener.onOptionSelected(option.id, option.label);
                    }
                })
                .show();
    }
}
