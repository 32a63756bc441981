/*
 * Runs a bottom-anchored panel that edits the clipping path of the clip view's active item:
 * rectangle, arc, or a user-drawn path. setClipView must run before the dialog is shown, because
 * it captures the item that every handler reads and writes. Controls are filled from the item's
 * saved fields before any listener is attached. After that, each radio, switch or seekbar change
 * writes the item's fields, rebuilds the Path through updatePath, and redraws the clip view. The
 * define-path button hands control back to the clip view so the user can draw points on it.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.util.ArrayList;

public class MorphFragment extends DialogFragment {
	private LinearLayout arcAngleLayout;
	private LinearLayout heightLineLayout;
	private LinearLayout userDefineLayout;
	private Button definePathButton;
	private LinearLayout widthLineLayout;
	private ClipView clipView;
	/**
	 * The item being edited; pathType, sizes, angles, path and usePath are written straight into
	 * it, so settings persist after the dialog closes.
	 */
	private PicTextItem clipItem;
	private RadioButton pathRectRadio;
	private SeekBar pathWidthSeek;
	private SeekBar pathHeightSeek;
	private SeekBar pathAngleStartSeek;
	private SeekBar pathAngleEndSeek;
	private Switch pathEnabledSwitch;
	private RadioButton pathArcRadio;
	private RadioButton pathUserRadio;

	/**
	 * Builds a fresh Path from the current controls on every call and always sets usePath, even
	 * when no branch adds anything to the path.
	 */
	private void updatePath() {
		Path path = new Path();
		int width = pathWidthSeek.getProgress();
		int height = pathHeightSeek.getProgress();
		if (pathRectRadio.isChecked()) {
			// Corner radii are a third of each side, using integer division: a 300x150 rectangle
			// gets radii 100 and 50.
			path.addRoundRect(new RectF(0, 0, width, height), width / 3, height / 3, Path.Direction.CW);
		} else if (this.pathArcRadio.isChecked()) {
			int startAngle = pathAngleStartSeek.getProgress();
			int endAngle = pathAngleEndSeek.getProgress();
			// Path.addArc takes a sweep angle, so the end value is the arc length in degrees from
			// the start. Start 90, end 180 runs clockwise from the bottom of the oval, through its
			// left side, to its top.
			path.addArc(new RectF(0, 0, width, height), startAngle, endAngle);
		} else if (this.pathUserRadio.isChecked()) {
			// Points are stored as x,y pairs; smooth them with quadratic curves through the midpoints
			ArrayList<Float> points = clipItem.pathPoints;
			// Fewer than three stored floats leave the path empty, but updatePath still marks it
			// as in use.
			if (points.size() > 2) {
				float oldx = points.get(0);
				float oldy = points.get(1);
				path.moveTo(oldx, oldy);
				for (int i = 0; i < points.size(); i += 2) {
					float x = points.get(i);
					float y = points.get(i + 1);
					// Each segment uses the previous point as its control point and ends halfway
					// to the next point. From (0,0) toward (10,20), the segment ends at (5,10).
					path.quadTo(oldx, oldy, (oldx + x) / 2, (oldy + y) / 2);
					oldx = x;
					oldy = y;
				}
				// Closes the shape with a straight line back to the first stored point.
				path.lineTo(points.get(0), points.get(1));
			}
		}
		clipItem.path = path;
		clipItem.usePath = true;
	}

	/**
	 * Captures whichever item is active at this moment; later changes of the active item are not
	 * seen by this dialog.
	 */
	public void setClipView(ClipView view) {
		this.clipView = view;
		clipItem = this.clipView.getActiveClipItem();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back press or an outside touch ends the view's edit mode. Closing through dismiss(), as
		// the define-path button does, never reaches this method.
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
		Dialog dialog = new Dialog(getActivity(),R.style.BottomFragmentDialog);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.fragment_morph, null);

		pathRectRadio = (RadioButton) contentView
				.findViewById(R.id.path_rect);
		pathArcRadio = (RadioButton) contentView
				.findViewById(R.id.path_arc);
		pathUserRadio = (RadioButton) contentView
				.findViewById(R.id.path_user_define);

		pathWidthSeek = (SeekBar) contentView.findViewById(R.id.path_width);
		pathHeightSeek = (SeekBar) contentView.findViewById(R.id.path_height);
		pathEnabledSwitch = (Switch) contentView
				.findViewById(R.id.path_enabled);
		pathAngleStartSeek = (SeekBar) contentView
				.findViewById(R.id.path_angle_start);
		pathAngleEndSeek = (SeekBar) contentView.findViewById(R.id.path_angle_end);
		arcAngleLayout = (LinearLayout) contentView.findViewById(R.id.path_arc_angle);
		widthLineLayout = (LinearLayout) contentView.findViewById(R.id.path_width_line);
		heightLineLayout = (LinearLayout) contentView.findViewById(R.id.path_height_line);
		userDefineLayout = (LinearLayout) contentView.findViewById(R.id.user_define);
		
		arcAngleLayout.setVisibility(View.INVISIBLE);
		userDefineLayout.setVisibility(View.GONE);
		pathAngleStartSeek.setMax(360);
		pathAngleEndSeek.setMax(360);
		// Maximums are set before the progress values because SeekBar clamps progress to its max.
		// The limits are the clip view's current pixel size.
		pathWidthSeek.setMax(clipView.getWidth());
		pathHeightSeek.setMax(clipView.getHeight());
		// These setters run before any listener is attached, so filling the controls cannot
		// rewrite the item or rebuild its path.
		pathEnabledSwitch.setChecked(clipItem.usePath);
		pathRectRadio.setChecked(clipItem.pathType == 0);
		pathArcRadio.setChecked(clipItem.pathType == 1);
		pathUserRadio.setChecked(clipItem.pathType == 2);
		pathAngleStartSeek.setProgress(clipItem.pathAngle1);
		pathAngleEndSeek.setProgress(clipItem.pathAngle2);
		pathWidthSeek.setProgress(clipItem.pathWidth);
		pathHeightSeek.setProgress(clipItem.pathHeight);
				
		if (clipItem.pathType == 1) {
			arcAngleLayout.setVisibility(View.VISIBLE);
		} else {
			arcAngleLayout.setVisibility(View.INVISIBLE);
		}
		// Overrides the visibility set just above. A pathType outside 0 to 2 keeps the initial
		// hidden state.
		switch (clipItem.pathType) {
			case 0:
				arcAngleLayout.setVisibility(View.INVISIBLE);
				widthLineLayout.setVisibility(View.VISIBLE);
				heightLineLayout.setVisibility(View.VISIBLE);
				userDefineLayout.setVisibility(View.GONE);			
				break;
			case 1:
				arcAngleLayout.setVisibility(View.VISIBLE);
				widthLineLayout.setVisibility(View.VISIBLE);
				heightLineLayout.setVisibility(View.VISIBLE);
				userDefineLayout.setVisibility(View.GONE);			
				break;
			case 2:
				arcAngleLayout.setVisibility(View.GONE);
				widthLineLayout.setVisibility(View.GONE);
				heightLineLayout.setVisibility(View.GONE);
				userDefineLayout.setVisibility(View.VISIBLE);			
				break;
		}

		pathRectRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each radio clears the other two by hand, so exactly one path shape stays
				// selected.
				pathRectRadio.setChecked(true);
				pathArcRadio.setChecked(false);
				pathUserRadio.setChecked(false);
				arcAngleLayout.setVisibility(View.INVISIBLE);
				widthLineLayout.setVisibility(View.VISIBLE);
				heightLineLayout.setVisibility(View.VISIBLE);
				userDefineLayout.setVisibility(View.GONE);
				clipItem.pathType = 0;
				updatePath();
				// Turning the switch on fires its listener only if the switch was off, which calls
				// updatePath a second time. Either way usePath ends true.
				pathEnabledSwitch.setChecked(true);
				clipView.invalidate();
			}
		});
		pathArcRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pathRectRadio.setChecked(false);
				pathArcRadio.setChecked(true);
				pathUserRadio.setChecked(false);
				arcAngleLayout.setVisibility(View.VISIBLE);
				widthLineLayout.setVisibility(View.VISIBLE);
				heightLineLayout.setVisibility(View.VISIBLE);
				userDefineLayout.setVisibility(View.GONE);
				clipItem.pathType = 1;
				updatePath();
				pathEnabledSwitch.setChecked(true);
				clipView.invalidate();
			}
		});
		pathUserRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pathRectRadio.setChecked(false);
				pathArcRadio.setChecked(false);
				pathUserRadio.setChecked(true);
				arcAngleLayout.setVisibility(View.GONE);
				widthLineLayout.setVisibility(View.GONE);
				heightLineLayout.setVisibility(View.GONE);
				userDefineLayout.setVisibility(View.VISIBLE);
				pathEnabledSwitch.setChecked(true);
				clipItem.usePath = true;
				clipItem.pathType = 2;
				
				updatePath();
				pathEnabledSwitch.setChecked(true);
				clipView.invalidate();
			}
		});
		definePathButton = (Button) contentView.findViewById(R.id.define_path);
		definePathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts the clip view into point-drawing mode and closes the panel. Because
				// dismiss() skips onCancel, edit mode is left as it was.
				clipView.setPathDefining(true);
				dismiss();
				Toast.makeText(getActivity(), R.string.user_define_msg, Toast.LENGTH_LONG).show();
			}
		});
		pathEnabledSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean active) {
						if (active) {
							updatePath();
						} else {
							// Switching off keeps the built path on the item and only stops it
							// being used. Switching back on rebuilds the path from the controls.
							clipItem.usePath = false;
						}
						clipView.invalidate();
					}
				});
		pathWidthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Runs for every progress step while dragging, so the path is rebuilt and redrawn
				// continuously.
				clipItem.pathWidth = pathWidthSeek.getProgress();
				updatePath();
				pathEnabledSwitch.setChecked(true);
				clipView.invalidate();
			}
		});
		pathHeightSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1,
							boolean arg2) {
						clipItem.pathHeight = pathHeightSeek.getProgress();
						updatePath();
						pathEnabledSwitch.setChecked(true);
						clipView.invalidate();
					}
				});
		pathAngleStartSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1,
							boolean arg2) {
						clipItem.pathAngle1 = pathAngleStartSeek.getProgress();
						updatePath();
						pathEnabledSwitch.setChecked(true);
						clipView.invalidate();
					}
				});
		pathAngleEndSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1,
							boolean arg2) {
						clipItem.pathAngle2 = pathAngleEndSeek.getProgress();
						updatePath();
						pathEnabledSwitch.setChecked(true);
						clipView.invalidate();
					}
				});
		dialog.setContentView(contentView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Pins the window to the bottom edge at full screen width, as tall as its content.
		wlp.gravity =  Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);
		return dialog;
	}
}
