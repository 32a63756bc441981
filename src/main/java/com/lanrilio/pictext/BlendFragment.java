/*
 * Bottom-anchored dialog with one slider that sets the opacity of the clip view's active item.
 * setClipView must be called before the dialog is shown, because it captures the item whose alpha
 * the slider edits. Each slider change writes that item's alpha and redraws the clip view, and
 * cancelling turns the clip view's edit mode off.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

public class BlendFragment extends DialogFragment {
    private ClipView clipView;
    private PicTextItem clipItem;

    /**
     * Captures the item that is active at call time, so a later change of active item does not
     * reach this dialog. A null active item makes onCreateDialog dismiss at once.
     */
    public void setClipView(ClipView view) {
        clipView = view;
        clipItem = clipView.getActiveClipItem();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        clipView.setInEditMode(false);
        super.onCancel(dialog);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no item: the canvas it edited is gone.
        if (clipItem == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        Window window;
        WindowManager.LayoutParams layoutParams;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_blend, null);

        final SeekBar opacityBar;
        opacityBar = (SeekBar)dialogView.findViewById(R.id.opacity);
        // The range 0 to 0xff is the span of an 8-bit alpha channel, and progress is copied into
        // alpha without scaling; a bar at its midpoint gives alpha 127 or 128.
        opacityBar.setMax(0xff);
        // This is set before the listener is attached, so showing the item's current alpha does
        // not write it back or trigger a redraw.
        opacityBar.setProgress(clipItem.alpha);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including programmatic ones, writes alpha and asks the clip view
                // to redraw with it.
                clipItem.alpha = opacityBar.getProgress();
                clipView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        window = dialog.getWindow();
        layoutParams = window.getAttributes();
        // Pins the window to the bottom edge at full width, with its height following the inflated
        // layout.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        return dialog;
    }
}
