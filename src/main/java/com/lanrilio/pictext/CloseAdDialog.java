package com.lanrilio.pictext;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * One-button dialog that hides the ad container. mainFragment is assigned before the dialog is
 * shown; a dialog recreated by the system finds the main screen again.
 */
public class CloseAdDialog extends DialogFragment {
    public MainFragment mainFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mainFragment == null) {
            mainFragment = (MainFragment) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
        }
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.close_ad_dialog, null);
        Button closeAd = (Button) v.findViewById(R.id.close_ad);
        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.hideAdContainer();
                dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v);

        return builder.create();
    }
}
