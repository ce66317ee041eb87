/*
 * Shows a version-check dialog. Once its layout is set, a GetVersionTask writes the check result
 * into the info text. The update button opens a DownloadDialog-styled DialogDownload and closes
 * this dialog; the cancel button only closes it.
 */
package com.brivorix.miao.updateapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivorix.miao.R;

public class DialogCheckVersion extends Dialog {

	Button updateButton ;
	Button cancelButton ;
	/**
	 * Package-private so that GetVersionTask can write the version result into it from
	 * onProgressUpdate.
	 */
	TextView infoText ;
	
	public DialogCheckVersion(Context context  , int theme ) {
		super(context , theme);
	}


	private void initViews()
	{
		updateButton = (Button) this.findViewById(R.id.update_get_version );
		cancelButton = (Button) this.findViewById(R.id.cancel_get_version );
		infoText = (TextView) this.findViewById(R.id.info_get_version);
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				OnUpdateClick( null );
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onCancelClick ( null );
			}
		}) ;
	}
	
	private void startVersionCheck()
	{
		new GetVersionTask(this).execute();
	}
	
	public void OnUpdateClick(View view )
	{
		// The download dialog is shown before this one is dismissed. setCancelable(false) keeps
		// the Back key from closing it while the download runs.
		DialogDownload d = new DialogDownload( this.getContext() , R.style.DownloadDialog);
		d.show();
		d.setCancelable(false);
		this.dismiss();
	}
	
	public void onCancelClick( View view )
	{
		this.dismiss();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, or findViewById returns null and attaching the
		// listeners fails. The check starts only after the views exist, so the task has a view to
		// write to.
		this.setContentView(R.layout.dialog_check_version );
		initViews();
		startVersionCheck();
	}
}
