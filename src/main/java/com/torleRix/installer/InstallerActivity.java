/*
 * Installer screen that lets the user download the game data, shows the download's progress, and
 * opens the Unity proxy activity once the data is ready. The base InstallerBaseActivity drives it
 * through overridden hooks: onInstallerInit binds the layout's views and click listener,
 * getRemoteGameDataApkFilename and getGameDataUrl say what to fetch and from where, and the
 * onDownload callbacks update the screen. The Ok button starts the inherited asyncDownload after
 * an external storage check. The Cancel button, or the button in the failure dialog, stops it and
 * resets the screen to its starting state.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flk.installer.InstallerBaseActivity;
import com.flk.installer.InstallerUtils;
import com.flk.unityLauncher.CustomUnityPlayerProxyActivity;
import com.dalsatia.olympiczombiesrun.R;

/**
 * This class downloads the game data and then launches the Unity Custom Proxy.
 */
public class InstallerActivity extends InstallerBaseActivity 
	implements View.OnClickListener
{
	// UI
	private Button btnOk;
	private Button btnCancel;
	private ProgressBar progressBar;
	private TextView msgTxtView;
	
	// Name of the picked game data, used for logging.
	private String debugGpu = "Error!!!";
	
	/**
	 * The gpuCode picks nothing in the result: every branch, for example gpuCode 7 or 42, returns
	 * "OZRun_GameData.apk", and only the default branch logs the choice.
	 */
	@Override
	public String getRemoteGameDataApkFilename(int gpuCode) {

		switch(gpuCode) {
		case 6: {
			debugGpu = "OZRun_GameData.apk";
			break;
		}
		case 7: {
			debugGpu = "OZRun_GameData.apk";
			break;
		}
		case 8: {
			debugGpu = "OZRun_GameData.apk";
			break;
		}
		default: {
			debugGpu = "OZRun_GameData.apk";
			Log.i("Installer", "The Installer picked the game data: " + debugGpu);
			break;
		}
		}
		
		// Same game data for every GPU.
		return "OZRun_GameData.apk";
	}

	/**
	 * The gpuCode argument is ignored, so every GPU shares one download location.
	 */
	@Override
	public String getGameDataUrl(int gpuCode) {
		return "https://downloads.example/androidGD/";
	}

	@Override
	protected void onInstallerInit(int initStatus) {
		// The orientation and content view come first because findViewById only finds views in the
		// layout that setContentView installed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.installer_main);
		Log.d("Installer", "onInstallerInit( ) called!");
		
		btnOk = findViewById(R.id.installerBtnOk);
		if(btnOk == null) {
			Log.e("Installer", "Installer layout ERROR! btnOk is NULL");
		}
		
		btnCancel = findViewById(R.id.installerBtnCancel);
		if(btnCancel == null) {
			Log.e("Installer", "Installer layout ERROR! btnCancel is NULL");
		}
		
		progressBar = findViewById(R.id.installerProgressBar);
		if(progressBar == null) {
			Log.e("Installer", "Installer layout ERROR! progressBar is NULL");
		}
		
		msgTxtView = findViewById(R.id.installerMsgTxtView);
		if(msgTxtView == null) {
			Log.e("Installer", "Installer layout ERROR! msgTxtView is NULL");
		}
		
		// Listeners are attached only to buttons that were found, so a layout missing one still
		// loads, with that button doing nothing.
		if(btnOk != null) {
			btnOk.setOnClickListener(this);
		}
		
		if(btnCancel != null) {
			btnCancel.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		
		// Both buttons share this listener, so the identity of the clicked view picks the action.
		if(v == btnOk) {
			
			// Downloading needs writable external storage. Without it, a non-cancelable dialog
			// shows the error, and its button only dismisses the dialog.
			if(!InstallerUtils.isExternalStorageAvailable()) {
				// There are no writable external devices, so show error message.
			    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			    
			    // set dialog message
			    alertDialogBuilder
			        .setCancelable(false)
			        .setMessage(R.string.installer_externalStorage_error)
			        .setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
			        	
			        });
			    
			    alertDialogBuilder.show();
			} else {
				// Starts download
				btnOk.setVisibility(View.GONE);
				// Switches the screen to its downloading state: Ok is hidden, the progress bar
				// resets to 0 and Cancel is shown. cancelDownload reverses exactly these changes.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				btnCancel.setVisibility(View.VISIBLE);
				msgTxtView.setText(getString(R.string.installer_download_progress));
				Log.d("Installer", "onClick( ) => btnOk => starting download!");
				asyncDownload.startDownload();
			}
			
		} else if( v == btnCancel ) {
			cancelDownload();
		}
	}

	/**
	 * Stops the download and restores the screen shown before it started. Both the Cancel button
	 * and the failure dialog use it.
	 */
	private void cancelDownload() {
		asyncDownload.cancelDownload();
		
		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		msgTxtView.setText(getString(R.string.installer_download_allow));
		Log.d("Installer", "onClick( ) => btnCancel");
	}

	@Override
	protected void onDownloadProgressUpdated(int newProgressValue) {
		// The value is passed to the bar unchanged.
		progressBar.setProgress(newProgressValue);
	}

	@Override
	protected void onDownloadCanceled() {
		Log.d("Installer", "onDownloadCanceled() called!");
	}

	@Override
	protected void onDownloadFailed() {
		Log.d("Installer", "onDownloadFailed() called!");
		
	    // The dialog can be closed only through its button, which calls cancelDownload so the Ok
	    // button returns for another try.
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    
	    // set dialog message
	    alertDialogBuilder.setMessage("Are you sure you want to exit?")
	            .setCancelable(false)
	            .setMessage(R.string.installer_download_failed)
	            .setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int id) {
						cancelDownload();
						}
	    			});
	    alertDialogBuilder.show();
	}

	@Override
	protected void onDownloadPaused() {
		Log.d("Installer", "onDownloadPaused() called!");
	}

	@Override
	protected void onDownloadResumed() {
		Log.d("Installer", "onDownloadResumed() called!");
	}

	@Override
	protected void onGameCanStart() {
		Log.d("Installer", "onGameCanStart() called!");
		
		// Starts the Unity Game activity...
		
		finish();
		Log.d("Installer", "Loading game from: " + GAME_DATA_LOCAL_PATH);
		
		// Opens the Unity proxy activity through the application context.
		Intent launchIntent = new Intent(getApplicationContext(), CustomUnityPlayerProxyActivity.class);
		startActivity(launchIntent);
		Log.d("Installer", "Closing the Installer activity...");
	}
}
