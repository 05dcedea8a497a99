package com.flk.installer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.*;
import java.net.*;

// Starts the game when its data is installed, else the installer, which downloads it.
public abstract class InstallerBaseActivity extends Activity
{
	// The download writes the game data here and the game is loaded from here.
	protected String GAME_DATA_LOCAL_PATH;
	
	protected AsyncDownload asyncDownload = new AsyncDownload();
	
	public abstract String getRemoteGameDataApkFilename(int gpuCode);
	public abstract String getGameDataUrl(int gpuCode);
	
	protected abstract void onInstallerInit(int initStatus);
	protected abstract void onDownloadProgressUpdated(int newProgressValue);
	protected abstract void onDownloadCanceled();
	protected abstract void onDownloadFailed();
	protected abstract void onDownloadPaused();
	protected abstract void onDownloadResumed();
	protected abstract void onGameCanStart();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GAME_DATA_LOCAL_PATH = new File(getExternalFilesDir(null), getRemoteGameDataApkFilename(0)).getPath();
		if(new File(GAME_DATA_LOCAL_PATH).exists()) {
			onGameCanStart();
		} else {
			onInstallerInit(0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		asyncDownload.paused = true;
		if(asyncDownload.thread != null) {
			onDownloadPaused();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		asyncDownload.paused = false;
		if(asyncDownload.thread != null) {
			onDownloadResumed();
		}
	}
	
	// Downloads off the UI thread into a file of its own, moved to GAME_DATA_LOCAL_PATH once whole.
	protected class AsyncDownload
	{
		// The running download; null when none runs.
		private volatile Thread thread;
		private volatile boolean paused;
		
		public void startDownload() {
			// The system property installer.gameDataUrl names another server.
			String url = System.getProperty("installer.gameDataUrl", getGameDataUrl(0)) + getRemoteGameDataApkFilename(0);
			thread = new Thread(() -> download(url));
			thread.start();
		}
		
		public void cancelDownload() {
			thread = null;
			onDownloadCanceled();
		}
		
		// Waits while paused; false once this download is cancelled.
		private boolean goOn(Thread download) throws InterruptedException {
			while(paused && thread == download) {
				Thread.sleep(50);
			}
			return thread == download;
		}
		
		private void download(String url) {
			Thread download = Thread.currentThread();
			File part = new File(GAME_DATA_LOCAL_PATH + ".part" + download.getId());
			boolean whole = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long size = connection.getContentLength(), count = 0;
					byte[] buffer = new byte[8192];
					try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						for(int n; goOn(download) && (n = in.read(buffer)) >= 0; ) {
							out.write(buffer, 0, n);
							int progress = (int) ((count += n) * 100 / size);
							runOnUiThread(() -> {
								if(thread == download) {
									onDownloadProgressUpdated(progress);
								}
							});
						}
					}
					whole = goOn(download);
				}
			} catch(Exception e) {
				Log.e("Installer", "Download failed", e);
			}
			boolean written = whole;
			runOnUiThread(() -> finish(download, part, written));
		}
		
		// Runs on the UI thread once a download has ended.
		private void finish(Thread download, File part, boolean whole) {
			if(thread == download) {
				thread = null;
				if(whole && part.renameTo(new File(GAME_DATA_LOCAL_PATH))) {
					onGameCanStart();
					return;
				}
				onDownloadFailed();
			}
			part.delete();
		}
	}
}
