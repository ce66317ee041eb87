/*
 * Quit confirmation dialog. The quit button dismisses and then calls the listener given through
 * setOnQuitClickListener; cancel only dismisses.
 */
package com.brivorix.miao.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivorix.miao.R;

public class DialogQuit extends Dialog {

	Button quitButton ;
	Button cancelButton ;
	View.OnClickListener onQuitClickListener ;
	
	public DialogQuit(Context context  , int theme ) {
		super(context , theme);
	}

	public void setOnQuitClickListener(View.OnClickListener listener )
	{
		// Must be called before the dialog is shown, because the quit handler calls this listener
		// without checking it.
		onQuitClickListener = listener ;
	}

	private void initViews()
	{
		quitButton = (Button) this.findViewById(R.id.quit_dialog_quit );
		cancelButton = (Button) this.findViewById(R.id.quit_dialog_cancel );
		
		quitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Dismissed first: the listener finishes the host activity.
				dismiss();
				onQuitClickListener.onClick(view);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		}) ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_quit );
		// initViews must follow setContentView, because findViewById only finds the buttons once
		// the layout is set.
		initViews();
	}
}
