/*
 * Shows a dialog anchored to the bottom of the screen that edits the look of one item on a
 * ClipView: text fill, stroke, shadow, glow, emboss and background. setClipView must run before
 * the dialog is created. onCreateDialog and every panel read their starting values from the
 * captured item and write each change back into it. Each change then invalidates the ClipView so
 * the canvas redraws at once. Six tab labels switch panels through showPanel, which also moves an
 * underline below the chosen tab using tab widths measured on first use. Each fill panel shares
 * one Paint between its update method and its preview's draw listener, and whole styles can be
 * loaded from a saved list or saved into a 20-slot ring kept in SharedPreferences.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.MyView;
import com.lanrilio.pictext.widget.PicTextItem;

public class StyleFragment extends DialogFragment {

    /**
     * The canvas being edited. Every handler invalidates it after writing a field, and some
     * handlers read the item back through getActiveClipItem() instead of using clipItem.
     */
    private ClipView clipView;
    /**
     * The item captured from clipView.getActiveClipItem() in setClipView. All panels take their
     * starting values from it and write into it. It stays null when setClipView was never called,
     * and onCreateDialog uses that case to close itself.
     */
    private PicTextItem clipItem;

    private TextView textStyleButton;
    private TextView strokeStyleButton;
    private TextView shadowStyleButton;
    private TextView glowStyleButton;
    private TextView embossStyleButton;
    private TextView backgroundStyleButton;

    /**
     * Opens the list of saved styles through showSelectStyleDialog.
     */
    private Button patternStyleButton;
    /**
     * Appends the current item's style to the saved ring through saveStyle.
     */
    private Button saveStyleButton;

    /**
     * Underline below the selected tab. showPanel changes its width and left margin through
     * LinearLayout.LayoutParams, so its parent in the layout must be a LinearLayout or that cast
     * fails.
     */
    private View hintLine;

    /**
     * After any showPanel call with 0 to 5 or 9, exactly one of these six panels is VISIBLE and
     * the rest are GONE.
     */
    private View textStylePanel;
    private View strokeStylePanel;
    private View shadowStylePanel;
    private View glowStylePanel;
    private View embossStylePanel;
    private View backgroundStylePanel;


    private RadioButton textFillNoneRadio;
    private RadioButton textFillColorRadio;
    private RadioButton textFillGradientRadio;
    private RadioButton textFillPatternRadio;
    /**
     * Custom view whose drawing is delegated to a DrawListener. Clicking it opens the editor that
     * matches the current text fill mode.
     */
    private MyView textPreview;
    /**
     * Shared by updateTextPaint, which sets its color or shader, and by the preview's draw
     * listener, which paints with it and in none mode also overwrites its color.
     */
    private Paint textPaint;

    private RadioButton strokeFillNoneRadio;
    private RadioButton strokeFillColorRadio;
    private RadioButton strokeFillGradientRadio;
    private RadioButton strokeFillPatternRadio;
    private MyView strokePreview;
    /**
     * Same sharing as textPaint, but between updateStrokePaint and the stroke preview's draw
     * listener.
     */
    private Paint strokePaint;
    /**
     * Range 0 to 40. Its progress is copied straight into clipItem.strokeWidth.
     */
    private SeekBar strokeWidthSeek;

    private CheckBox shadowEnabledCheck;
    private MyView shadowPreview;
    private SeekBar shadowDistanceSeek;
    private SeekBar shadowAngleSeek;
    private SeekBar shadowRadiusSeek;

    private CheckBox glowEnabledCheck;
    private MyView glowPreview;
    private SeekBar glowRadiusSeek;

    private CheckBox embossEnabledCheck;
    private SeekBar embossDirectionXSeek;
    private SeekBar embossDirectionYSeek;
    private SeekBar embossDirectionZSeek;
    private SeekBar embossAmbientSeek;
    private SeekBar embossSpecularSeek;
    private SeekBar embossBlurSeek;


    private RadioButton backgroundNoneRadio;
    private RadioButton backgroundColorRadio;
    private RadioButton backgroundGradientRadio;
    private RadioButton backgroundPatternRadio;
    private RadioButton backgroundAlignLeftRadio;
    private RadioButton backgroundAlignMiddleRadio;
    private RadioButton backgroundAlignRightRadio;
    private RadioButton backgroundShapeRectRadio;
    private RadioButton backgroundShapeRoundRectRadio;
    private RadioButton backgroundShapeOvalRadio;

    private MyView backgroundPreview;
    /**
     * Same sharing as textPaint, but between updateBackgroundPaint and the background preview's
     * draw listener.
     */
    private Paint backgroundPaint;
    private SeekBar backgroundWidthSeek;
    private SeekBar backgroundHeightSeek;

    /**
     * Built on first use as six pairs, one per tab in tab order. The even index holds the tab's
     * width and the odd index its left edge. It stays null until a real tab click, because widths
     * read before layout would all be 0.
     */
    private int[] tabOffsets;

    // Fill modes: 0 color, 1 gradient, 2 pattern, 3 none
    private void updateBackgroundPaint() {

        // Rebuilds backgroundPaint from the item's mode and redraws only the preview; callers
        // invalidate the canvas themselves. A mode outside 0 to 3 leaves the paint exactly as it
        // was.
        if (clipItem.backgroundMode == 3) {
            // Transparent with no shader. The preview's draw listener then draws its crossed box
            // instead of a fill.
            backgroundPaint.setColor(0x00000000);
            backgroundPaint.setShader(null);
        } else if (clipItem.backgroundMode == 0) {
            // Takes the color from clipView's current active item, not from clipItem. These are
            // the same object as long as the active item has not changed since setClipView.
            backgroundPaint.setColor(clipView.getActiveClipItem().backgroundColor);
            backgroundPaint.setShader(null);
        } else if (clipItem.backgroundMode == 1) {
            // Opaque white, because a Paint's alpha is applied to what its shader produces; a
            // transparent color left from none mode would otherwise hide the gradient.
            backgroundPaint.setColor(0xFFFFFFFF);
            // Direction 0 runs the gradient horizontally along y = 10 across the preview's current
            // width; any other value runs it vertically along x = 10. With null positions the
            // colors are spaced evenly: three colors over a width of 300 put stops at 0, 150 and
            // 300, and REPEAT tiles the gradient beyond those ends.
            if (clipItem.backgroundGradientDirection == 0) {
                backgroundPaint.setShader(new LinearGradient(0, 10,
                        backgroundPreview.getWidth(), 10,
                        clipItem.backgroundGradientColors, null, Shader.TileMode.REPEAT));
            } else {
                backgroundPaint.setShader(new LinearGradient(10, 0,
                        10, backgroundPreview.getHeight(),
                        clipItem.backgroundGradientColors, null, Shader.TileMode.REPEAT));
            }
        } else if (clipItem.backgroundMode == 2) {
            // With no bitmap the paint keeps whatever color and shader it already had, for example
            // the gradient from the previous mode.
            if (clipItem.backgroundPatternBitmap != null) {
                backgroundPaint.setColor(0xFFFFFFFF);
                // Tiles the pattern bitmap in both directions from the preview's origin.
                backgroundPaint.setShader(new BitmapShader(clipItem.backgroundPatternBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        }
        // Only the preview is redrawn here because the paint is used by the preview alone.
        backgroundPreview.invalidate();
    }

    private void updateTextPaint() {
        // Same mode mapping as updateBackgroundPaint, applied to the text fill fields. Here color
        // mode reads clipItem.textColor directly rather than going through the active item.
        if (clipItem.textMode == 3) {
            textPaint.setShader(null);
            textPaint.setColor(0x00000000);
        } else if (clipItem.textMode == 0) {
            textPaint.setShader(null);
            textPaint.setColor(clipItem.textColor);
        } else if (clipItem.textMode == 1) {
            textPaint.setColor(0xFFFFFFFF);
            // The gradient spans the preview's size at the moment of this call. It is rebuilt only
            // when updateTextPaint runs again.
            if (clipItem.textGradientDirection == 0) {
                textPaint.setShader(new LinearGradient(0, 10,
                        textPreview.getWidth(), 10,
                        clipItem.textGradientColors, null, Shader.TileMode.REPEAT));
            } else {
                textPaint.setShader(new LinearGradient(10, 0,
                        10, textPreview.getHeight(),
                        clipItem.textGradientColors, null, Shader.TileMode.REPEAT));
            }
        } else if (clipItem.textMode == 2) {
            // A missing text pattern bitmap leaves textPaint as it was.
            if (clipItem.textPatternBitmap != null) {
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setShader(new BitmapShader(clipItem.textPatternBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        }
        textPreview.invalidate();
    }

    private void updateStrokePaint() {
        // Same mode mapping for the stroke fields. Like the background, color mode reads the color
        // through clipView.getActiveClipItem().
        if (clipItem.strokeMode == 3) {
            strokePaint.setColor(0x00000000);
            strokePaint.setShader(null);
        } else if (clipItem.strokeMode == 0) {
            strokePaint.setColor(clipView.getActiveClipItem().strokeColor);
            strokePaint.setShader(null);
        } else if (clipItem.strokeMode == 1) {
            strokePaint.setColor(0xFFFFFFFF);
            if (clipItem.strokeGradientDirection == 0) {
                strokePaint.setShader(new LinearGradient(0, 10,
                        strokePreview.getWidth(), 10,
                        clipItem.strokeGradientColors, null, Shader.TileMode.REPEAT));
            } else {
                strokePaint.setShader(new LinearGradient(10, 0,
                        10, strokePreview.getHeight(),
                        clipItem.strokeGradientColors, null, Shader.TileMode.REPEAT));
            }
        } else if (clipItem.strokeMode == 2) {
            // A missing stroke pattern bitmap leaves strokePaint as it was.
            if (clipItem.strokePatternBitmap != null) {
                strokePaint.setColor(0xFFFFFFFF);
                strokePaint.setShader(new BitmapShader(clipItem.strokePatternBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        }
        strokePreview.invalidate();
    }

    /**
     * Opens the saved-style picker. Choosing a style overwrites the item from its JSON, redraws
     * the canvas and closes both the picker and this dialog.
     */
    private void showSelectStyleDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        final SelectStyleDialog selectStyleDialog = new SelectStyleDialog();
        selectStyleDialog.setListener(new SelectStyleDialog.StyleSelectListener() {
            @Override
            public void onStyleSelected(String clipStyleJsonString) {
                // Loads into the same object the panels edit, so the canvas shows the loaded style
                // without the item being replaced.
                clipItem.loadFromJsonString(clipStyleJsonString, true);
                clipView.invalidate();
                selectStyleDialog.dismiss();
                // This dialog is closed with dismiss(), which does not trigger onCancel, so
                // clipView.setInEditMode(false) is not called on this path.
                StyleFragment.this.dismiss();
            }
        });
        selectStyleDialog.show(fm, SelectStyleDialog.class.getName());
    }

    /**
     * Stores the item's JSON in a 20-slot ring in the private "style" preferences. "index" is the
     * next slot to write and "num" is how many slots hold a style, capped at 20, so once the ring
     * is full each save overwrites the oldest entry.
     */
    private void saveStyle() {
        String styleStr = clipItem.toJsonString();
        SharedPreferences sp = getActivity().getSharedPreferences("style",
                Context.MODE_PRIVATE);
        int num = sp.getInt("num", 0);
        int index = sp.getInt("index", 0);
        SharedPreferences.Editor editor = sp.edit();
        // Keys run from Style0 to Style19.
        editor.putString("Style" + index, styleStr);
        index++;
        // Example: with index 19 and num 20, the style goes to Style19, index wraps to 0 and num
        // stays 20, so the next save replaces Style0.
        if (index >= 20) {
            index = 0;
        }
        editor.putInt("index", index);
        if (num < 20) {
            num++;
            editor.putInt("num", num);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the toast can appear before the write finishes.
        editor.apply();
        Toast.makeText(getActivity(), R.string.styels_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills tabOffsets from the measured tab widths the first time it is called. Later calls
     * return at once, so the stored values stay fixed even if tab widths change afterwards.
     */
    private void computeTabOffsets() {
        if (tabOffsets == null) {
            tabOffsets = new int[12];
            tabOffsets[0] = textStyleButton.getWidth();
            tabOffsets[1] = 0;

            tabOffsets[2] = strokeStyleButton.getWidth();
            // Each tab's left edge is the previous tab's left edge plus the previous tab's width.
            // This assumes the tabs sit side by side from x 0 with no gaps. Example: widths 100,
            // 120 and 90 give left edges 0, 100 and 220.
            tabOffsets[3] = tabOffsets[0] + tabOffsets[1];

            tabOffsets[4] = shadowStyleButton.getWidth();
            tabOffsets[5] = tabOffsets[2] + tabOffsets[3];

            tabOffsets[6] = glowStyleButton.getWidth();
            tabOffsets[7] = tabOffsets[4] + tabOffsets[5];

            tabOffsets[8] = embossStyleButton.getWidth();
            tabOffsets[9] = tabOffsets[6] + tabOffsets[7];

            tabOffsets[10] = backgroundStyleButton.getWidth();
            tabOffsets[11] = tabOffsets[8] + tabOffsets[9];
        }
    }

    /**
     * Looks up the text fill controls in v, checks the radio that matches the current mode, builds
     * textPaint and attaches the handlers. clipItem must already be set.
     */
    private void initTextPanel(View v) {
        textFillNoneRadio = (RadioButton) v.findViewById(R.id.text_fill_width_none);
        textFillColorRadio = (RadioButton) v.findViewById(R.id.text_fill_width_color);
        textFillGradientRadio = (RadioButton) v.findViewById(R.id.text_fill_width_gradient);
        textFillPatternRadio = (RadioButton) v.findViewById(R.id.text_fill_width_pattern);

        textPreview = (MyView) v.findViewById(R.id.text_set_preview);

        // For textMode 0 to 3 exactly one radio ends up checked; any other value leaves all four
        // unchecked. These run before the click listeners are attached.
        textFillNoneRadio.setChecked(clipItem.textMode == 3);
        textFillColorRadio.setChecked(clipItem.textMode == 0);
        textFillGradientRadio.setChecked(clipItem.textMode == 1);
        textFillPatternRadio.setChecked(clipItem.textMode == 2);

        // The paint must exist before the preview's draw listener, attached below, can draw with
        // it.
        textPaint = new Paint();
        updateTextPaint();

        textFillNoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each fill radio unchecks the other three itself so that only one stays checked.
                // It then stores the mode, redraws the canvas and rebuilds the preview paint.
                textFillNoneRadio.setChecked(true);
                textFillColorRadio.setChecked(false);
                textFillGradientRadio.setChecked(false);
                textFillPatternRadio.setChecked(false);
                clipItem.textMode = 3;
                clipView.invalidate();
                updateTextPaint();
            }
        });
        textFillColorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textFillNoneRadio.setChecked(false);
                textFillColorRadio.setChecked(true);
                textFillGradientRadio.setChecked(false);
                textFillPatternRadio.setChecked(false);
                clipItem.textMode = 0;
                clipView.invalidate();
                updateTextPaint();
            }
        });
        textFillGradientRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textFillNoneRadio.setChecked(false);
                textFillColorRadio.setChecked(false);
                textFillGradientRadio.setChecked(true);
                textFillPatternRadio.setChecked(false);
                clipItem.textMode = 1;
                clipView.invalidate();
                updateTextPaint();
            }
        });
        textFillPatternRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textFillNoneRadio.setChecked(false);
                textFillColorRadio.setChecked(false);
                textFillGradientRadio.setChecked(false);
                textFillPatternRadio.setChecked(true);
                clipItem.textMode = 2;
                clipView.invalidate();
                updateTextPaint();
            }
        });

        // The preview has no drawing of its own; everything it shows comes from this listener
        // painting with the shared textPaint.
        textPreview.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                // Drawing to width - 1 and height - 1 keeps the outline's right and bottom lines
                // inside the view. For example, a 200 by 60 view has corners at (0,0) and
                // (199,59).
                int sw = textPreview.getWidth() - 1;
                int sh = textPreview.getHeight() - 1;
                if (clipItem.textMode == 3) {
                    // No fill: outlined box with a cross
                    textPaint.setColor(0x00000000);
                    // The transparent fill paints nothing. The black set next stays on textPaint
                    // after this draw until updateTextPaint sets a color again.
                    canvas.drawRect(0, 0, sw, sh, textPaint);

                    textPaint.setColor(0xFF000000);
                    canvas.drawLine(0, 0, sw, 0, textPaint);
                    canvas.drawLine(sw, 0, sw, sh, textPaint);
                    canvas.drawLine(sw, sh, 0, sh, textPaint);
                    canvas.drawLine(0, sh, 0, 0, textPaint);
                    canvas.drawLine(0, 0, sw, sh, textPaint);
                    canvas.drawLine(sw, 0, 0, sh, textPaint);
                } else {
                    // In the other modes the box is filled with whatever color or shader
                    // updateTextPaint last placed on the paint.
                    canvas.drawRect(0, 0, sw, sh, textPaint);
                }

            }
        });
        // Opens the editor that matches the active item's text mode: a color picker, a gradient
        // editor or a pattern list. Mode 3 (none) opens nothing.
        textPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (clipView.getActiveClipItem().textMode == 0) {
                    PickColorDialog colorDialog = new PickColorDialog();
                    // The picker starts at the current color, and the picked color is written
                    // straight into the item.
                    colorDialog.setColor(clipItem.textColor);
                    colorDialog.setListener(new PickColorDialog.ColorPickListener() {
                        @Override
                        public void onColorPicked(int color) {
                            clipItem.textColor = color;
                            clipView.invalidate();
                            updateTextPaint();
                        }
                    });
                    colorDialog.show(fm, PickColorDialog.class.getName());
                } else if (clipView.getActiveClipItem().textMode == 1) {
                    GradientDialog gradientPickDialog = new GradientDialog();
                    // The gradient editor starts from the current colors and direction.
                    gradientPickDialog.setGradient(clipItem.textGradientColors,
                            clipItem.textGradientDirection);
                    gradientPickDialog.setGradientListener(new GradientDialog.OnGradientSelectedListener() {
                        @Override
                        public void onGradientSelected(int[] colors, int num, int direction) {
                            // Copies the first num entries into a new array of length num, so any
                            // extra entries in colors are dropped; for example, a 5-entry array
                            // with num 3 keeps three colors. num must not exceed colors.length, or
                            // the copy throws.
                            clipItem.textGradientColors = new int[num];

                            for (int i = 0; i < num; i++) {
                                clipItem.textGradientColors[i] = colors[i];
                            }

                            clipItem.textGradientDirection = direction;
                            clipView.invalidate();
                            updateTextPaint();
                        }
                    });
                    gradientPickDialog.show(fm, GradientDialog.class.getName());
                } else if (clipView.getActiveClipItem().textMode == 2) {
                    SelectPatternDialog patternDialog = new SelectPatternDialog();
                    patternDialog.setPatternListener(new SelectPatternDialog.PatternSelectListener() {
                        @Override
                        public void onPatternSelected(Bitmap b, String name) {
                            // Stores both the bitmap used for drawing and its name, and keeps the
                            // mode at pattern.
                            clipItem.textMode = 2;
                            clipItem.textPatternBitmap = b;
                            clipItem.textPatternFile = name;
                            clipView.invalidate();
                            updateTextPaint();
                        }
                    });
                    patternDialog.show(fm, SelectPatternDialog.class.getName());
                }
            }
        });

    }

    /**
     * Same setup as initTextPanel for the stroke fill, plus the stroke width seek bar.
     */
    private void initStrokePanel(View v) {
        strokeFillNoneRadio = (RadioButton) v.findViewById(R.id.stroke_fill_width_none);
        strokeFillColorRadio = (RadioButton) v.findViewById(R.id.stroke_fill_width_color);
        strokeFillGradientRadio = (RadioButton) v.findViewById(R.id.stroke_fill_width_gradient);
        strokeFillPatternRadio = (RadioButton) v.findViewById(R.id.stroke_fill_width_pattern);

        strokePreview = (MyView) v.findViewById(R.id.stroke_set_preview);
        strokeWidthSeek = (SeekBar) v.findViewById(R.id.stroke_width);
        // Setting the maximum before setProgress matters, because SeekBar clamps progress to its
        // maximum. A stored width above 40 would show as 40 while the item keeps its value until
        // the bar is moved.
        strokeWidthSeek.setMax(40);

        strokeFillNoneRadio.setChecked(clipItem.strokeMode == 3);
        strokeFillColorRadio.setChecked(clipItem.strokeMode == 0);
        strokeFillGradientRadio.setChecked(clipItem.strokeMode == 1);
        strokeFillPatternRadio.setChecked(clipItem.strokeMode == 2);
        // Set before the seek listener is attached further down, so restoring the value does not
        // write back into the item or redraw the canvas.
        strokeWidthSeek.setProgress(clipItem.strokeWidth);

        strokePaint = new Paint();
        updateStrokePaint();

        strokeFillNoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each fill radio unchecks the other three itself so that only one stays checked.
                // It then stores the mode, redraws the canvas and rebuilds strokePaint.
                strokeFillNoneRadio.setChecked(true);
                strokeFillColorRadio.setChecked(false);
                strokeFillGradientRadio.setChecked(false);
                strokeFillPatternRadio.setChecked(false);
                clipItem.strokeMode = 3;
                clipView.invalidate();
                updateStrokePaint();
            }
        });
        strokeFillColorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strokeFillNoneRadio.setChecked(false);
                strokeFillColorRadio.setChecked(true);
                strokeFillGradientRadio.setChecked(false);
                strokeFillPatternRadio.setChecked(false);
                clipItem.strokeMode = 0;
                clipView.invalidate();
                updateStrokePaint();
            }
        });
        strokeFillGradientRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strokeFillNoneRadio.setChecked(false);
                strokeFillColorRadio.setChecked(false);
                strokeFillGradientRadio.setChecked(true);
                strokeFillPatternRadio.setChecked(false);
                clipItem.strokeMode = 1;
                clipView.invalidate();
                updateStrokePaint();
            }
        });
        strokeFillPatternRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strokeFillNoneRadio.setChecked(false);
                strokeFillColorRadio.setChecked(false);
                strokeFillGradientRadio.setChecked(false);
                strokeFillPatternRadio.setChecked(true);
                clipItem.strokeMode = 2;
                clipView.invalidate();
                updateStrokePaint();
            }
        });

        strokePreview.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                // Same sizing as the text preview: the box spans width - 1 by height - 1 so its
                // outline stays inside the view.
                int sw = strokePreview.getWidth() - 1;
                int sh = strokePreview.getHeight() - 1;
                if (clipItem.strokeMode == 3) {
                    // None mode draws the same crossed black box as the text preview. strokePaint
                    // is left black until updateStrokePaint runs again.
                    strokePaint.setColor(0x00000000);
                    canvas.drawRect(0, 0, sw, sh, strokePaint);

                    strokePaint.setColor(0xFF000000);
                    canvas.drawLine(0, 0, sw, 0, strokePaint);
                    canvas.drawLine(sw, 0, sw, sh, strokePaint);
                    canvas.drawLine(sw, sh, 0, sh, strokePaint);
                    canvas.drawLine(0, sh, 0, 0, strokePaint);
                    canvas.drawLine(0, 0, sw, sh, strokePaint);
                    canvas.drawLine(sw, 0, 0, sh, strokePaint);
                } else {
                    canvas.drawRect(0, 0, sw, sh, strokePaint);
                }

            }
        });
        strokePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The mode is read from the active item. Color, gradient and pattern modes open
                // their editors, and none opens nothing.
                if (clipView.getActiveClipItem().strokeMode == 0) {
                    PickColorDialog colorDialog = new PickColorDialog();
                    colorDialog.setColor(clipItem.strokeColor);
                    colorDialog.setListener(new PickColorDialog.ColorPickListener() {
                        @Override
                        public void onColorPicked(int color) {
                            clipItem.strokeColor = color;
                            clipView.invalidate();
                            updateStrokePaint();
                        }
                    });
                    colorDialog.show(fm, PickColorDialog.class.getName());
                } else if (clipView.getActiveClipItem().strokeMode == 1) {
                    GradientDialog gradientPickDialog = new GradientDialog();
                    gradientPickDialog.setGradient(clipItem.strokeGradientColors,
                            clipItem.strokeGradientDirection);
                    gradientPickDialog.setGradientListener(new GradientDialog.OnGradientSelectedListener() {
                        @Override
                        public void onGradientSelected(int[] colors, int num, int direction) {
                            // Copies the first num picked colors into a new array of exactly num
                            // entries.
                            clipItem.strokeGradientColors = new int[num];

                            for (int i = 0; i < num; i++) {
                                clipItem.strokeGradientColors[i] = colors[i];

                            }
                            clipItem.strokeGradientDirection = direction;
                            clipView.invalidate();
                            updateStrokePaint();
                        }
                    });
                    gradientPickDialog.show(fm, GradientDialog.class.getName());
                } else if (clipView.getActiveClipItem().strokeMode == 2) {
                    SelectPatternDialog patternDialog = new SelectPatternDialog();
                    patternDialog.setPatternListener(new SelectPatternDialog.PatternSelectListener() {
                        @Override
                        public void onPatternSelected(Bitmap b, String name) {
                            clipItem.strokeMode = 2;
                            clipItem.strokePatternBitmap = b;
                            clipItem.strokePatternFile = name;
                            clipView.invalidate();
                            updateStrokePaint();
                        }
                    });
                    patternDialog.show(fm, SelectPatternDialog.class.getName());
                }
            }
        });

        strokeWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, whether from dragging or from code, and writes
                // the bar's progress (0 to 40) as the new stroke width.
                clipItem.strokeWidth = strokeWidthSeek.getProgress();
                clipView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Binds the shadow controls. Apart from the checkbox, every shadow control also turns the
     * shadow on, setting the flag both in the item and on the checkbox.
     */
    private void initShadowPanel(View v) {
        shadowPreview = (MyView) v.findViewById(R.id.shadow_preview);
        shadowDistanceSeek = (SeekBar) v.findViewById(R.id.shadow_distance);
        shadowAngleSeek = (SeekBar) v.findViewById(R.id.shadow_angle);
        shadowRadiusSeek = (SeekBar) v.findViewById(R.id.shadow_radius);
        shadowEnabledCheck = (CheckBox) v.findViewById(R.id.shadow_enabled);

        // The distance range is 0 to 30, the angle 0 to 360 and the blur radius 0 to 20. Stored
        // values above these limits are clamped on the bars.
        shadowDistanceSeek.setMax(30);
        shadowAngleSeek.setMax(360);
        shadowRadiusSeek.setMax(20);

        // All restored before any listener is attached, so opening the dialog does not force
        // shadowEnabled to true.
        shadowDistanceSeek.setProgress(clipItem.shadowDistance);
        shadowAngleSeek.setProgress(clipItem.shadowAngle);
        // The blur radius is stored as a non-integer and truncated for the bar; for example, 4.7
        // shows as 4.
        shadowRadiusSeek.setProgress((int) clipItem.shadowBlurRadius);
        shadowEnabledCheck.setChecked(clipItem.shadowEnabled);

        shadowPreview.invalidate();

        shadowEnabledCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes through the active item rather than clipItem, so the checkbox alone
                // controls whether the shadow is drawn.
                clipView.getActiveClipItem().shadowEnabled = b;
                clipView.invalidate();
            }
        });

        shadowPreview.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                int sw = shadowPreview.getWidth() - 1;
                int sh = shadowPreview.getHeight() - 1;
                // A fresh Paint for each draw, filled with the shadow color. It does not depend on
                // the shared fill paints.
                Paint paint = new Paint();
                paint.setColor(clipItem.shadowColor);
                canvas.drawRect(0, 0, sw, sh, paint);
            }
        });

        shadowPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PickColorDialog colorDialog = new PickColorDialog();
                colorDialog.setColor(clipItem.shadowColor);
                colorDialog.setListener(new PickColorDialog.ColorPickListener() {
                    @Override
                    public void onColorPicked(int color) {
                        clipItem.shadowColor = color;
                        // Picking a color also turns the shadow on.
                        clipItem.shadowEnabled = true;
                        clipView.invalidate();
                        shadowPreview.invalidate();
                        // setChecked(true) calls the checkbox listener only when the box was
                        // unchecked. That listener then sets the flag again and redraws the
                        // canvas.
                        shadowEnabledCheck.setChecked(true);
                    }
                });
                colorDialog.show(fm, PickColorDialog.class.getName());
            }
        });

        shadowDistanceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any movement, including dragging to 0, turns the shadow on. The same holds for
                // the angle and radius bars below.
                clipItem.shadowDistance = shadowDistanceSeek.getProgress();
                clipItem.shadowEnabled = true;
                clipView.invalidate();
                shadowEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        shadowAngleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                clipItem.shadowAngle = shadowAngleSeek.getProgress();
                clipItem.shadowEnabled = true;
                clipView.invalidate();
                shadowEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        shadowRadiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                clipItem.shadowBlurRadius = shadowRadiusSeek.getProgress();
                clipItem.shadowEnabled = true;
                clipView.invalidate();
                shadowEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Binds the glow controls in the same pattern as the shadow panel: the radius bar and the
     * color picker both turn the glow on, while the checkbox sets the flag either way.
     */
    private void initGlowPanel(View v) {
        glowPreview = (MyView) v.findViewById(R.id.glow_preview);
        glowRadiusSeek = (SeekBar) v.findViewById(R.id.glow_radius);
        glowEnabledCheck = (CheckBox) v.findViewById(R.id.glow_enabled);

        // Range 0 to 20. A non-integer stored radius is truncated for display, so 3.9 shows as 3.
        glowRadiusSeek.setMax(20);

        glowRadiusSeek.setProgress((int) clipItem.glowBlurRadius);
        glowEnabledCheck.setChecked(clipItem.glowEnabled);
        glowPreview.invalidate();

        // The checkbox writes to clipItem directly, and picking a color or moving the radius bar
        // also checks it.
        glowEnabledCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                clipItem.glowEnabled = b;
                clipView.invalidate();
            }
        });

        glowPreview.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                int sw = glowPreview.getWidth() - 1;
                int sh = glowPreview.getHeight() - 1;
                // A fresh Paint for each draw, filling the preview with the glow color.
                Paint paint = new Paint();
                paint.setColor(clipItem.glowColor);
                canvas.drawRect(0, 0, sw, sh, paint);
            }
        });

        glowPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PickColorDialog colorDialog = new PickColorDialog();
                colorDialog.setColor(clipItem.glowColor);
                colorDialog.setListener(new PickColorDialog.ColorPickListener() {
                    @Override
                    public void onColorPicked(int color) {
                        clipItem.glowColor = color;
                        clipItem.glowEnabled = true;
                        clipView.invalidate();
                        glowPreview.invalidate();
                        glowEnabledCheck.setChecked(true);
                    }
                });
                colorDialog.show(fm, PickColorDialog.class.getName());
            }
        });

        glowRadiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any change to the radius, programmatic or dragged, enables the glow and checks
                // the box.
                clipItem.glowBlurRadius = glowRadiusSeek.getProgress();
                clipItem.glowEnabled = true;
                clipView.invalidate();
                glowEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Binds the emboss controls. Each of the six bars writes one emboss value and turns emboss on;
     * the checkbox sets the flag either way.
     */
    private void initEmbossPanel(View v) {
        embossDirectionXSeek = (SeekBar) v.findViewById(R.id.emboss_direction_x);
        embossDirectionYSeek = (SeekBar) v.findViewById(R.id.emboss_direction_y);
        embossDirectionZSeek = (SeekBar) v.findViewById(R.id.emboss_direction_z);

        embossAmbientSeek = (SeekBar) v.findViewById(R.id.emboss_ambient);
        embossSpecularSeek = (SeekBar) v.findViewById(R.id.emboss_specular);
        embossBlurSeek = (SeekBar) v.findViewById(R.id.emboss_blurRadius);
        embossEnabledCheck = (CheckBox) v.findViewById(R.id.emboss_enabled);

        // Each direction component ranges from 0 to 10, ambient from 0 to 100 (mapped to 0.0 to
        // 1.0 below), and specular and blur from 0 to 10.
        embossDirectionXSeek.setMax(10);
        embossDirectionYSeek.setMax(10);
        embossDirectionZSeek.setMax(10);
        embossAmbientSeek.setMax(100);
        embossSpecularSeek.setMax(10);
        embossBlurSeek.setMax(10);

        // Direction components are truncated to whole numbers for display and set before the
        // listeners, so opening the dialog does not turn emboss on.
        embossDirectionXSeek.setProgress((int) clipItem.embossDirection[0]);
        embossDirectionYSeek.setProgress((int) clipItem.embossDirection[1]);
        embossDirectionZSeek.setProgress((int) clipItem.embossDirection[2]);
        // Ambient is shown as a percentage with the fraction truncated; for example, 0.35 becomes
        // 35 and 0.357 also becomes 35.
        embossAmbientSeek.setProgress((int) (clipItem.embossAmbient * 100));
        embossSpecularSeek.setProgress((int) clipItem.embossSpecular);
        embossBlurSeek.setProgress((int) clipItem.embossBlurRadius);
        embossEnabledCheck.setChecked(clipItem.embossEnabled);

        embossEnabledCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                clipItem.embossEnabled = b;
                clipView.invalidate();
            }
        });

        embossDirectionXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes into the item's direction array in place, so the item's array itself is
                // changed rather than replaced.
                clipItem.embossDirection[0] = embossDirectionXSeek.getProgress();
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        embossDirectionYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                clipItem.embossDirection[1] = embossDirectionYSeek.getProgress();
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        embossDirectionZSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                clipItem.embossDirection[2] = embossDirectionZSeek.getProgress();
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        embossAmbientSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Divides by 100.0f to turn the bar back into a fraction; progress 35 becomes
                // 0.35f, and the full range is 0.0 to 1.0.
                clipItem.embossAmbient = embossAmbientSeek.getProgress() / 100.0f;
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        embossSpecularSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Specular takes whole-number steps only, from 0 to 10.
                clipItem.embossSpecular = embossSpecularSeek.getProgress();
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        embossBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The blur radius also takes whole-number steps, 0 to 10.
                clipItem.embossBlurRadius = embossBlurSeek.getProgress();
                clipItem.embossEnabled = true;
                clipView.invalidate();
                embossEnabledCheck.setChecked(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Binds the background controls: fill mode, alignment, shape and size. The shape, alignment
     * and size controls change only the item and the canvas, never the preview or backgroundPaint.
     */
    private void initBackgroundPanel(View v) {
        backgroundNoneRadio = (RadioButton) v.findViewById(R.id.background_fill_width_none);
        backgroundColorRadio = (RadioButton) v.findViewById(R.id.background_fill_width_color);
        backgroundGradientRadio = (RadioButton) v.findViewById(R.id.background_fill_width_gradient);
        backgroundPatternRadio = (RadioButton) v.findViewById(R.id.background_fill_width_pattern);

        backgroundPreview = (MyView) v.findViewById(R.id.background_set_preview);

        backgroundAlignLeftRadio = (RadioButton) v.findViewById(R.id.background_align_left);
        backgroundAlignMiddleRadio = (RadioButton) v.findViewById(R.id.background_align_middle);
        backgroundAlignRightRadio = (RadioButton) v.findViewById(R.id.background_align_right);

        backgroundShapeRectRadio = (RadioButton) v.findViewById(R.id.background_shape_rect);
        backgroundShapeRoundRectRadio = (RadioButton) v.findViewById(R.id.background_shape_roundrect);
        backgroundShapeOvalRadio = (RadioButton) v.findViewById(R.id.background_shape_oval);

        backgroundWidthSeek = (SeekBar) v.findViewById(R.id.background_width);
        backgroundHeightSeek = (SeekBar) v.findViewById(R.id.background_height);

        // Width and height each range from 0 to 200. Stored values above 200 are clamped on the
        // bars.
        backgroundWidthSeek.setMax(200);
        backgroundHeightSeek.setMax(200);

        backgroundNoneRadio.setChecked(clipItem.backgroundMode == 3);
        backgroundColorRadio.setChecked(clipItem.backgroundMode == 0);
        backgroundGradientRadio.setChecked(clipItem.backgroundMode == 1);
        backgroundPatternRadio.setChecked(clipItem.backgroundMode == 2);

        // Align: 0 left, 1 middle, 2 right
        backgroundAlignLeftRadio.setChecked(clipItem.backgroundAlign == 0);
        // Exactly one alignment radio is checked when backgroundAlign is 0 to 2; any other value
        // leaves all three unchecked.
        backgroundAlignMiddleRadio.setChecked(clipItem.backgroundAlign == 1);
        backgroundAlignRightRadio.setChecked(clipItem.backgroundAlign == 2);

        // Shape: 0 rect, 1 round rect, 2 oval
        backgroundShapeRectRadio.setChecked(clipItem.backgroundShape == 0);
        // Exactly one shape radio is checked when backgroundShape is 0 to 2.
        backgroundShapeRoundRectRadio.setChecked(clipItem.backgroundShape == 1);
        backgroundShapeOvalRadio.setChecked(clipItem.backgroundShape == 2);

        // Restored before the seek listeners are attached, so the item is not written on open.
        backgroundWidthSeek.setProgress(clipItem.backgroundWidth);
        backgroundHeightSeek.setProgress(clipItem.backgroundHeight);

        backgroundPaint = new Paint();
        updateBackgroundPaint();

        backgroundNoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each fill radio unchecks the other three itself so that only one stays checked,
                // then stores the mode and rebuilds backgroundPaint.
                backgroundNoneRadio.setChecked(true);
                backgroundColorRadio.setChecked(false);
                backgroundGradientRadio.setChecked(false);
                backgroundPatternRadio.setChecked(false);
                clipItem.backgroundMode = 3;
                clipView.invalidate();
                updateBackgroundPaint();
            }
        });
        backgroundColorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundNoneRadio.setChecked(false);
                backgroundColorRadio.setChecked(true);
                backgroundGradientRadio.setChecked(false);
                backgroundPatternRadio.setChecked(false);
                clipItem.backgroundMode = 0;
                clipView.invalidate();
                updateBackgroundPaint();
            }
        });

        backgroundGradientRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundNoneRadio.setChecked(false);
                backgroundColorRadio.setChecked(false);
                backgroundGradientRadio.setChecked(true);
                backgroundPatternRadio.setChecked(false);
                clipItem.backgroundMode = 1;
                clipView.invalidate();
                updateBackgroundPaint();
            }
        });
        backgroundPatternRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundNoneRadio.setChecked(false);
                backgroundColorRadio.setChecked(false);
                backgroundGradientRadio.setChecked(false);
                backgroundPatternRadio.setChecked(true);
                clipItem.backgroundMode = 2;
                clipView.invalidate();
                updateBackgroundPaint();
            }
        });

        backgroundShapeRectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shape radios keep their own group exclusive by hand as well. The preview always
                // draws a rectangle, so only the canvas is redrawn.
                backgroundShapeRectRadio.setChecked(true);
                backgroundShapeRoundRectRadio.setChecked(false);
                backgroundShapeOvalRadio.setChecked(false);
                clipItem.backgroundShape = 0;
                clipView.invalidate();
            }
        });
        backgroundShapeRoundRectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundShapeRectRadio.setChecked(false);
                backgroundShapeRoundRectRadio.setChecked(true);
                backgroundShapeOvalRadio.setChecked(false);
                clipItem.backgroundShape = 1;
                clipView.invalidate();
            }
        });
        backgroundShapeOvalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundShapeRectRadio.setChecked(false);
                backgroundShapeRoundRectRadio.setChecked(false);
                backgroundShapeOvalRadio.setChecked(true);
                clipItem.backgroundShape = 2;
                clipView.invalidate();
            }
        });

        backgroundAlignLeftRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alignment radios follow the same by-hand exclusivity and redraw only the canvas.
                backgroundAlignLeftRadio.setChecked(true);
                backgroundAlignMiddleRadio.setChecked(false);
                backgroundAlignRightRadio.setChecked(false);
                clipItem.backgroundAlign = 0;
                clipView.invalidate();
            }
        });
        backgroundAlignMiddleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundAlignLeftRadio.setChecked(false);
                backgroundAlignMiddleRadio.setChecked(true);
                backgroundAlignRightRadio.setChecked(false);
                clipItem.backgroundAlign = 1;
                clipView.invalidate();
            }
        });
        backgroundAlignRightRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundAlignLeftRadio.setChecked(false);
                backgroundAlignMiddleRadio.setChecked(false);
                backgroundAlignRightRadio.setChecked(true);
                clipItem.backgroundAlign = 2;
                clipView.invalidate();
            }
        });

        backgroundPreview.setOnOwnEnentLister(new MyView.DrawListener() {
            @Override
            public void draw(Canvas canvas) {
                // Same sizing and none-mode crossed box as the other fill previews, here painted
                // with backgroundPaint.
                int sw = backgroundPreview.getWidth() - 1;
                int sh = backgroundPreview.getHeight() - 1;
                if (clipItem.backgroundMode == 3) {
                    backgroundPaint.setColor(0x00000000);
                    canvas.drawRect(0, 0, sw, sh, backgroundPaint);

                    backgroundPaint.setColor(0xFF000000);
                    canvas.drawLine(0, 0, sw, 0, backgroundPaint);
                    canvas.drawLine(sw, 0, sw, sh, backgroundPaint);
                    canvas.drawLine(sw, sh, 0, sh, backgroundPaint);
                    canvas.drawLine(0, sh, 0, 0, backgroundPaint);
                    canvas.drawLine(0, 0, sw, sh, backgroundPaint);
                    canvas.drawLine(sw, 0, 0, sh, backgroundPaint);
                } else {
                    canvas.drawRect(0, 0, sw, sh, backgroundPaint);
                }

            }
        });

        backgroundPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Unlike the text and stroke previews, this one reads the mode from clipItem
                // rather than from the active item.
                if (clipItem.backgroundMode == 0) {
                    PickColorDialog colorDialog = new PickColorDialog();
                    colorDialog.setColor(clipItem.backgroundColor);
                    colorDialog.setListener(new PickColorDialog.ColorPickListener() {
                        @Override
                        public void onColorPicked(int color) {
                            clipItem.backgroundColor = color;
                            clipView.invalidate();
                            updateBackgroundPaint();
                        }
                    });
                    colorDialog.show(fm, PickColorDialog.class.getName());
                } else if (clipItem.backgroundMode == 1) {
                    GradientDialog gradientPickDialog = new GradientDialog();
                    gradientPickDialog.setGradient(clipItem.backgroundGradientColors,
                            clipItem.backgroundGradientDirection);
                    gradientPickDialog.setGradientListener(new GradientDialog.OnGradientSelectedListener() {
                        @Override
                        public void onGradientSelected(int[] colors, int num, int direction) {
                            // Copies the first num picked colors into a new array of exactly num
                            // entries. num must not exceed colors.length.
                            clipItem.backgroundGradientColors = new int[num];

                            for (int i = 0; i < num; i++) {
                                clipItem.backgroundGradientColors[i] = colors[i];
                            }

                            clipItem.backgroundGradientDirection = direction;
                            clipView.invalidate();
                            updateBackgroundPaint();
                        }
                    });
                    gradientPickDialog.show(fm, GradientDialog.class.getName());
                } else if (clipItem.backgroundMode == 2) {
                    SelectPatternDialog patternDialog = new SelectPatternDialog();
                    patternDialog.setPatternListener(new SelectPatternDialog.PatternSelectListener() {
                        @Override
                        public void onPatternSelected(Bitmap b, String name) {
                            clipItem.backgroundMode = 2;
                            clipItem.backgroundPatternBitmap = b;
                            clipItem.backgroundPatternFile = name;
                            clipView.invalidate();
                            updateBackgroundPaint();
                        }
                    });
                    patternDialog.show(fm, SelectPatternDialog.class.getName());
                }
            }
        });

        backgroundWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the bar's 0 to 200 progress as the background width on every change.
                clipItem.backgroundWidth = backgroundWidthSeek.getProgress();
                clipView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backgroundHeightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the bar's 0 to 200 progress as the background height on every change.
                clipItem.backgroundHeight = backgroundHeightSeek.getProgress();
                clipView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // Index 9 shows the text panel without moving the hint line (used before layout)
    private void showPanel(int showIndex) {

        // Cases 0 to 5 show text, stroke, shadow, glow, emboss and background, in tab order. The
        // underline step below indexes tabOffsets with showIndex * 2, so callers may pass only 0
        // to 5 or 9; any other value changes no visibility and then indexes outside the array.
        switch (showIndex) {
            case 0:
            case 9:
                textStylePanel.setVisibility(View.VISIBLE);
                strokeStylePanel.setVisibility(View.GONE);
                shadowStylePanel.setVisibility(View.GONE);
                glowStylePanel.setVisibility(View.GONE);
                embossStylePanel.setVisibility(View.GONE);
                backgroundStylePanel.setVisibility(View.GONE);
                break;
            case 1:
                textStylePanel.setVisibility(View.GONE);
                strokeStylePanel.setVisibility(View.VISIBLE);
                shadowStylePanel.setVisibility(View.GONE);
                glowStylePanel.setVisibility(View.GONE);
                embossStylePanel.setVisibility(View.GONE);
                backgroundStylePanel.setVisibility(View.GONE);
                break;
            case 2:
                textStylePanel.setVisibility(View.GONE);
                strokeStylePanel.setVisibility(View.GONE);
                shadowStylePanel.setVisibility(View.VISIBLE);
                glowStylePanel.setVisibility(View.GONE);
                embossStylePanel.setVisibility(View.GONE);
                backgroundStylePanel.setVisibility(View.GONE);
                break;
            case 3:
                textStylePanel.setVisibility(View.GONE);
                strokeStylePanel.setVisibility(View.GONE);
                shadowStylePanel.setVisibility(View.GONE);
                glowStylePanel.setVisibility(View.VISIBLE);
                embossStylePanel.setVisibility(View.GONE);
                backgroundStylePanel.setVisibility(View.GONE);
                break;
            case 4:
                textStylePanel.setVisibility(View.GONE);
                strokeStylePanel.setVisibility(View.GONE);
                shadowStylePanel.setVisibility(View.GONE);
                glowStylePanel.setVisibility(View.GONE);
                embossStylePanel.setVisibility(View.VISIBLE);
                backgroundStylePanel.setVisibility(View.GONE);

                break;
            case 5:
                textStylePanel.setVisibility(View.GONE);
                strokeStylePanel.setVisibility(View.GONE);
                shadowStylePanel.setVisibility(View.GONE);
                glowStylePanel.setVisibility(View.GONE);
                embossStylePanel.setVisibility(View.GONE);
                backgroundStylePanel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        if (showIndex != 9) {
            // Called here rather than at creation, because by the time a tab is clicked the tabs
            // have been laid out and report real widths.
            computeTabOffsets();
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) hintLine.getLayoutParams();
            // The underline is insetted 10 px on each side of its tab: its width is the tab width
            // minus 20 and it starts 10 px inside the tab's left edge. Example: a tab 120 wide at
            // left 220 gives an underline 100 wide with leftMargin 230.
            params.width = tabOffsets[showIndex * 2] - 20;
            params.leftMargin = tabOffsets[showIndex * 2 + 1] + 10;
            hintLine.setLayoutParams(params);
        }
    }

    /**
     * Must be called before the dialog is created. It captures the active item once, so clipItem
     * does not follow a later change of clipView's active item.
     */
    public void setClipView(ClipView clipView) {
        this.clipView = clipView;
        clipItem = this.clipView.getActiveClipItem();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on the back key or a touch outside, both enabled in onCreateDialog, and takes the
        // canvas out of edit mode before the default cancel handling.
        clipView.setInEditMode(false);
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no item: the canvas it edited is gone.
        if (clipItem == null) {
            // Turning off showsDialog before returning null keeps DialogFragment from trying to
            // use a dialog that does not exist.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent; the window's size and position are set on the dialog further
        // down.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_style, null);

        textStyleButton = (TextView) v.findViewById(R.id.text_style_button);
        strokeStyleButton = (TextView) v.findViewById(R.id.stroke_style_button);
        shadowStyleButton = (TextView) v.findViewById(R.id.shadow_style_button);
        glowStyleButton = (TextView) v.findViewById(R.id.glow_style_button);
        embossStyleButton = (TextView) v.findViewById(R.id.emboss_style_button);
        backgroundStyleButton = (TextView) v.findViewById(R.id.background_style_button);
        patternStyleButton = (Button) v.findViewById(R.id.pattern_style_button);
        saveStyleButton = (Button) v.findViewById(R.id.save_style_button);
        hintLine = v.findViewById(R.id.hint_line);

        // The six tab labels map to indices 0 to 5. Their order must match both showPanel's cases
        // and the pairs built in computeTabOffsets.
        textStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(0);
            }
        });
        strokeStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(1);
            }
        });
        shadowStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(2);
            }
        });
        glowStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(3);
            }
        });
        embossStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(4);
            }
        });
        backgroundStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(5);
            }
        });
        patternStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectStyleDialog();
            }
        });
        saveStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStyle();
            }
        });


        // The panels must be looked up before any showPanel call, including the showPanel(9) at
        // the end.
        textStylePanel = v.findViewById(R.id.text_style_panel);
        strokeStylePanel = v.findViewById(R.id.stroke_style_panel);
        shadowStylePanel = v.findViewById(R.id.shadow_style_panel);
        glowStylePanel = v.findViewById(R.id.glow_style_panel);
        embossStylePanel = v.findViewById(R.id.emboss_style_panel);
        backgroundStylePanel = v.findViewById(R.id.background_style_panel);

        // Each init method reads its controls from v and its starting values from clipItem. All of
        // them depend on the null check above.
        initTextPanel(v);
        initStrokePanel(v);
        initShadowPanel(v);
        initGlowPanel(v);
        initEmbossPanel(v);
        initBackgroundPanel(v);

        dialog.setContentView(v);
        // Cancelable and closed by an outside touch, so both of these end in onCancel.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchored to the bottom at full screen width, with height following the content.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        // The tabs have not been measured yet, so 9 shows the text panel without moving the
        // underline. The underline keeps its size from the layout until the first tab click.
        showPanel(9);

        return dialog;
    }
}
