/*
 * Collects a canvas size and a background fill, then renders the new background bitmap and hands
 * it to a listener. The fill can be a solid color, a linear gradient, or a tiled pattern. The
 * current choice is kept in fillColor, gradientColors, gradientDirection and patternBitmap.
 * updatePreview reads those fields to style a paint that the preview view uses to draw itself, and
 * the OK handler reads the same fields to paint the bitmap. Tapping the preview opens the color,
 * gradient or pattern picker for the selected mode; each picker's callback stores its result and
 * refreshes the preview.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lanrilio.pictext.widget.MyView;

public class NewCanvasDialog extends DialogFragment {
	private Spinner sizeSpinner;
	private RadioButton colorRadio;
	private RadioButton gradientRadio;
	private RadioButton patternRadio;
	private MyView preview;
	private Paint paint;
	/**
	 * Fill state shared by the preview and the OK handler. gradientDirection 0 means horizontal,
	 * and any other value means vertical.
	 */
	private int fillColor = 0xFFCCCCCC;
	private int[] gradientColors = new int[] { 0xFF000000, 0xFFFFFFFF };
	private int gradientDirection = 0;
	private Bitmap patternBitmap = null;
	private NewCanvasDialog.CanvasCreatedListener listener;

	/**
	 * Reconfigures the single shared paint for the checked mode, then invalidates the preview so
	 * its draw listener repaints with that paint.
	 */
	private void updatePreview() {
		if (this.colorRadio.isChecked()) {
			paint.setColor(fillColor);
			paint.setShader(null);
		} else if (this.gradientRadio.isChecked()) {
			paint.setColor(0xFFFFFFFF);
			if (gradientDirection == 0) {
				// Horizontal gradient running across the preview's width along the line y=10.
				// Passing null positions spaces the colors evenly.
				paint.setShader(new LinearGradient(0, 10, preview.getWidth(), 10, gradientColors, null,
						Shader.TileMode.REPEAT));
			} else {
				paint.setShader(new LinearGradient(10, 0,10, preview.getHeight(), gradientColors, null,
						Shader.TileMode.REPEAT));
			}
		} else if (this.patternRadio.isChecked()) {
			if (patternBitmap != null) {
				paint.setColor(0xFFFFFFFF);
				paint.setShader(new BitmapShader(patternBitmap,
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			} else {
				// Until a pattern is picked, the preview shows plain black.
				paint.setColor(0xFF000000);
				paint.setShader(null);
			}
		}
		this.preview.invalidate();
	}

	public static interface CanvasCreatedListener {
		public void onCanvasCreated(Bitmap bitmap);
	}

	public void setListener(CanvasCreatedListener listener) {
		this.listener = listener;
	}

	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View content = inflater.inflate(R.layout.new_canvas_dialog, null);
		sizeSpinner = (Spinner) content.findViewById(R.id.canvas_size_list);
		colorRadio = (RadioButton) content.findViewById(R.id.background_fill_width_color);
		gradientRadio = (RadioButton) content.findViewById(R.id.background_fill_width_gradient);
		patternRadio = (RadioButton) content.findViewById(R.id.background_fill_width_pattern);
		preview = (MyView) content
				.findViewById(R.id.background_set_preview);
		paint = new Paint();

		sizeSpinner.setSelection(0);

		colorRadio.setChecked(true);
		gradientRadio.setChecked(false);
		patternRadio.setChecked(false);

		colorRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorRadio.setChecked(true);
				gradientRadio.setChecked(false);
				patternRadio.setChecked(false);
				updatePreview();
			}
		});
		gradientRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorRadio.setChecked(false);
				gradientRadio.setChecked(true);
				patternRadio.setChecked(false);
				updatePreview();
			}
		});
		patternRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorRadio.setChecked(false);
				gradientRadio.setChecked(false);
				patternRadio.setChecked(true);
				updatePreview();
			}
		});
		preview.setOnOwnEnentLister(new MyView.DrawListener() {
			@Override
			public void draw(Canvas canvas) {
				// Stops one pixel short of each edge, so the rectangle stays inside the view's
				// bounds.
				canvas.drawRect(0, 0, preview.getWidth() - 1, preview
						.getHeight() - 1, paint);
			}
		});
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity()
						.getSupportFragmentManager();

				if (colorRadio.isChecked()) {
					PickColorDialog dialog = new PickColorDialog();
					dialog.setColor(fillColor);
					dialog
							.setListener(new PickColorDialog.ColorPickListener() {
								@Override
								public void onColorPicked(int color) {
									fillColor = color;
									updatePreview();
								}
							});
					dialog.show(fm, PickColorDialog.class
							.getName());
				} else if (gradientRadio.isChecked()) {
					GradientDialog dialog = new GradientDialog();
					dialog.setGradient(gradientColors, gradientDirection);
					dialog
							.setGradientListener(new GradientDialog.OnGradientSelectedListener() {
								@Override
								public void onGradientSelected(int[] colors,
										int colorCount, int direction) {
									// Copies only the first colorCount entries, since the picker's
									// array may be longer than the number of colors in use.
									gradientColors = new int[colorCount];
									for (int i = 0; i < colorCount; i++) {
										gradientColors[i] = colors[i];
									}
									gradientDirection = direction;
									updatePreview();
								}
							});
					dialog.show(fm, GradientDialog.class
							.getName());
				} else if (patternRadio.isChecked()) {
					SelectPatternDialog dialog = new SelectPatternDialog();
					dialog.setPatternListener(new SelectPatternDialog.PatternSelectListener(){
						@Override
						public void onPatternSelected(Bitmap bitmap,
								String patternName) {
							patternBitmap = bitmap;
							updatePreview();
						}});
					dialog.show(fm, SelectPatternDialog.class.getName());
				}
			}
		});
		// The color radio is checked at this point, so only the solid fill is set, and the
		// preview's size, unknown before layout, is not read.
		updatePreview();
		return new AlertDialog.Builder(
				getActivity()).setView(content).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							String sizeStr = (String) sizeSpinner.getSelectedItem();
							// Spinner entries are expected in the form WIDTHXHEIGHT: "800X600"
							// gives 800 by 600. An entry without an X, or with a non-numeric part,
							// throws before any bitmap is made.
							String[] whStr = sizeStr.split("X");
							int width = Integer.parseInt(whStr[0]);
							int height = Integer.parseInt(whStr[1]);						
							
							Paint paint = new Paint();
							Bitmap bmp = Bitmap.createBitmap(width, height,
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bmp);							
							if (colorRadio.isChecked()) {
								// A solid fill needs no paint; every pixel is set to the chosen
								// color directly.
								bmp.eraseColor(fillColor);
							} else if (gradientRadio.isChecked()) {
								if (gradientDirection == 0) {
									paint.setShader(new LinearGradient(0, 10, width, 10, gradientColors, null,
											Shader.TileMode.REPEAT));
								} else {
									paint.setShader(new LinearGradient(10, 0,10, height, gradientColors, null,
											Shader.TileMode.REPEAT));
								}
								canvas.drawRect(0,0,width,height,paint);
							} else if (patternRadio.isChecked()) {
								if (patternBitmap != null) {
									paint.setColor(0xFFFFFFFF);
									paint.setShader(new BitmapShader(patternBitmap,
											Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
								} 
								// With no pattern chosen, the new Paint keeps its default black
								// color, matching the preview.
								canvas.drawRect(0,0,width,height,paint);
							}
							// When no listener is set the whole branch is skipped, so pressing OK
							// just closes the dialog.
							listener.onCanvasCreated(bmp);
						}
						
					}
				}).setNegativeButton(
				android.R.string.cancel, null).create();		
	}
}
