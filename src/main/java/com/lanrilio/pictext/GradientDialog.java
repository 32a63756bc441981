/*
 * Lets the user build a linear gradient of two to five colours, pick its direction, and hand the
 * result to a listener when OK is pressed. setGradient seeds the shared colour array, count and
 * orientation before onCreateDialog builds the view, which starts with the last colour selected.
 * The colour buttons select, add or, by long press, remove slots. The RGBA sliders and the 9x3
 * stock palette set currentColor, and the slider listener writes it into the selected slot. Each
 * change rebuilds the preview shader through updateGradient and redraws the affected buttons.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.OwnDrawView;

public class GradientDialog extends DialogFragment {

    private OwnDrawView currentColorView;
    private OwnDrawView[] colorButtons;
    private OwnDrawView stockColorsView;
    private SeekBar redSlider;
    private SeekBar greenSlider;
    private SeekBar blueSlider;
    private SeekBar alphaSlider;

    private RadioButton horizontalRadio;
    private RadioButton verticalRadio;

    /**
     * Five fixed slots, of which only the first colorCount are part of the gradient; slots past it
     * keep leftover values until an add overwrites them.
     */
    private int[] gradientColors = new int[]{Color.BLACK,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.WHITE};

    private int colorCount = 2;
    /**
     * Index of the slot the sliders edit, or -1 when none is selected, in which case slider moves
     * only change currentColor.
     */
    private int selectedIndex = -1;
    /**
     * 0 draws the gradient left to right; updateGradient treats any other value as top to bottom,
     * while the radios check vertical only for 1.
     */
    private int orientation = 0;
    private int currentColor = 0;
    /**
     * Created lazily by the preview's first draw, so it stays null until the preview has been
     * drawn once.
     */
    private Paint gradientPaint;
    private OnGradientSelectedListener gradientListener;

    /**
     * Copies just the active colours because LinearGradient spreads every array entry, evenly
     * since positions are null; e.g. colorCount 3 over a 300 px wide preview puts the colours at
     * 0, 150 and 300. The shader spans the preview's current width or height, and the preview is
     * then redrawn.
     */
    private void updateGradient() {
        int width = currentColorView.getWidth();
        int height = currentColorView.getHeight();
        int[] colors = new int[colorCount];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = gradientColors[i];
        }
        if (orientation == 0) {
            gradientPaint.setShader(new LinearGradient(0, 0, width, 0,
                    colors, null, Shader.TileMode.REPEAT));
        }
        else {
            gradientPaint.setShader(new LinearGradient(0, 0, 0, height,
                    colors, null, Shader.TileMode.REPEAT));
        }
        currentColorView.invalidate();
    }

    /**
     * Pushes the ARGB channels of color into the sliders; e.g. 0x80FF0000 gives red 255, green 0,
     * blue 0, alpha 128, with the 0xFF mask dropping sign bits from the shift. Once the slider
     * listener is attached, each changed slider fires onProgressChanged, so this also writes the
     * colour into the selected slot.
     */
    private void showColor(int color) {
        redSlider.setProgress((color>>16) & 0xFF);
        greenSlider.setProgress((color>>8) & 0xFF);
        blueSlider.setProgress(color & 0xFF);
        alphaSlider.setProgress((color>>24) & 0xFF);

        // Redraws the selected button so its swatch shows the updated slot colour.
        if (selectedIndex != -1) {
            colorButtons[selectedIndex].invalidate();
        }
    }

    /**
     * Receives the dialog's own colour array and the count of entries in use; entries at or past
     * length are leftovers and must be ignored.
     */
    public interface OnGradientSelectedListener {
        public void onGradientSelected(int[] colors, int length, int orientation);
    }

    public void setGradientListener(OnGradientSelectedListener gradientListener) {
        this.gradientListener = gradientListener;
    }

    /**
     * Call this before the dialog is created, because onCreateDialog reads colorCount.
     * colors.length must be 1 to 5. More than 5 overflows gradientColors, and 0 makes
     * onCreateDialog read slot -1. A single colour fills two slots, since a gradient needs two.
     * The array is copied, so later changes by the caller have no effect.
     */
    public void setGradient(int[] colors, int orientation) {
        colorCount = Math.max(colors.length, 2);
        for (int i = 0; i < colorCount; i++) {
            gradientColors[i] = colors[Math.min(i, colors.length - 1)];
        }
        this.orientation = orientation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.gradient_dialog, null);
        redSlider = (SeekBar)view.findViewById(R.id.red_slider);
        greenSlider = (SeekBar)view.findViewById(R.id.green_slider);
        blueSlider = (SeekBar)view.findViewById(R.id.blue_slider);
        alphaSlider = (SeekBar)view.findViewById(R.id.alpha_slider);
        currentColorView = (OwnDrawView) view.findViewById(R.id.current_color);
        stockColorsView = (OwnDrawView) view.findViewById(R.id.stock_colors);
        colorButtons = new OwnDrawView[5];
        colorButtons[0] = (OwnDrawView)view.findViewById(R.id.add_button1);
        colorButtons[1] = (OwnDrawView)view.findViewById(R.id.add_button2);
        colorButtons[2] = (OwnDrawView)view.findViewById(R.id.add_button3);
        colorButtons[3] = (OwnDrawView)view.findViewById(R.id.add_button4);
        colorButtons[4] = (OwnDrawView)view.findViewById(R.id.add_button5);
        horizontalRadio = (RadioButton)view.findViewById(R.id.horizontal);
        verticalRadio = (RadioButton)view.findViewById(R.id.vertical);

        // Channel range 0..255 matches the single byte that showColor extracts and the slider
        // listener packs.
        redSlider.setMax(255);
        greenSlider.setMax(255);
        blueSlider.setMax(255);
        alphaSlider.setMax(255);

        // Starts with the last active colour selected so the sliders edit it right away.
        selectedIndex = colorCount - 1;
        currentColor = gradientColors[selectedIndex];

        horizontalRadio.setChecked(orientation == 0);
        verticalRadio.setChecked(orientation == 1);

        // Buttons 0..colorCount-1 show colours and button colorCount is the add button; the ones
        // after it are hidden. With colorCount 4 or 5 the loop does nothing.
        for (int i = colorCount + 1; i < 5; i++) {
            colorButtons[i].setVisibility(View.INVISIBLE);
        }
        // Runs before the slider listener is attached, so setting progress here does not write
        // back into any slot.
        showColor(currentColor);

        // One draw listener serves all five buttons. It finds the drawing button by identity and
        // draws either the add button (white with a black plus) or a swatch inside a 2 px frame
        // that is red for the selected slot and black otherwise.
        OwnDrawView.DrawListener colorButtonDraw = new OwnDrawView.DrawListener() {
            @Override
            public void draw(View view, Canvas canvas) {
                Paint paint = new Paint();
                for (int i = 0; i < 5; i++) {
                    if (view == colorButtons[i]) {
                        int w = view.getWidth();
                        int h = view.getHeight();
                        if (i == colorCount) {
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(0, 0, w, h, paint);
                            paint.setColor(Color.BLACK);
                            canvas.drawRect(w/2-5, 10, w/2+5, h - 10, paint);
                            canvas.drawRect(10, h/2-5, w - 10, h/2 + 5, paint);
                        }
                        else {
                            if (i == selectedIndex) {
                                paint.setColor(Color.RED);
                            } else {
                                paint.setColor(Color.BLACK);
                            }
                            canvas.drawRect(0, 0, w, h, paint);
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(2, 2, w - 2, h - 2, paint);
                            paint.setColor(gradientColors[i]);
                            canvas.drawRect(4, 4, w - 4, h - 4, paint);
                        }
                        break;
                    }
                }
            }
        };
        colorButtons[0].setOnOwnEnentLister(colorButtonDraw);
        colorButtons[1].setOnOwnEnentLister(colorButtonDraw);
        colorButtons[2].setOnOwnEnentLister(colorButtonDraw);
        colorButtons[3].setOnOwnEnentLister(colorButtonDraw);
        colorButtons[4].setOnOwnEnentLister(colorButtonDraw);

        // Tapping an active slot toggles its selection. Tapping the add button appends
        // currentColor as a new selected slot and reveals the next button as the add button, until
        // five slots are used.
        View.OnClickListener stockButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < 5; i++) {
                    if (view == colorButtons[i]) {
                        if (i < colorCount) { //选择已有颜色
                            int temp = selectedIndex;
                            // Tapping the selected slot again deselects it, so the sliders no
                            // longer edit any slot.
                            selectedIndex = selectedIndex == i ? -1 : i;
                            if (temp != -1) { //重绘上次选中的按钮，显示它变为未选中
                                colorButtons[temp].invalidate();
                            }
                            colorButtons[i].invalidate(); //重绘当前选中的按钮
                            // The sliders then show the tapped colour; writing it back into the
                            // newly selected slot leaves that slot unchanged.
                            currentColor = gradientColors[i]; //显示按钮所代表的颜色
                            showColor(currentColor);
                        }
                        else if (i == colorCount && colorCount < 5) {
                            int temp = selectedIndex;
                            selectedIndex = colorCount;
                            if (temp != -1) {
                                colorButtons[temp].invalidate();
                            }
                            gradientColors[selectedIndex] = currentColor; //设置按钮的颜色为当前颜色
                            colorButtons[selectedIndex].invalidate();
                            // After the increment, colorCount indexes the next add-button
                            // position; e.g. going from 3 to 4 shows button 4 as the add button,
                            // and at 5 no add button remains.
                            colorCount++;
                            if (colorCount < 5) {
                                colorButtons[colorCount].setVisibility(View.VISIBLE);
                            }
                            updateGradient();
                        }
                        break;
                    }
                }
            }
        };
        colorButtons[0].setOnClickListener(stockButtonListener);
        colorButtons[1].setOnClickListener(stockButtonListener);
        colorButtons[2].setOnClickListener(stockButtonListener);
        colorButtons[3].setOnClickListener(stockButtonListener);
        colorButtons[4].setOnClickListener(stockButtonListener);

        // Long press on an active slot removes it by shifting later colours down, keeping at least
        // two; e.g. [A,B,C] with a press on index 0 becomes [B,C] with count 2, button 2 redrawn
        // as the add button and button 3 hidden. Selection is cleared because indexes shift.
        // Returning true consumes the press so the click listener does not also run.
        View.OnLongClickListener stockButtonLongPress = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                for (int i = 0; i < 5; i++) {
                    if (view == colorButtons[i]) {
                        if (colorCount > 2 && i < colorCount) { // 已有颜色个数还可删减
                            int temp = selectedIndex;
                            selectedIndex = -1;
                            if (temp != -1) {
                                colorButtons[temp].invalidate();
                            }
                            for (int j = i; j < colorCount - 1; j++) {
                                gradientColors[j] = gradientColors[j + 1];
                                colorButtons[j].invalidate();
                            }
                            colorCount--;
                            // The old last slot now sits at index colorCount and is redrawn as the
                            // add button.
                            colorButtons[colorCount].invalidate();
                            if (colorCount + 1 < 5) {
                                colorButtons[colorCount + 1].
                                        setVisibility(View.INVISIBLE);
                            }
                            updateGradient();
                        }
                        break;
                    }
                }
                return true;
            }
        };
        colorButtons[0].setOnLongClickListener(stockButtonLongPress);
        colorButtons[1].setOnLongClickListener(stockButtonLongPress);
        colorButtons[2].setOnLongClickListener(stockButtonLongPress);
        colorButtons[3].setOnLongClickListener(stockButtonLongPress);
        colorButtons[4].setOnLongClickListener(stockButtonLongPress);

        //渐变方向选择
        View.OnClickListener orientationSelect = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any view other than verticalRadio selects horizontal.
                if (view == verticalRadio) {
                    verticalRadio.setChecked(true);
                    horizontalRadio.setChecked(false);
                    orientation = 1;
                    updateGradient();
                }
                else {
                    verticalRadio.setChecked(false);
                    horizontalRadio.setChecked(true);
                    orientation = 0;
                    updateGradient();
                }
            }
        };
        verticalRadio.setOnClickListener(orientationSelect);
        horizontalRadio.setOnClickListener(orientationSelect);

        // The preview builds gradientPaint on its first draw, when it has a laid-out size for the
        // shader.
        currentColorView.setOnOwnEnentLister(new OwnDrawView.DrawListener() {
            @Override
            public void draw(View view, Canvas canvas) {
                if (gradientPaint == null) {
                    gradientPaint = new Paint();
                    updateGradient();
                }
                canvas.drawRect(0, 0, currentColorView.getWidth(),
                        currentColorView.getHeight(), gradientPaint);
            }
        });

        // Every slider reads all four bars and repacks them as ARGB; e.g. alpha 255, red 255,
        // green 128, blue 0 gives 0xFFFF8000. The colour goes into the selected slot only when one
        // is selected.
        SeekBar.OnSeekBarChangeListener colorBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int red = redSlider.getProgress();
                int green = greenSlider.getProgress();
                int blue = blueSlider.getProgress();
                int alpha = alphaSlider.getProgress();
                currentColor = (alpha << 24) | (red << 16) | (green << 8) | blue;

                if (selectedIndex != -1) {
                    gradientColors[selectedIndex] = currentColor;
                    colorButtons[selectedIndex].invalidate();
                    updateGradient();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //do nothing
            }
        };
        redSlider.setOnSeekBarChangeListener(colorBarListener);
        greenSlider.setOnSeekBarChangeListener(colorBarListener);
        blueSlider.setOnSeekBarChangeListener(colorBarListener);
        alphaSlider.setOnSeekBarChangeListener(colorBarListener);

        // Maps the touch into the 9x3 grid drawn below. Column plus row times 9 forms a cell
        // number whose base-3 digits are the red, green and blue levels. Example: column 4, row 1
        // gives 13, so blue 13%3=1, green 4%3=1, red 4/3=1, all mapped to 128, giving 0xFF808080.
        stockColorsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int width = stockColorsView.getWidth();
                int height = stockColorsView.getHeight();
                //按 9x3 网格求出所触摸的颜色，每个分量取 0/128/255
                // The strip past the last whole cell belongs to the last column or row.
                int index = Math.min((int)(x/(width/9)), 8) + Math.min((int)(y/(height/3)), 2) * 9;
                int blue = index % 3;
                index /= 3;
                int green = index % 3;
                int red = index / 3;
                int redColor;
                int blueColor;
                int greenColor;
                if (red == 0) {
                    redColor = 0;
                }
                else if (red == 1) {
                    redColor = 128;
                }
                else {
                    redColor = 255;
                }
                if (green == 0) {
                    greenColor = 0;
                }
                else if (green == 1) {
                    greenColor = 128;
                }
                else {
                    greenColor = 255;
                }
                if (blue == 0) {
                    blueColor = 0;
                }
                else if (blue == 1) {
                    blueColor = 128;
                }
                else {
                    blueColor = 255;
                }
                currentColor = 0xFF000000 | (redColor << 16) |
                        (greenColor<<8) | blueColor;
                // Through the sliders this also replaces the selected slot's colour. Returning
                // false leaves the event unconsumed, so the view's own touch handling still runs.
                showColor(currentColor);
                return false;
            }
        });
        // Cells are filled in the order the touch handler decodes: blue changes fastest, then
        // green, then red, so cell n sits at column n%9, row n/9. Level 2 gives 256 and is clamped
        // to 255, and each swatch is inset 5 px on every side.
        stockColorsView.setOnOwnEnentLister(new OwnDrawView.DrawListener() {
            @Override
            public void draw(View view, Canvas canvas) {
                Paint paint = new Paint();
                int width = stockColorsView.getWidth();
                int height = stockColorsView.getHeight();
                int cellIndex = 0;
                int cellWidth = width/9;
                int cellHeight = height/3;
                for (int i = 0; i < 3; i++) {
                    int red = i * 128;
                    red = (red > 255) ? 255 : red;
                    for (int j = 0; j < 3; j++) {
                        int green = j * 128;
                        green = (green > 255) ? 255 : green;
                        for (int k = 0; k < 3; k++) {
                            int blue = k * 128;
                            blue = (blue > 255) ? 255 : blue;
                            int color = 0xFF000000 | (red << 16) | (green << 8) | blue;
                            int y = cellIndex/9;
                            int x = cellIndex % 9;
                            x = cellWidth * x + 5;
                            y = cellHeight * y + 5;
                            paint.setColor(color);
                            canvas.drawRect(x, y,
                                    x + cellWidth - 10, y + cellHeight - 10,
                                    paint);
                            cellIndex++;
                        }
                    }
                }
            }
        });
        // OK hands over the live array, not a copy, together with colorCount and orientation;
        // Cancel closes without calling the listener.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.gradient_builder)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (gradientListener != null) {
                            gradientListener.onGradientSelected(gradientColors,
                                    colorCount, orientation);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
