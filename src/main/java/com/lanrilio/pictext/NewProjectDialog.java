/*
 * Asks the user whether a new project starts from an image or from a blank canvas, reports the
 * choice as an integer type code to an optional listener, and closes the dialog.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class NewProjectDialog extends DialogFragment {
	private Button imageButton;
	private Button canvasButton;
	private NewProjectDialog.ProjectTypeListener listener;
	public static interface ProjectTypeListener {
		public void onProjectTypeSelected(int type);
	}
	public void setListener(NewProjectDialog.ProjectTypeListener listner) {
		this.listener = listner;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(R.layout.new_project_dailog, null);
		imageButton = (Button) contentView
				.findViewById(R.id.project_image);
		canvasButton = (Button) contentView
				.findViewById(R.id.project_canvas);

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Type 0 stands for the image button; the canvas button reports 1.
					listener.onProjectTypeSelected(0);
				}
				// The dialog closes after a tap whether or not a listener was set.
				NewProjectDialog.this.dismiss();	
			}
			
		});
		canvasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onProjectTypeSelected(1);
				}
				NewProjectDialog.this.dismiss();	
			}
			
		});
		return new AlertDialog.Builder(getActivity()).setView(contentView)
				.create();		
	}
}
