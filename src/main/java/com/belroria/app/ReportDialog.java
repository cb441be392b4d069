package com.belroria.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks to report wrong speed-limit information at this position. On the phone, confirming writes
 * the report line; the HUD has already written its own.
 */
public class ReportDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Report wrong speed-limit information at this position?")
                .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).OnReportWrongInfo(null);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
