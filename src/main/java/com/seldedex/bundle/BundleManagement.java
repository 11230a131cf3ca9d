/*
 * A React Native module that JS reaches as "Shell" wraps a ValidatedBundles store. Through it JS
 * marks, validates and invalidates bundles, and reads ids and versions through callbacks or
 * exported constants. installBundle downloads a bundle into a versioned directory and then copies
 * the drawable asset folders beside it. reloadBundle asks MainApplication to switch to a given
 * version.
 */
package com.seldedex.bundle;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.seldedex.MainApplication;
import com.seldedex.utils.DownloadTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class BundleManagement extends ReactContextBaseJavaModule {
  private ValidatedBundles mBundles;

  public BundleManagement(ReactApplicationContext reactContext) {
    super(reactContext);

    mBundles = new ValidatedBundles(reactContext);
  }

  @Override
  public String getName() {
    // JS code reaches this module under the name NativeModules.Shell.
    return "Shell";
  }

  @ReactMethod
  public void markBundleAsCurrent(String bundle) {
    mBundles.setCurrentBundle(bundle);
  }

  @ReactMethod
  public void validateBundle() {
    // This acts on getCurrentBundleId, which falls back to the shipped bundle when none is set.
    // Call markBundleAsCurrent first to target a downloaded bundle; invalidateBundle behaves the
    // same way.
    mBundles.addToValidBundles(mBundles.getCurrentBundleId());
  }

  @ReactMethod
  public void invalidateBundle() {
    mBundles.removeFromValidBundles(mBundles.getCurrentBundleId());
  }

  @ReactMethod
  public void installBundle(final String bundleUri, final String version, final Callback callback) {
    DownloadTask downloadTask = new DownloadTask(getReactApplicationContext(), new Callback() {
      public void invoke(Object... args) {
        if (!copyDrawables(getReactApplicationContext().getAssets(), mBundles.getBundleDirectoryWithVersion(version))) {
          RaygunClient.send(new Throwable("Copy assets to new bundle folder failed."));
        }
        callback.invoke(args);
      }
    });

    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundleUri, mBundles.getBundleDirectoryWithVersion(version) + "/main.android.jsbundle");
  }

  @ReactMethod
  public void currentBundleWithCallback(Callback callback) {
    // Callbacks follow the error-first form: null for the error, then the value.
    callback.invoke(null, mBundles.getCurrentBundleId());
  }

  @ReactMethod
  public void shellVersionWithCallback(Callback callback) {
    callback.invoke(null, mBundles.getShellVersion());
  }

  @ReactMethod
  public void buildUUIDWithCallback(Callback callback) {
    callback.invoke(null, mBundles.getBuildUUID());
  }

  @ReactMethod
  public void reloadBundle(String version) {
    ((MainApplication) getReactApplicationContext().getApplicationContext()).resetJSBundle(version);
  }

  @Override
  public Map<String, Object> getConstants() {
    // Unlike currentBundleWithCallback, which reads the preference on every call, these values are
    // taken only when React Native asks for the module's constants.
    Map<String, Object> constants = new HashMap<String, Object>();
    constants.put("currentBundle", mBundles.getCurrentBundleId());
    constants.put("shellVersion", mBundles.getShellVersion());
    constants.put("shellCapabilityVersion", mBundles.getShellCapabilityVersion());
    constants.put("buildUUID", mBundles.getBuildUUID());
    constants.put("appVersion", mBundles.getAppVersion());
    constants.put("applicationId", mBundles.getApplicationId());
    constants.put("mobileApiBaseUrl", mBundles.getMobileApiBaseUrl());
    constants.put("isMultiTenant", mBundles.getIsMultiTenant());
    constants.put("appScheme", mBundles.getScheme());
    constants.put("isGeofencingEnabled", mBundles.isGeofencingEnabled());

    return constants;
  }

  // Copy all drawable asset folders into the bundle directory
  private boolean copyDrawables(AssetManager assetManager, String targetPath) {
    boolean success = true;
    try
    {
      String[] assetsInFolder = assetManager.list("");
      for (String folder : assetsInFolder) {
        if (folder.startsWith("drawable-")) {
          String targetFolderPath = targetPath + "/" + folder;
          new File(targetFolderPath).mkdirs();
          for (String file : assetManager.list(folder)) {
            String assetPath = folder + "/" + file;
            String newFilePath = targetFolderPath + "/" + file;
            success = success & copyAsset(assetManager,  assetPath, newFilePath);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  private boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
    InputStream in = null;
    OutputStream out = null;
    try {
      // createNewFile makes sure the file exists, and FileOutputStream then truncates any earlier
      // content. Both streams are closed in the finally block whether or not the copy succeeds.
      new File(toPath).createNewFile();
      in = assetManager.open(fromAssetPath);
      out = new FileOutputStream(toPath);
      copyFile(in, out);
      out.flush();
      return true;
    }
    catch(Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      close(in);
      close(out);
    }
  }

  private void copyFile(InputStream in, OutputStream out) throws IOException {
    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
    byte[] buffer = new byte[1024];
    int read;
    while((read = in.read(buffer)) != -1){
      out.write(buffer, 0, read);
    }
  }

  private void close(Closeable stream) {
    // A stream that was never opened stays null, so it is skipped.
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
 }
