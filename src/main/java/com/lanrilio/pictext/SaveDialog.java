/*
 * Shows the save dialog for the picture held by a ClipView: the user picks PNG or JPG, then saves
 * the image or saves it and shares it through the system chooser. The clip view must be passed in
 * through setClipView before the dialog is created. A banner ad is loaded into the layout. An
 * interstitial ad is requested at creation and is shown after a save or share, but only if it has
 * finished loading by then.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrilio.pictext.widget.ClipView;

public class SaveDialog extends DialogFragment {
    private ClipView clipView;

    private RadioGroup formatGroup;
    private TextView pathView;

    private Button saveButton;
    private Button shareButton;
    private Button cancelButton;

    private InterstitialAd interstitialAd;

    /**
     * Loads the interstitial; the emulator is registered as a test device so it receives test ads.
     */
    private void requestAd(){
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        interstitialAd.loadAd(adRequest);
    }

    public void setClipView(ClipView clipView) {
        this.clipView = clipView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no clip view: the canvas it saved is gone.
        if (clipView == null) {
            // With showsDialog turned off, the fragment does not try to show the null dialog
            // returned below.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.save_dialog, null);

        formatGroup = (RadioGroup) view.findViewById(R.id.file_format);
        // PNG is preselected; any other checked button saves as JPG.
        formatGroup.check(R.id.file_format_png);

        // This path is only displayed, after a label string; it is not passed to saveImage here.
        String externalPath = Environment.getExternalStorageDirectory().toString() + "/pictext";
        pathView = (TextView) view.findViewById(R.id.file_path);

        String path = getActivity().getResources().getString(R.string.save_path);
        pathView.setText(path + externalPath);

        saveButton = (Button) view.findViewById(R.id.save);
        shareButton = (Button) view.findViewById(R.id.share);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uriString;
                if (formatGroup.getCheckedRadioButtonId() == R.id.file_format_png){
                    // saveImage takes the file extension and returns a string that both buttons
                    // treat as the saved image's URI.
                    uriString = clipView.saveImage(".png");
                } else {
                    uriString = clipView.saveImage(".jpg");
                }

                // The toast appears only for a non-empty URI. The dialog closes either way.
                if (!uriString.equals("")){
                    Toast.makeText(getActivity(), R.string.save_sucessfull, Toast.LENGTH_SHORT).show();
                }
                SaveDialog.this.dismiss();

                // isLoaded stays false while the request made in onCreateDialog is still pending,
                // and then no ad is shown.
                if (interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uriString;
                if (formatGroup.getCheckedRadioButtonId() == R.id.file_format_png){
                    uriString = clipView.saveImage(".png");
                } else {
                    uriString = clipView.saveImage(".jpg");
                }

                if (!uriString.equals("")){
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The returned string is parsed as a URI as it stands. If it is empty,
                    // nothing is shared and the dialog stays open.
                    Uri screenshotUri = Uri.parse(uriString);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    // Lets the app picked in the chooser read the content behind the shared URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share image using"));
                    SaveDialog.this.dismiss();
                    if (interstitialAd.isLoaded()){
                        interstitialAd.show();
                    }
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDialog.this.dismiss();
            }
        });

        // A banner ad inside the dialog layout, requested with the same emulator test-device
        // setting.
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        // Created and loaded when the dialog is built, so it has until a save or share button is
        // pressed to finish loading.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_page_unit_id));
        requestAd();

        // No title or buttons are added: the layout's own save, share and cancel buttons handle
        // every action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);

        return builder.create();
    }
}
