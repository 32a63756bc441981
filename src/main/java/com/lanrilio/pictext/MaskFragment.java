/*
 * Shows a bottom sheet of ten frame thumbnails plus a "no frame" choice and applies the chosen one
 * to the canvas item that was active when setClipView was called. Opening the dialog copies the
 * item's unmasked picture into sourceBitmap, and every choice is built from that copy, so choosing
 * frames one after another does not stack masks. A frame's blue channel becomes the inverted alpha
 * of the picture, and "no frame" makes every pixel opaque again. After each choice the copy is
 * stored on the item as unmaskedBitmap, so the next opening of the dialog starts from the same
 * picture.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.io.InputStream;

public class MaskFragment extends DialogFragment {

    /**
     * setClipView must be called before the dialog is shown, because onCreateDialog uses the item
     * captured there.
     */
    private ClipView clipView;
    private PicTextItem clipItem;
    /**
     * Set in onCreateDialog before the thumbnails are loaded, since loadFrame reads frames through
     * it.
     */
    private AssetManager assets;

    private ImageView[] frameViews;
    private TextView noFrameView;
    private View.OnClickListener frameClickListener;

    /**
     * Fresh copy of the item's picture before any mask; every frame choice reads only from it.
     */
    private Bitmap sourceBitmap;

    /**
     * Frames are asset files named frame/1.webp to frame/10.webp; any failure to open or decode
     * leaves the result null.
     */
    private Bitmap loadFrame(int index) {
        String filename = "frame/" + index + ".webp";
        Bitmap bitmap = null;
        try
        {
            InputStream ims = assets.open(filename);
            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
        }
        catch(Exception ignored) {
        }

        return bitmap;
    }

    public void setClipView(ClipView clip) {
        clipView = clip;
        // The item is captured now, so a later change of selection on the canvas does not change
        // which item this dialog edits.
        clipItem = clipView.getActiveClipItem();
    }

    @Override
    public void onCancel(DialogInterface d) {
        // Cancelling, by back or an outside touch, switches the canvas out of the edit mode that
        // MainFragment switched on before showing this dialog.
        clipView.setInEditMode(false);
        super.onCancel(d);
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
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_mask, null);

        assets = getActivity().getAssets();

        // Ten thumbnail slots; slot i shows frame file i+1.
        frameViews = new ImageView[10];
        frameViews[0] = (ImageView) view.findViewById(R.id.imageview_1);
        frameViews[1] = (ImageView) view.findViewById(R.id.imageview_2);
        frameViews[2] = (ImageView) view.findViewById(R.id.imageview_3);
        frameViews[3] = (ImageView) view.findViewById(R.id.imageview_4);
        frameViews[4] = (ImageView) view.findViewById(R.id.imageview_5);
        frameViews[5] = (ImageView) view.findViewById(R.id.imageview_6);
        frameViews[6] = (ImageView) view.findViewById(R.id.imageview_7);
        frameViews[7] = (ImageView) view.findViewById(R.id.imageview_8);
        frameViews[8] = (ImageView) view.findViewById(R.id.imageview_9);
        frameViews[9] = (ImageView) view.findViewById(R.id.imageview_10);

        noFrameView = (TextView) view.findViewById(R.id.no_frame);

        // A masked bitmap has lost the colour of its clear pixels, so a frame or no frame starts
        // from the picture kept before the last mask.
        Bitmap bitmap = clipItem.unmaskedBitmap != null ? clipItem.unmaskedBitmap : clipItem.getBitmap();

        // Keep an unmasked copy of the item's bitmap
        int [] bitmapPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copying the pixels into a new bitmap means later edits to the item's own bitmap cannot
        // change this source.
        bitmap.getPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        sourceBitmap = Bitmap.createBitmap(bitmapPixels, 0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);


        frameClickListener  = new FrameClickListener();
        noFrameView.setOnClickListener(frameClickListener);
        for (int i=0; i<10; i++) {
            frameViews[i].setOnClickListener(frameClickListener);
            frameViews[i].setImageBitmap(loadFrame(i+1));
        }

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Shows the sheet at the bottom of the screen at full width, only as tall as its content.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        return dialog;
    }

    class FrameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The no-frame view gives id 0 and thumbnail i gives i+1, the same number loadFrame
            // uses for the file; the loop checks all ten slots.
            int id = 0;
            if (v == noFrameView)
                id = 0;
            else
                for (int i=0; i<10; i++)
                    if (v == frameViews[i])
                        id = i + 1;

            if (clipItem != null) {
                if (id == 0) {
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();
                    int [] pixels = new int[width*height];
                    sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    for (int i=0; i<width*height;i++)
                    {
                        // Forces full opacity but keeps the colour, so 0x00336699 becomes
                        // 0xFF336699.
                        pixels[i] |= 0xFF000000;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

                    clipItem.setBitmap(bitmap);
                    clipView.invalidate();
                }
                else {
                    // Create image mask bitmap
                    Bitmap maskBitmap = loadFrame(id);
                    // The frame is stretched onto a new bitmap of the source's size, so the mask
                    // and the source line up pixel for pixel whatever size the frame file has.
                    Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                    maskBitmap = bitmap;

                    // Combine mask with source image
                    int w = sourceBitmap.getWidth();
                    int h = sourceBitmap.getHeight();
                    int [] masks = new int[w*h];
                    int [] pixels = new int[w*h];
                    maskBitmap.getPixels(masks, 0, w, 0, 0, w, h);
                    sourceBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                    for (int i=0; i<w*h;i++)
                    {
                        // Only the mask's blue byte is used, inverted into alpha: white 0xFF gives
                        // alpha 0 (fully clear), 0x40 gives 0xBF, and a mask pixel the frame left
                        // fully clear reads as 0, so the picture stays opaque there.
                        int newAlpha = 0xFF - (masks[i] & 0xFF);
                        // The old alpha is dropped so the new one replaces it instead of being
                        // ORed into it.
                        pixels[i] &= 0xFFFFFF;
                        pixels[i] = pixels[i] | (newAlpha << 24);
                    }

                    // The scaled-mask bitmap is reused as the output; its own pixels have already
                    // been read into masks.
                    maskBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

                    clipItem.setBitmap(maskBitmap);
                    clipView.invalidate();
                }
                // Stored after every choice, so reopening the dialog, or picking again in it,
                // starts from the same unmasked picture.
                clipItem.unmaskedBitmap = sourceBitmap;
            }

            clipView.invalidate();
        }
    }
}
