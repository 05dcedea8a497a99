/*
 * Robolectric tests drive InstallerActivity through its screens against a local HTTP server that
 * serves the game data file. Each test launches the activity from the package's launch intent,
 * clicks its buttons and checks the OK button, the progress bar, the cancel button, the message
 * and any dialog. The server holds every response until the answer future is completed, so a test
 * sees the progress screen before any data arrives. waitFor and the main looper idles run the
 * UI-thread callbacks posted by the download thread.
 */
package com.torleRix.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.dalsatia.olympiczombiesrun.R;
import com.flk.unityLauncher.CustomUnityPlayerProxyActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest
{
	/**
	 * Ten characters repeated 10000 times give 100000 bytes, which take many reads of the
	 * 8192-byte buffer, so progress passes through several values before reaching 100.
	 */
	private final byte[] data = "game data ".repeat(10000).getBytes();
	/**
	 * Once completed it stays completed, so every later request is answered at once.
	 */
	private final CompletableFuture<Void> answer = new CompletableFuture<>();
	private HttpServer server;
	private File gameData;
	private ActivityController<InstallerActivity> controller;
	private InstallerActivity activity;

	@Before
	public void serveAndLaunch() throws Exception {
		// Port 0 lets the system pick a free port; serveFrom reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/OZRun_GameData.apk", exchange -> {
			// Blocks this request's handler until a test releases the answer.
			answer.join();
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		serveFrom("/");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gameData = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "OZRun_GameData.apk");
		launch();
	}

	@After
	public void stopServer() {
		// Releases any handler still waiting before the server stops.
		answer.complete(null);
		server.stop(0);
	}

	private void serveFrom(String path) {
		// AsyncDownload.startDownload prefers this property to getGameDataUrl and appends the file
		// name, so "/missing/" gives a path with no context and a response other than 200.
		System.setProperty("installer.gameDataUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	private void launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalsatia.olympiczombiesrun");
		controller = Robolectric.buildActivity(InstallerActivity.class, launch).setup();
		activity = controller.get();
		assertEquals(InstallerActivity.class.getName(), launch.getComponent().getClassName());
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void assertScreen(int ok, int download, int message) {
		assertEquals(ok, view(R.id.installerBtnOk).getVisibility());
		assertEquals(download, view(R.id.installerProgressBar).getVisibility());
		assertEquals(download, view(R.id.installerBtnCancel).getVisibility());
		assertEquals(activity.getString(message), ((TextView) view(R.id.installerMsgTxtView)).getText().toString());
	}

	private void assertStartState() {
		assertScreen(View.VISIBLE, View.GONE, R.string.installer_download_allow);
		assertFalse(gameData.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
	 * runOnUiThread posts are run.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		for(int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void assertGameStarted() throws Exception {
		// Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		assertEquals(CustomUnityPlayerProxyActivity.class.getName(), activity.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
		// The part file must have been renamed to the final path with every byte intact.
		assertArrayEquals(data, Files.readAllBytes(gameData.toPath()));
	}

	private void download() throws Exception {
		view(R.id.installerBtnOk).performClick();
		assertScreen(View.GONE, View.VISIBLE, R.string.installer_download_progress);
		// The server answers only after the progress screen has been checked, so that screen
		// cannot have moved on yet.
		answer.complete(null);
		assertGameStarted();
		// With Content-Length equal to data.length, the last read gives 100000 * 100 / 100000 =
		// 100.
		assertEquals(100, ((ProgressBar) view(R.id.installerProgressBar)).getProgress());
	}

	private void answerAndIdle() throws Exception {
		answer.complete(null);
		// A fixed wait, since the expected result is that nothing further happens.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickOkForDialog(int message) throws Exception {
		view(R.id.installerBtnOk).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStartState();
	}

	@Test
	public void launcherOpensInstallerInLandscapeInStartState() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertStartState();
	}

	@Test
	public void okWithoutExternalStorageShowsErrorAndKeepsStartState() throws Exception {
		// Any state other than MEDIA_MOUNTED counts as unavailable in InstallerUtils.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickOkForDialog(R.string.installer_externalStorage_error);
	}

	@Test
	public void okDownloadsGameDataThenStartsGame() throws Exception {
		download();
	}

	@Test
	public void cancelReturnsToStartStateAndOkDownloadsAgain() throws Exception {
		view(R.id.installerBtnOk).performClick();
		view(R.id.installerBtnCancel).performClick();
		// The cancelled download is no longer the current thread, so finish deletes its part file
		// and shows no dialog.
		answerAndIdle();
		assertStartState();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		download();
	}

	@Test
	public void failedDownloadShowsDialogThenOkDownloads() throws Exception {
		serveFrom("/missing/");
		clickOkForDialog(R.string.installer_download_failed);
		serveFrom("/");
		download();
	}

	@Test
	public void pausedDownloadCompletesOnlyAfterResume() throws Exception {
		view(R.id.installerBtnOk).performClick();
		controller.pause();
		// While paused, goOn sleeps in 50 ms steps, so the data is not written even though the
		// server has answered.
		answerAndIdle();
		assertFalse(gameData.exists());
		controller.resume();
		assertGameStarted();
	}

	@Test
	public void installedGameDataStartsGameAtOnce() throws Exception {
		// Written before launch, the file makes onCreate call onGameCanStart instead of showing
		// the installer.
		Files.write(gameData.toPath(), data);
		launch();
		assertNull(view(R.id.installerBtnOk));
		assertGameStarted();
	}
}
