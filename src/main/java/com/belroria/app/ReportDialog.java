package com.belroria.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks to report wrong speed-limit information at this position; confirming on the phone writes
 * the report line. The HUD has already written its own line, so there it only confirms.
 */
public class ReportDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!(getActivity() instanceof MainActivity))
            return builder.setMessage("Wrong speed-limit information at this position reported.")
                    .setPositiveButton("OK", null).create();
        return builder.setMessage("Report wrong speed-limit information at this position?")
                .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).OnReportWrongInfo(null);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
