/*
 * Bottom dialog that recolours either the clip view's own bitmap or its active item's bitmap. It
 * offers brightness, saturation and hue sliders and a grid of 18 filter previews. setClipView must
 * be called first; onCreateDialog then copies the current bitmap into originalBitmap. Each slider
 * change or preview tap renders from that copy, so effects replace each other rather than stack. A
 * handler renders the previews on the main thread in two batches from a scaled-down copy.
 * Cancelling clears pending preview messages, releases FilterHelper and ends the clip view's edit
 * mode.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.insta.FilterHelper;

public class FilterFragment extends DialogFragment {
    /**
     * ARGB_8888 copy of the bitmap under edit, taken once in onCreateDialog, from which every
     * render starts.
     */
    private Bitmap originalBitmap;
    /**
     * Preview-sized copy of originalBitmap. It is null until the first handler message runs, and
     * that null value is how the handler tells its first message from its second.
     */
    private Bitmap filteredBitmap;

    private Button baseModeButton;
    private Button filterModeButton;
    private View baseAdjustmentView;
    private View filterAdjustmentView;
    private SeekBar brightnessBar;
    private SeekBar saturationBar;
    private SeekBar hueBar;

    /**
     * Eighteen thumbnails, where a thumbnail's array position is the filter index passed to
     * FilterHelper.
     */
    private ImageView previewViews[];
    private View.OnClickListener previewClickListener;

    private Handler mHandler;
    /**
     * Set to false in onCreateDialog before any slider listener is attached. It is raised while
     * sliders are reset programmatically.
     */
    private Boolean suppressListener;

    private ClipView clipView;
    private PicTextItem clipItem;

    /**
     * Runs filter number filterIndex over src through GPUImage and returns a new bitmap, leaving
     * src unchanged. The filtered bitmap is read with src's width and height.
     */
    private Bitmap applyFilter(Bitmap src, int filterIndex) {
        GPUImage gpuImage = new GPUImage(getActivity());

        gpuImage.setImage(src);
        gpuImage.setFilter(FilterHelper.createFilter(getActivity(), filterIndex));
        Bitmap filtered = gpuImage.getBitmapWithFilterApplied();

        int w, h;
        w = src.getWidth();
        h = src.getHeight();
        // Each array holds w*h ints, so a 200x100 preview needs two arrays of 20,000 entries.
        int sourcePixels[] = new int[w * h];
        int filteredPixels[] = new int[w * h];
        src.getPixels(sourcePixels, 0, w, 0, 0, w, h);
        filtered.getPixels(filteredPixels, 0, w, 0, 0, w, h);
        // keep the filtered colour but restore the source alpha
        for (int i = 0; i < w * h; i++)
            filteredPixels[i] = (filteredPixels[i] & 0x00ffffff) | (sourcePixels[i] & 0xff000000);
        filtered.setPixels(filteredPixels, 0, w, 0, 0, w, h);
        return filtered;
    }

    public void setClipView(ClipView view) {
        clipView = view;
        // Captures the item active at call time. When it is null, the sliders and filters act on
        // the clip view's own bitmap instead.
        clipItem = clipView.getActiveClipItem();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The previews still waiting to be drawn would use the released filters.
        mHandler.removeCallbacksAndMessages(null);
        FilterHelper.release();
        clipView.setInEditMode(false);
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no clip view: the canvas it edited is gone.
        if (clipView == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        Window window;
        WindowManager.LayoutParams layoutParams;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_filter, null);

        baseModeButton = (Button)dialogView.findViewById(R.id.base_adjustment_mode);
        filterModeButton = (Button)dialogView.findViewById(R.id.filter_adjustment_mode);
        baseAdjustmentView = dialogView.findViewById(R.id.base_adjustment);
        filterAdjustmentView = dialogView.findViewById(R.id.filter_adjustment);
        // The filter grid is shown first, and the mode buttons swap which of the two panels is
        // visible.
        baseAdjustmentView.setVisibility(View.INVISIBLE);
        baseModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseAdjustmentView.setVisibility(View.VISIBLE);
                filterAdjustmentView.setVisibility(View.INVISIBLE);
            }
        });
        filterModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseAdjustmentView.setVisibility(View.INVISIBLE);
                filterAdjustmentView.setVisibility(View.VISIBLE);
            }
        });

        brightnessBar = (SeekBar)dialogView.findViewById(R.id.brightness);
        saturationBar = (SeekBar)dialogView.findViewById(R.id.saturation);
        hueBar = (SeekBar)dialogView.findViewById(R.id.hue);
        // Each bar runs from 0 to 200 with 100 as neutral. Hue maps to -180 to 180 degrees, and
        // saturation and brightness map to factors from 0 to 2.
        brightnessBar.setMax(200);
        saturationBar.setMax(200);
        hueBar.setMax(200);
        brightnessBar.setProgress(100);
        saturationBar.setProgress(100);
        hueBar.setProgress(100);
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!suppressListener) {
                    // For example, hue 150 gives (150-100)/100*180 = 90 degrees, saturation 50
                    // gives 0.5, and brightness 200 gives 2.0. At 100 on every bar the matrix is
                    // the identity.
                    float hueValue = (hueBar.getProgress() - 100) * 1.f / 100 * 180;
                    float saturationValue = saturationBar.getProgress() * 1.f / 100;
                    float brightnessValue = brightnessBar.getProgress() * 1.f / 100;
                    // Each change renders a new full-size bitmap from originalBitmap, so the
                    // current slider positions replace any earlier slider render or chosen filter.
                    Bitmap brightnessImage = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(brightnessImage);
                    Paint paint = new Paint();
                    // setRotate replaces the whole matrix, so each axis turn is made on its own
                    // and the three are joined.
                    ColorMatrix hueMatrix = new ColorMatrix();
                    for (int axis = 0; axis < 3; axis++) {
                        ColorMatrix axisMatrix = new ColorMatrix();
                        axisMatrix.setRotate(axis, hueValue);
                        hueMatrix.postConcat(axisMatrix);
                    }
                    ColorMatrix saturationMatrix = new ColorMatrix();
                    saturationMatrix.setSaturation(saturationValue);
                    ColorMatrix brightnessMatrix = new ColorMatrix();
                    // Scales R, G and B by the brightness factor and keeps alpha at 1.0, so
                    // transparency is unchanged.
                    brightnessMatrix.setScale(brightnessValue, brightnessValue, brightnessValue, 1.0f);
                    ColorMatrix matrix = new ColorMatrix();
                    // Each postConcat adds a step applied after the previous ones, so each pixel
                    // is hue-rotated, then saturated, then scaled for brightness.
                    matrix.postConcat(hueMatrix);
                    matrix.postConcat(saturationMatrix);
                    matrix.postConcat(brightnessMatrix);
                    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);

                    // clipItem is null when there was no active item at setClipView time, and then
                    // the clip view's own bitmap receives the result.
                    if (clipItem == null) {
                        clipView.setBitmap(brightnessImage);
                    } else {
                        clipItem.setBitmap(brightnessImage);
                    }
                    clipView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        suppressListener = false;
        brightnessBar.setOnSeekBarChangeListener(changeListener);
        saturationBar.setOnSeekBarChangeListener(changeListener);
        hueBar.setOnSeekBarChangeListener(changeListener);


        // Thumbnail k in the layout goes to position k-1, which is also the filter it previews.
        previewViews = new ImageView[18];
        previewViews[0] = (ImageView)dialogView.findViewById(R.id.imageview_1);
        previewViews[1] = (ImageView)dialogView.findViewById(R.id.imageview_2);
        previewViews[2] = (ImageView)dialogView.findViewById(R.id.imageview_3);
        previewViews[3] = (ImageView)dialogView.findViewById(R.id.imageview_4);
        previewViews[4] = (ImageView)dialogView.findViewById(R.id.imageview_5);
        previewViews[5] = (ImageView)dialogView.findViewById(R.id.imageview_6);
        previewViews[6] = (ImageView)dialogView.findViewById(R.id.imageview_7);
        previewViews[7] = (ImageView)dialogView.findViewById(R.id.imageview_8);
        previewViews[8] = (ImageView)dialogView.findViewById(R.id.imageview_9);
        previewViews[9] = (ImageView)dialogView.findViewById(R.id.imageview_10);
        previewViews[10] = (ImageView)dialogView.findViewById(R.id.imageview_11);
        previewViews[11] = (ImageView)dialogView.findViewById(R.id.imageview_12);
        previewViews[12] = (ImageView)dialogView.findViewById(R.id.imageview_13);
        previewViews[13] = (ImageView)dialogView.findViewById(R.id.imageview_14);
        previewViews[14] = (ImageView)dialogView.findViewById(R.id.imageview_15);
        previewViews[15] = (ImageView)dialogView.findViewById(R.id.imageview_16);
        previewViews[16] = (ImageView)dialogView.findViewById(R.id.imageview_17);
        previewViews[17] = (ImageView)dialogView.findViewById(R.id.imageview_18);

        Bitmap src;
        // With an active item its bitmap is the source; otherwise the clip view's own bitmap is.
        if (clipView.getActiveClipItem() == null) {
            src = clipView.getBitmap();
        } else {
            src = clipItem.getBitmap();
        }
        int width = src.getWidth();
        int height = src.getHeight();
        // Copying through a pixel array makes originalBitmap an ARGB_8888 bitmap separate from
        // src, so recycling src leaves it unchanged.
        int pixels[] = new int[width * height];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        originalBitmap = Bitmap.createBitmap(pixels, 0,
                src.getWidth(),
                src.getWidth(),
                src.getHeight(),
                Bitmap.Config.ARGB_8888);

        // first message renders the first previews, the delayed second one renders the rest
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (filteredBitmap == null) {
                    float scaleX, scaleY;
                    // The scale fits the image inside the first thumbnail while keeping its aspect
                    // ratio. A 1000x500 image in a 200x200 view gives scaleX 0.2 and scaleY 0.4,
                    // so scale is 0.2 and the preview is 200x100. That size is used for all 18
                    // thumbnails.
                    scaleX = previewViews[0].getWidth() * 1.f / originalBitmap.getWidth();
                    scaleY = previewViews[0].getHeight() * 1.f / originalBitmap.getHeight();
                    float scale = scaleX < scaleY ? scaleX : scaleY;
                    int width = Math.round(originalBitmap.getWidth() * scale);
                    int height = Math.round(originalBitmap.getHeight() * scale);
                    filteredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(filteredBitmap);
                    Matrix matrix = new Matrix();
                    matrix.preScale(scale, scale);
                    canvas.drawBitmap(originalBitmap, matrix, null);
                    // The first pass renders filters 0 to 3. The rest wait for the second message,
                    // sent 2000 ms later.
                    for (int i = 0; i < 4; i++) {
                        Bitmap bmp = applyFilter(filteredBitmap, i);
                        previewViews[i].setImageBitmap(bmp);
                    }

                    mHandler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    // The second pass renders filters 4 to 17 from the same filteredBitmap and
                    // sends no further message, so the chain ends here.
                    for (int i = 4; i < 18; i++) {
                        Bitmap bmp = applyFilter(filteredBitmap, i);
                        previewViews[i].setImageBitmap(bmp);
                    }
                }
            }
        };
        // Starts the preview chain 200 ms after creation, and onCancel removes whatever is still
        // queued.
        mHandler.sendEmptyMessageDelayed(0, 200);
        previewClickListener = new FilterClickListener();
        // One shared listener serves all 18 thumbnails and works out the filter from which view
        // was tapped.
        for (int i = 0; i < 18; i++) {
            previewViews[i].setOnClickListener(previewClickListener);
        }

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        window = dialog.getWindow();
        layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        return dialog;
    }

    class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = 0;
            // Finds the tapped thumbnail's position. A view not in the array leaves index 0, which
            // is the restore action.
            for (int i = 0; i < 18; i++) {
                if (v == previewViews[i]) {
                    index = i;
                }
            }
            if (clipView.getActiveClipItem() == null) {
                // Index 0 puts a copy of the original in place of the shown bitmap, which may be
                // an immutable decoded one. It then resets the sliders to neutral, with
                // suppressListener set so the resets do not re-render.
                if (index == 0) {
                    clipView.setBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true));
                    suppressListener = true;
                    brightnessBar.setProgress(100);
                    saturationBar.setProgress(100);
                    hueBar.setProgress(100);
                    suppressListener = false;
                } else {
                    // Each tap filters the full-size originalBitmap, not the preview, so the
                    // result keeps the source's size and replaces any earlier filter or slider
                    // edit.
                    Bitmap bmp = applyFilter(originalBitmap, index);
                    clipView.setBitmap(bmp);
                }
            } else {
                if (index == 0) {
                    clipItem.setBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true));
                    suppressListener = true;
                    brightnessBar.setProgress(100);
                    saturationBar.setProgress(100);
                    hueBar.setProgress(100);
                    suppressListener = false;
                } else {
                    Bitmap bmp = applyFilter(originalBitmap, index);
                    // Here the filtered bitmap goes to whatever item is active now, not to
                    // clipItem.
                    clipView.getActiveClipItem().setBitmap(bmp);
                }
            }
            // Redraws after every branch so the new bitmap shows at once.
            clipView.invalidate();
        }
    }
}
