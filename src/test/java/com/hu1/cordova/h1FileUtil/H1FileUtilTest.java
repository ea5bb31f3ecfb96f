/*
 * Runs the H1FileUtil Cordova plugin under Robolectric, inside a host assembled the way a Cordova
 * app assembles one, and calls each action through PluginManager.exec. Each test then checks the
 * PluginResult that the web view receives. startApp wires together a bare activity, a
 * CordovaInterfaceImpl, a proxy web view that records results in answer, and the plugin entries
 * parsed from plugin.xml. exec clears answer before each call, so a null return means no result
 * was sent synchronously. The storage tests finish a pending call by passing a permission result
 * back through the same CordovaInterfaceImpl, which is why cordova is kept as a field.
 */
package com.hu1.cordova.h1FileUtil;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Xml;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

/** The plugin in its Cordova host, joined as a Cordova app joins it: its feature from plugin.xml, a PluginManager, the JS bridge's exec. */
@RunWith(RobolectricTestRunner.class)
public class H1FileUtilTest {
	/**
	 * Gives each test a fresh folder for the fake APK, the copy destinations and the probed files;
	 * JUnit deletes it after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private AppCompatActivity activity;
	private CordovaInterfaceImpl cordova;
	private PluginManager pluginManager;
	/** The last answer that the host's web view was sent */
	private PluginResult answer;

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		cordova = new CordovaInterfaceImpl(activity);
		// Only sendPluginResult is recorded; every other web view method does nothing and returns
		// null.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) answer = (PluginResult) args[0];
					return null;
				});
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// plugin.xml is read relative to the working directory, so the tests must run from the
		// plugin's root; it supplies the entry that maps the service name H1FileUtil to the plugin
		// class.
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
		cordova.onCordovaInit(pluginManager);
	}

	/** cordova.exec(ok, fail, "H1FileUtil", action, [x, options]); gives the answer, or null if none came */
	private PluginResult exec(String action, JSONObject options) {
		// Cleared first, so a call that sends nothing, such as one waiting on a permission prompt,
		// returns null rather than a result left over from an earlier step.
		answer = null;
		// The raw argument string is the JSON array ["x", options], the shape the JS bridge sends;
		// "H1FileUtil1" is the callback id.
		pluginManager.exec("H1FileUtil", action, "H1FileUtil1", new JSONArray().put("x").put(options).toString());
		return answer;
	}

	private static void assertAnswer(PluginResult.Status status, String message, PluginResult answer) {
		// getStatus returns an int, so the expected enum is compared by ordinal; the message is
		// compared as exact JSON text, so key order and spacing matter.
		assertEquals(status.ordinal(), answer.getStatus());
		assertEquals(message, answer.getMessage());
	}

	private void requestStorageInManifest() {
		// Lists both storage permissions as requested in the app's package info, as a manifest
		// declaring them would; the tests that skip this expect their answers at once, with no
		// prompt.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
				new String[] { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
	}

	@Test
	public void copyfileCopiesAnAssetIntoNewFoldersAndReplacesAnOldFile() throws Exception {
		byte[] asset = new byte[3000];
		// The cast wraps, so the bytes run 0..127, then -128..-1, and repeat; for example, i = 300
		// stores 44.
		for (int i = 0; i < asset.length; i++) asset[i] = (byte) i;
		File apk = tmp.newFile("assets.apk");
		// A zip holding assets/www/data.db is added as an asset path below, which lets the
		// AssetManager open it as www/data.db.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/www/data.db"));
			zip.write(asset);
		}
		activity.getApplicationContext().getAssets().addAssetPath(apk.getPath());
		// new/folders does not exist yet, so the first copy must create the parent folders.
		File dest = new File(tmp.getRoot(), "new/folders/data.db");
		JSONObject options = new JSONObject().put("src", "www/data.db").put("dest", dest.getPath());

		assertAnswer(PluginResult.Status.OK, "{\"status\":1,\"message\":\"Copy successfully!\"}", exec("copyfile", options));
		assertArrayEquals(asset, Files.readAllBytes(dest.toPath()));

		// A 5000-byte file, longer than the asset, is put in place; an exact 3000-byte match after
		// the second copy shows the old file was replaced, not overwritten with its tail left
		// behind.
		Files.write(dest.toPath(), new byte[5000]);
		assertAnswer(PluginResult.Status.OK, "{\"status\":1,\"message\":\"Copy successfully!\"}", exec("copyfile", options));
		assertArrayEquals(asset, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void copyfileAnswersAnErrorWithoutSourceDestinationOrAsset() throws Exception {
		String dest = new File(tmp.getRoot(), "data.db").getPath();
		assertAnswer(PluginResult.Status.ERROR, "{\"status\":9,\"message\":\"source file is empty\"}",
				exec("copyfile", new JSONObject().put("dest", dest)));
		assertAnswer(PluginResult.Status.ERROR, "{\"status\":9,\"message\":\"dest file is empty\"}",
				exec("copyfile", new JSONObject().put("src", "www/data.db")));
		// For a missing asset, only status 9 is checked; the message text is not pinned down.
		PluginResult absent = exec("copyfile", new JSONObject().put("src", "www/absent.db").put("dest", dest));
		assertEquals(PluginResult.Status.ERROR.ordinal(), absent.getStatus());
		assertEquals(9, new JSONObject(absent.getMessage()).getInt("status"));
	}

	@Test
	public void existfileTellsWhetherTheFileExists() throws Exception {
		// S and F are the plugin's answers for a present and an absent file; a missing file key
		// gives an error with status 9.
		assertAnswer(PluginResult.Status.OK, "{\"exist\":\"S\"}", exec("existfile", new JSONObject().put("file", tmp.newFile().getPath())));
		assertAnswer(PluginResult.Status.OK, "{\"exist\":\"F\"}", exec("existfile", new JSONObject().put("file", tmp.getRoot() + "/absent")));
		assertAnswer(PluginResult.Status.ERROR, "{\"status\":9,\"message\":\"check file is empty\"}", exec("existfile", new JSONObject()));
	}

	@Test
	public void isinstalledStartsTheInstalledCompanionApp() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.hu1.daegutour";
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		// The package is installed and given a MAIN/LAUNCHER activity, so the plugin can both find
		// the app and resolve an activity to start.
		packageManager.installPackage(app);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.packageName;
		launcher.activityInfo.name = "com.hu1.daegutour.MainActivity";
		packageManager.addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), launcher);

		assertAnswer(PluginResult.Status.OK, "{\"installed\":\"S\"}", exec("isinstalled", new JSONObject().put("language", "KR")));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.hu1.daegutour.MainActivity", started.getComponent().getClassName());
		// The flags must equal REORDER_TO_FRONT alone, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
	}

	@Test
	public void isinstalledAnswersFForAnAbsentAppAndAnErrorWithoutLanguage() throws Exception {
		assertAnswer(PluginResult.Status.OK, "{\"installed\":\"F\"}", exec("isinstalled", new JSONObject().put("language", "EN")));
		// With no such package installed, no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertAnswer(PluginResult.Status.ERROR, "{\"status\":9,\"message\":\"language is empty\"}", exec("isinstalled", new JSONObject()));
	}

	@Test
	public void isSavePermissionAnswersSWhenStorageIsHeld() throws Exception {
		requestStorageInManifest();
		shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		assertAnswer(PluginResult.Status.OK, "{\"isSavePermissions\":\"S\"}", exec("isSavePermission", new JSONObject()));
		// Null here shows that no permission prompt was raised when both permissions were already
		// granted.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void storageGateAsksFirstThenCarriesTheActionOutOnGrant() throws Exception {
		requestStorageInManifest();
		// With storage declared but not granted, exec sends nothing yet, and a request for both
		// permissions is raised instead.
		assertNull(exec("existfile", new JSONObject().put("file", tmp.newFile().getPath())));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

		// Replaying the request's own code and permissions through the Cordova interface routes
		// the grant back to the plugin, which then runs the held existfile call and sends its
		// answer into the answer field.
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertAnswer(PluginResult.Status.OK, "{\"exist\":\"S\"}", answer);
	}

	@Test
	public void storageGateAnswersError20OnDenial() throws Exception {
		requestStorageInManifest();
		assertNull(exec("isSavePermission", new JSONObject()));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertAnswer(PluginResult.Status.ERROR, "20", answer);
	}
}
