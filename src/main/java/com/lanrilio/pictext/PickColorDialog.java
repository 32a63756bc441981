/*
 * Shows a color picker dialog that holds one ARGB int, color, which four 0–255 sliders, a 9 x 3
 * grid of stock colors and a preview box all read or write. The caller sets a listener, and can
 * set a starting color, before the dialog is created. onCreateDialog splits that color into the
 * sliders and wires each control to update the shared value. A slider change rewrites one byte of
 * color and redraws the preview. OK rebuilds the color from the four sliders and hands it to the
 * listener, while Cancel only closes.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.MyView;

public class PickColorDialog extends DialogFragment {

    /**
     * Packed as 0xAARRGGBB, the layout Android's Color uses; it starts as opaque black and is
     * changed in place by the controls below.
     */
    private int color = Color.BLACK;
    private MyView currentColorView;
    private MyView stockColorsView;

    private SeekBar redSlider;
    private SeekBar greenSlider;
    private SeekBar blueSlider;
    private SeekBar alphaSlider;

    /**
     * May stay null, in which case OK closes without reporting a color.
     */
    private ColorPickListener listener;

    public interface ColorPickListener{
        void onColorPicked(int color);
    }

    public void setListener(ColorPickListener listener) {
        this.listener = listener;
    }

    /**
     * Only read when the dialog is built, so it must be called before onCreateDialog to preset the
     * sliders; a later call only overwrites the field.
     */
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pick_color_dialog, null);

        redSlider = (SeekBar) view.findViewById(R.id.red_slider);
        greenSlider = (SeekBar) view.findViewById(R.id.green_slider);
        blueSlider = (SeekBar) view.findViewById(R.id.blue_slider);
        alphaSlider = (SeekBar) view.findViewById(R.id.alpha_slider);

        currentColorView = (MyView) view.findViewById(R.id.current_color);
        stockColorsView = (MyView) view.findViewById(R.id.stock_colors);

        // Each slider stands for one 8-bit channel, so its range is 0 to 255.
        redSlider.setMax(255);
        greenSlider.setMax(255);
        blueSlider.setMax(255);
        alphaSlider.setMax(255);

        currentColorView.setBackgroundColor(color);
        // Each channel is split out of the packed color by shifting its byte down and masking it:
        // for 0x80FF8000, alpha is 128, red 255, green 128 and blue 0.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        int alpha = (color >> 24) & 0xFF;
        // The sliders are preset here, before their change listeners are attached below, so this
        // setup does not run those listeners.
        redSlider.setProgress(red);
        greenSlider.setProgress(green);
        blueSlider.setProgress(blue);
        alphaSlider.setProgress(alpha);

        currentColorView.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                // Draws three nested rectangles: a 2-pixel black frame, a 2-pixel white ring
                // inside it, and the current color inset by 4, so a translucent color is painted
                // over white.
                int width = currentColorView.getWidth();
                int height = currentColorView.getHeight();
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawRect(0, 0, width, height, paint);
                paint.setColor(Color.WHITE);
                canvas.drawRect(2, 2, width - 2, height - 2, paint);
                paint.setColor(color);
                canvas.drawRect(4, 4, width - 4, height - 4, paint);
            }
        });

        stockColorsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps the touch point to a grid cell; the cell index encodes the color in base 3,
                // with blue as the lowest digit, which matches the order the cells are drawn in.
                float x = event.getX();
                float y = event.getY();

                int width = stockColorsView.getWidth();
                int height = stockColorsView.getHeight();

                int w = width / 9;
                int h = height / 3;

                // Index of the touched cell in the 9 x 3 stock color grid
                int p = (int)(x / w) + (int)(y / h) * 9;

                // Worked example: column 4 of row 2 gives p = 4 + 2 * 9 = 22, so the blue digit is
                // 22 % 3 = 1; then p = 7, the green digit is 7 % 3 = 1, and the red digit is 7 / 3
                // = 2, which maps below to 0xFFFF8080.
                int b = p % 3;
                p = p / 3;
                int g = p % 3;
                p = p / 3;
                int r = p;

                // Digits 0 and 1 and any other value map to levels 0, 128 and 255; the else branch
                // also takes a red digit above 2, which comes from a touch below the third row.
                if (r == 0){
                    r = 0;
                } else if (r == 1){
                    r = 128;
                } else {
                    r = 255;
                }

                if (g == 0){
                    g = 0;
                } else if (g == 1){
                    g = 128;
                } else {
                    g = 255;
                }

                if (b == 0){
                    b = 0;
                } else if (b == 1){
                    b = 128;
                } else {
                    b = 255;
                }

                // Stock colors are always opaque, so alpha is forced to 255 here and on its
                // slider.
                color = 0xFF000000 | r << 16 | g << 8 | b;
                // These calls keep the sliders in step with color; a slider whose value changes
                // runs its listener, which writes the same byte back into color and redraws the
                // preview.
                redSlider.setProgress(r);
                greenSlider.setProgress(g);
                blueSlider.setProgress(b);
                alphaSlider.setProgress(255);

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        stockColorsView.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                // Draws the 27 cells in the same base-3 order the touch handler decodes: red
                // changes with each row of 9, green every 3 cells and blue every cell.
                Paint paint = new Paint();
                int width = stockColorsView.getWidth();
                int height = stockColorsView.getHeight();

                int w = width / 9;
                int h = height / 3;

                // 27 stock colors, each channel 0, 128 or 255, laid out 9 per row
                int loopCnt = 0;

                for (int ir = 0; ir < 3; ir++){
                    // Level 2 gives 2 * 128 = 256, one past the byte range, so it is clamped to
                    // 255; levels 0 and 1 give 0 and 128.
                    int r = ir * 128;
                    if (r > 255){
                        r = 255;
                    }
                    for (int ig = 0; ig < 3; ig++){
                        int g = ig * 128;
                        if (g > 255){
                            g = 255;
                        }
                        for (int ib = 0; ib < 3; ib++){
                            int b = ib * 128;
                            if (b > 255){
                                b = 255;
                            }
                            int colorValue = 0xFF000000 | r << 16 | g << 8 | b;

                            int row = loopCnt / 9;
                            int column = loopCnt % 9;

                            // Each cell is inset by 5 pixels on every side, which leaves a
                            // 10-pixel gap between neighbours.
                            int x = column * w + 5;
                            int y = row * h + 5;

                            paint.setColor(colorValue);
                            canvas.drawRect(x, y, x + w - 10, y + h - 10, paint);
                            loopCnt++;
                        }
                    }
                }
            }
        });

        redSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clears the red byte with the mask, then ORs in the slider value shifted into
                // bits 16–23; the other colors and alpha are kept.
                color = color & 0xFF00FFFF;
                int value = redSlider.getProgress();
                color = color | (value << 16);
                currentColorView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        greenSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Works the same way as red, but for the green byte in bits 8–15.
                color = color & 0xFFFF00FF;
                int value = greenSlider.getProgress();
                color = color | (value << 8);
                currentColorView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        blueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Blue sits in the low byte, so no shift is needed.
                color = color & 0xFFFFFF00;
                int value = blueSlider.getProgress();
                color = color | value;
                currentColorView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The mask 0xFFFFFF keeps the three color bytes and clears alpha before the slider
                // value is shifted into the top byte.
                color = color & 0xFFFFFF;
                int value = alphaSlider.getProgress();
                color = color | (value << 24);
                currentColorView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.pick_color)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // color is rebuilt from the four sliders rather than used as it stands,
                        // and it is only reported if a listener is set.
                        if (listener != null){
                            int a = alphaSlider.getProgress();
                            int r = redSlider.getProgress();
                            int g = greenSlider.getProgress();
                            int b = blueSlider.getProgress();
                            color = a << 24 | r << 16 | g << 8 | b;
                            listener.onColorPicked(color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
