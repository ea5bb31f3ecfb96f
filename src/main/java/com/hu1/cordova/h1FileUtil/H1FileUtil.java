/*
 * Exposes storage and package checks to a Cordova web layer: copying a bundled asset to a file
 * path, testing whether a path exists, checking or launching installed apps, and reporting
 * storage-permission state. execute stores the action, arguments and callback in fields, then
 * dispatches only if checkPermission passes. Otherwise it requests permissions, and
 * onRequestPermissionResult replays the stored action once the user answers. Each handler reads
 * its options from the JSON object at args index 1 and answers through the callback. Errors go
 * back as objects carrying a status ordinal and a message.
 */
package com.hu1.cordova.h1FileUtil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H1FileUtil extends CordovaPlugin {
	/**
	 * Request code for the storage permission request
	 */
	static final public int	SAVE_PERMISSION_REQUEST_CODE = 1;

	/**
	 * Constant error 
	 */
	public static final int PERMISSION_DENIED_ERROR = 20;

	/**
	 * Storage permissions requested by the plugin
	 */
	protected static final String[] permissions = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};	

	/**
	 * These three fields carry the latest execute call into onRequestPermissionResult, so the
	 * replay always uses whatever the most recent execute stored.
	 */
	public CallbackContext callbackContext;
	public String action;
	public JSONArray args;


	/**
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		this.callbackContext = callbackContext;
		this.action = action;
		this.args = args;

		try {

			// Dispatch happens only after checkPermission passes; an action name matching no
			// branch gets no callback here.
			if (checkPermission())
			{
				if (action.equals("copyfile")) {
					copyfile(args, callbackContext);
				}
				else if (action.equals("existfile")){
					existfile(args, callbackContext);
				}
				else if (action.equals("isinstalled")){
					isinstalled(args, callbackContext);
				}
				else if (action.equals("isSavePermission")){
					savePermissions(args, callbackContext);
				}
			}
			else
			{
				// Without the permissions, the action is deferred rather than rejected, and its
				// result arrives later through onRequestPermissionResult.
				PermissionHelper.requestPermissions(this, SAVE_PERMISSION_REQUEST_CODE, permissions);
			}

			// Returning true tells Cordova the action was accepted, even when its answer is still
			// pending on a permission prompt.
			return true;
		} 
		catch (Exception ex) {
			ex.printStackTrace();

			// Any exception from a handler or the permission request is reported as an invalid
			// action, using the INVALID_ACTION ordinal as the status.
			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("status", PluginResult.Status.INVALID_ACTION.ordinal());
			resultOBJ.put("message", "Invalid action");

			callbackContext.error(resultOBJ);

			return false;
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// A single denied entry fails the whole request with PERMISSION_DENIED_ERROR (20), and the
		// stored action is never run.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
				return;
			}
		}
		// Only SAVE_PERMISSION_REQUEST_CODE is handled; any other request code is ignored without
		// a callback.
		switch (requestCode) {
		case SAVE_PERMISSION_REQUEST_CODE:
			if (action.equals("copyfile")) {
				copyfile(args, callbackContext);
			}
			else if (action.equals("existfile")){
				existfile(args, callbackContext);
			}
			else if (action.equals("isinstalled")){
				isinstalled(args, callbackContext);
			}
			else if (action.equals("isSavePermission")){
				savePermissions(args, callbackContext);
			}
			break;
		}
	}

	private boolean checkPermission() {
		// Both read and write access must already be granted for this to be true at once.
		boolean permission = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(!permission) {
			// Not granted: only treat as missing if the manifest actually declares write access
			permission = true;
			try {
				PackageManager pm = this.cordova.getActivity().getPackageManager();
				// The manifest's requested permissions are scanned; if WRITE_EXTERNAL_STORAGE is
				// never declared, the method reports true so no prompt is shown.
				String[] permissionsInPackage = pm.getPackageInfo(this.cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
				if (permissionsInPackage != null) {
					for (String permissionName : permissionsInPackage) {
						if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							permission = false;
							break;
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				// We are requesting the
				// info for our package, so this should
				// never be caught
			}
		}

		// A lookup failure of the app's own package leaves permission as true.
		return permission;
	}

	/**
	 * Reports whether the path in the "file" option exists, answering {"exist":"S"} or
	 * {"exist":"F"}.
	 */
	private void existfile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject resultOBJ = new JSONObject();

		try {
			// Options sit in the second array element; a missing or non-object element throws and
			// is reported via the catch below.
			JSONObject result = args.getJSONObject(1);
			String chkfile = result.has("file") ? result.getString("file") : null;

			if (chkfile == null)
			{
				resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
				resultOBJ.put("message", "check file is empty");

				callbackContext.error(resultOBJ);
				return;
			}

			File file = new File( chkfile);

			resultOBJ.put("exist",  file.exists() ? "S" : "F");

			callbackContext.success(resultOBJ);
		}
		catch (Exception ex) {
			ex.printStackTrace();

			resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
			resultOBJ.put("message",ex.getMessage());

			callbackContext.error(resultOBJ);
		}
	}


	/**
	 * Maps the "language" option to a fixed package name, reports {"installed":"S"|"F"}, and for
	 * four of the codes also launches the app when it is present.
	 */
	private void isinstalled(JSONArray args, CallbackContext callbackContext) throws JSONException {

		try {
			JSONObject dataOBJ = args.getJSONObject(1);
			String chkapp = dataOBJ.has("language") ? dataOBJ.getString("language") : null;
			boolean app = false;

			// A missing "language" key yields an error callback and no installed flag.
			if (chkapp == null) 
			{
				JSONObject resultOBJ = new JSONObject();
				resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
				resultOBJ.put("message", "language is empty");

				callbackContext.error(resultOBJ);		
			} 
			else {


				// The code tests are independent if blocks, so exactly one can match; an
				// unrecognised value leaves app false and reports "F".
				if (chkapp.equals("KR"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.hu1.daegutour");

					if (app)
					{
						// 설치되어 있는 경우 실행
						PackageManager _pm = cordova.getActivity().getPackageManager();

						Intent i = _pm.getLaunchIntentForPackage("com.hu1.daegutour");
						// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running activity of
						// that app forward instead of stacking a new one.
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						this.cordova.getActivity().startActivity(i);	
					}
				}

				if (chkapp.equals("EN"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.hu1.daegutour_EN");

					if (app)
					{
						// 설치되어 있는 경우 실행
						PackageManager _pm = cordova.getActivity().getPackageManager();

						Intent i = _pm.getLaunchIntentForPackage("com.hu1.daegutour_EN");
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						this.cordova.getActivity().startActivity(i);	
					}
				}

				if (chkapp.equals("JP"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.hu1.daegutour_JP");

					if (app)
					{
						// 설치되어 있는 경우 실행
						PackageManager _pm = cordova.getActivity().getPackageManager();

						Intent i = _pm.getLaunchIntentForPackage("com.hu1.daegutour_JP");
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						this.cordova.getActivity().startActivity(i);	
					}
				}

				if (chkapp.equals("CH"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.hu1.daegutour_CH");

					if (app)
					{
						// 설치되어 있는 경우 실행
						PackageManager _pm = cordova.getActivity().getPackageManager();

						Intent i = _pm.getLaunchIntentForPackage("com.hu1.daegutour_CH");
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						this.cordova.getActivity().startActivity(i);	
					}
				}

				// For these last two codes the presence check is made, but nothing is launched.
				if (chkapp.equals("Layer"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.layar");
				}

				if (chkapp.equals("map"))
				{
					app = isPackageInstalled(cordova.getActivity().getApplicationContext(), "net.daum.android.map");
				}

				JSONObject resultOBJ = new JSONObject();
				resultOBJ.put("installed", app ? "S" : "F");

				callbackContext.success(resultOBJ);			
			}
		} 	catch (Exception ex) {
			ex.printStackTrace();

			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
			resultOBJ.put("message", ex.getMessage());

			callbackContext.error(resultOBJ);
		}
	}


	/**
	 * Presence is decided by whether getPackageInfo throws NameNotFoundException, so any
	 * resolvable package name counts as installed.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		try {
			context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Copies an asset named by "src" from the app's assets to the filesystem path "dest", creating
	 * parent directories and replacing any existing file.
	 */
	private void copyfile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		InputStream in = null;
		OutputStream out = null;

		try {              
			JSONObject result = args.getJSONObject(1);
			String chkentry = result.has("src") ? result.getString("src") : null;


			if (chkentry == null ) 
			{
				JSONObject resultOBJ = new JSONObject();
				resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
				resultOBJ.put("message", "source file is empty");

				callbackContext.error(resultOBJ);
			}
			else {              
				String dest = result.has("dest") ? result.getString("dest") : null;

				if (dest == null) 
				{
					JSONObject resultOBJ = new JSONObject();
					resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
					resultOBJ.put("message", "dest file is empty");

					callbackContext.error(resultOBJ);
				}
				else {
					// Parent directories are created only when dest contains a slash; for
					// "dir/sub/x.db" the last slash is at index 7, so "dir/sub" is created.
					int chkdir = dest.indexOf("/");

					if ( chkdir != -1) {
						String dirPath = dest.substring( 0, dest.lastIndexOf("/"));

						File makedir = new File(dirPath);

						if ( !makedir.exists() ) {
							makedir.mkdirs();
						}	
					}

					File destfile = new File(dest);

					// An existing destination is deleted first, so the copy starts from an empty
					// file.
					if ( destfile.exists() ){
						destfile.delete();
					}

					in = cordova.getActivity().getApplicationContext().getAssets().open(chkentry);              
					// The asset path is resolved inside the app's bundled assets, while dest is an
					// ordinary file path.
					out = new FileOutputStream( dest );
					byte[] buf = new byte[1024];
					int len;

					// read returns -1 at end of stream, which ends the loop; each chunk is at most
					// 1024 bytes.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}

					JSONObject resultOBJ = new JSONObject();
					resultOBJ.put("status", PluginResult.Status.OK.ordinal());
					resultOBJ.put("message", "Copy successfully!");

					callbackContext.success(resultOBJ);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
			resultOBJ.put("message", ex.getMessage());

			callbackContext.error(resultOBJ);
		}
		finally {
			// Streams are closed whether the copy succeeded or failed; a failure while closing is
			// also sent as an error callback.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();

				JSONObject resultOBJ = new JSONObject();
				resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
				resultOBJ.put("message", ex.getMessage());

				callbackContext.error(resultOBJ);
			}
		}
	}


	/**
	 * Only asks the system for the two storage permissions; any result comes back through
	 * onRequestPermissionResult.
	 */
	private void isSavePermission(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// 권한 요청
		try{
			PermissionHelper.requestPermissions(this, SAVE_PERMISSION_REQUEST_CODE, permissions);
		}	catch (Exception ex) {
			ex.printStackTrace();

			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
			resultOBJ.put("message", ex.getMessage());

			callbackContext.error(resultOBJ);
		}
	}

	/**
	 * Reports the current checkPermission outcome as {"isSavePermissions":"S"|"F"} without
	 * prompting.
	 */
	private void savePermissions(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// 권한 확인
		try{
			boolean isPermission = checkPermission();

			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("isSavePermissions", isPermission ? "S" : "F");

			callbackContext.success(resultOBJ);	
		}	catch (Exception ex) {
			ex.printStackTrace();

			JSONObject resultOBJ = new JSONObject();
			resultOBJ.put("status", PluginResult.Status.ERROR.ordinal());
			resultOBJ.put("message", ex.getMessage());

			callbackContext.error(resultOBJ);
		}		
	}


}
