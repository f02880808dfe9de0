package com.quarilia.android.webview.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarilia.android.webview.demo.util.ExceptionThrow;
import com.quarilia.android.webview.demo.util.SimpleClient;
import com.quarilia.android.webview.demo.util.UtilJSON;
import com.quarilia.android.webview.demo.util.UtilMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The update check, the update dialog and the download, against the update stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static final String APK = "20261201_demo-2.6.0.apk";
	private static final byte[] APK_BYTES = "the 2.6.0 apk".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		Files.write(folder.getRoot().toPath().resolve(APK), APK_BYTES);
		release("2.6.0", "0");
		server = UpdateServer.start(folder.getRoot().toPath());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void release(String version, String force) throws Exception {
		Files.write(folder.getRoot().toPath().resolve("release.properties"), ("version=" + version
				+ "\nfile=" + APK + "\nforce=" + force + "\nremark=【新版】１．更快！『修复』\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static MainActivity startAndWaitForDialog() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return activity;
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains(text));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void newerReleaseShowsTheUpdateDialogAndLaterJustClosesIt() throws Exception {
		MainActivity activity = startAndWaitForDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("更新提示", text(dialog, R.id.dialog_title));
		assertEquals("2.5.1", text(dialog, R.id.txtCurrentVersionVal));
		assertEquals("2.6.0", text(dialog, R.id.txtNewVersionVal));
		assertEquals("20261201", text(dialog, R.id.txtReleaseDateVal));
		assertEquals("[新版]1.更快!修复", text(dialog, R.id.txtNewVersionFeatureVal));
		assertEquals("立刻升级", text(dialog, R.id.dialog_positive));
		assertEquals("稍后升级", text(dialog, R.id.dialog_negative));

		dialog.findViewById(R.id.dialog_negative).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forcedReleaseOffersOnlyUpgradeNow() throws Exception {
		release("2.6.0", "1");
		startAndWaitForDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_positive).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
	}

	@Test
	public void upToDateOrNoServerShowsNothing() throws Exception {
		release("2.5.1", "0");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> logged("----------0"));
		assertNull(ShadowDialog.getLatestDialog());

		server.stop(0);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> logged("请求软件更新失败"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void upgradeNowDownloadsTheApkAndOpensTheInstaller() throws Exception {
		byte[] apkBytes = new byte[22_000_000]; // past the size at which size * 100 overflows an int
		Files.write(folder.getRoot().toPath().resolve(APK), apkBytes);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = startAndWaitForDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertTrue(activity.isFinishing());

		// The progress messages wait until the whole file is there, so they show 100%.
		File apk = new File(Environment.getExternalStorageDirectory(), APK);
		for (int i = 0; i < 100 && apk.length() < apkBytes.length; i++) {
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("bai").stream().anyMatch(log -> log.msg.equals("下载新版本:100")));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertArrayEquals(apkBytes, Files.readAllBytes(apk.toPath()));
		assertTrue(ShadowToast.showedToast("文件下载完成"));
	}

	@Test
	public void upgradeNowWithoutSdCardSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startAndWaitForDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> "当前SD卡不可用,无法加载".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ownCheckSaysNoNetworkOrAsksFirst() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UtilUpdateApp update = new UtilUpdateApp(activity, false);
		update.startCheckVersion(false);
		assertEquals("是否检查新版本?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(ATradeApp.getInstance().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		update.startCheckVersion(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.network_except), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getJsonStringDataReturnsTheServersBody() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String body = new UtilUpdateApp(activity, true).getJsonStringData(
				"http://127.0.0.1:" + UpdateServer.PORT + "/admin/controller/upgrade/ajaxGetFile?");
		assertTrue(body, body.startsWith("{\"code\":\"200\",\"success\":true,\"data\":{\"version\":\"2.6.0\""));
	}

	@Test
	public void rulesTheUpdateCheckRestsOn() throws Throwable {
		Map<String, String> map = UtilJSON.parseKeyAndValueToMap("{\"success\":true,\"data\":{\"a\":1},\"list\":[1],\"none\":null}");
		assertEquals("true", map.get("success"));
		assertEquals("{\"a\":1}", map.get("data"));
		assertEquals("[1]", map.get("list"));
		assertTrue(UtilMap.mapContainName(map, "data"));
		assertFalse(UtilMap.mapContainName(map, "none"));
		assertTrue(UtilMap.isEmpty(new HashMap<String, String>()));
		for (String notAnObject : new String[] {"[1]", "<html>", "", null}) {
			try {
				UtilJSON.parseKeyAndValueToMap(notAnObject);
				fail(notAnObject);
			} catch (ExceptionThrow e) {
				assertEquals(ExceptionThrow.EXCE_TYPE_JSONERROR, e.getExce_type());
			}
		}
		try {
			SimpleClient.doPost("http://127.0.0.1:" + UpdateServer.PORT + "/missing", Collections.<String, String>emptyMap());
			fail();
		} catch (ExceptionThrow e) {
			assertEquals(ExceptionThrow.EXCE_TYPE_NETWORK, e.getExce_type());
		}
	}
}
