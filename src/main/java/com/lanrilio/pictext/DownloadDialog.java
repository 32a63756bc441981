/*
 * Dialog that downloads one file on a worker thread and shows its progress. setDownloadParams must
 * supply the url, save path and file name before the download button is pressed. The worker builds
 * a FileDownloader, sets the bar's maximum to its length and forwards each size it reports as a
 * message to a handler. The handler adds each size to the bar, updates the counter label and, at
 * the completion threshold, notifies the listener and dismisses. Back presses and outside touches
 * are disabled, so the dialog closes through its cancel button or on completion.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilio.pictext.widget.download.FileDownloader;

public class DownloadDialog extends DialogFragment {
    private Button downloadButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private DownloadListener listener;
    private String url;
    private String savePath;
    private String fileName;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setDownloadParams(String url, String savePath, String fileName) {
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.download_dialog, null);
        downloadButton = (Button) v.findViewById(R.id.download_button);
        cancelButton = (Button) v.findViewById(R.id.cancel);
        progressBar = (ProgressBar) v.findViewById(R.id.download_progress);
        progressLabel = (TextView) v.findViewById(R.id.progress_label);
        // The handler is created on the thread running onCreateDialog, the main thread, so
        // handleMessage can update the views. msg.arg1 carries the size reported by the
        // downloader.
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // After cancel the download goes on, but it no longer reaches the dialog or the
                // listener.
                if (!isAdded())
                    return;
                // Progress is a running sum. With a maximum of 1000 and reported sizes of 400 then
                // 600, the label reads 400/1000 and then 1000/1000.
                int progress = progressBar.getProgress() + msg.arg1;
                progressBar.setProgress(progress);
                progressLabel.setText(Integer.toString(progress) + "/" + Integer.toString(progressBar.getMax()));
                // Completion needs progress to reach getMax() + FileDownloader.DONE, not just
                // getMax(). Only then is the listener notified and the dialog dismissed.
                if (progress >= progressBar.getMax() + FileDownloader.DONE) {
                    if (listener != null) {
                        listener.onDownloadFinished();
                    }
                    dismiss();
                }
            }
        };

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Disabling the button stops a second tap from starting another download thread.
                downloadButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileDownloader loader = new FileDownloader(url);
                        // The maximum is taken from the downloader's length on the worker thread,
                        // before download begins.
                        progressBar.setMax(loader.getLength());
                        loader.download(savePath, fileName, loader.new ProgressListener() {
                            @Override
                            public void setSize(int size) {
                                // obtainMessage targets progressHandler, so sendToTarget queues
                                // the size for handleMessage on the main thread in the order
                                // reported.
                                Message message = progressHandler.obtainMessage();
                                message.arg1 = size;
                                message.sendToTarget();
                            }
                        });
                    }
                }).start();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back presses and outside touches are turned off below, so this button is the
                // user's way to close the dialog before completion.
                dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Called on the main thread once the download reaches the completion threshold, just before
     * the dialog dismisses itself.
     */
    public interface DownloadListener {
        void onDownloadFinished();
    }
}
