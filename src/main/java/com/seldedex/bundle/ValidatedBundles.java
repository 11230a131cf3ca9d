/*
 * Keeps bundle bookkeeping in a private preferences file: the current bundle id and a JSON array
 * of validated bundle ids. The constructor first refreshes the default shared preferences from the
 * build_settings XML, and wipes them when the shell_version resource has changed. The shipped
 * bundle id comes from those default preferences. Other getters read string resources by name at
 * runtime. Versioned bundle directories are resolved under the app's "bundles" directory, with a
 * canonical-path check.
 */
package com.seldedex.bundle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class ValidatedBundles {
  /**
   * This file is separate from the default preferences, and both use the key current_bundle. Here
   * it holds the chosen bundle, while the default preferences hold the shipped one.
   */
  private static final String PREF_NAME = "BundleManagement";
  private static final String VALID_BUNDLES = "valid_bundles";
  private static final String CURRENT_BUNDLE = "current_bundle";
  private static final Type LIST_TYPE = new TypeToken<List<String>>() {}.getType();

  private Context mContext;
  private SharedPreferences mPreferences;

  public ValidatedBundles(Context context) {
    mContext = context;
    // The defaults are seeded before the private file is opened. A shell version change clears
    // only the default preferences, never this file, so valid and current bundles survive.
    initializeDefaultPreferences();
    mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  // Loads the defaults from build_settings; when the shell version has changed,
  // the default preferences are cleared and the defaults are re-applied.
  private void initializeDefaultPreferences() {
    int configXmlResId = mContext.getResources().getIdentifier("build_settings", "xml", mContext.getPackageName());
    int shellVersionResId = mContext.getResources().getIdentifier("shell_version", "string", mContext.getPackageName());
    String shellVersion = mContext.getString(shellVersionResId);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    // If the stored version is "1.2" and the resource says "1.3", the default preferences are
    // cleared, the defaults are reapplied with readAgain true, and "1.3" is stored. With readAgain
    // false, Android skips defaults it has already applied, and setDefaultValues never overwrites
    // existing values.
    if (sharedPreferences.getString("shell_version", "").equals(shellVersion)) {
      PreferenceManager.setDefaultValues(mContext, configXmlResId, false);
    } else {
      sharedPreferences.edit().clear().commit();
      PreferenceManager.setDefaultValues(mContext, configXmlResId, true);
      // The version is stored after the defaults are applied, so the next launch on the same
      // version takes the first branch.
      sharedPreferences.edit().putString("shell_version", shellVersion).commit();
    }
  }

  public String getBundleDirectory() {
    // getDir creates the app's "app_bundles" directory if needed. The trailing slash lets a
    // version be appended directly.
    return mContext.getDir("bundles", Context.MODE_PRIVATE).getAbsolutePath() + "/";
  }

  public String getBundleDirectoryWithVersion(String version) {
    String bundleDirectory = getBundleDirectory();
    String expectedPath = bundleDirectory + version + "/";
    File expectedDirectory = new File(expectedPath);

    // The versioned directory must stay inside the bundle directory
    try {
      // Canonical paths resolve ".." and symbolic links. For example, the version "../other"
      // resolves beside the bundle directory, fails the prefix test and throws. Appending a
      // separator to both paths stops a sibling such as app_bundles2 from passing as a prefix
      // match.
      String basePath = new File(bundleDirectory).getCanonicalPath() + File.separator;
      String targetPath = expectedDirectory.getCanonicalPath() + File.separator;
      if (!targetPath.startsWith(basePath)) {
        throw new IllegalArgumentException("Invalid bundle version: " + version);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid bundle version: " + version, e);
    }

    // Create bundle directory if it doesn't exist with parents
    expectedDirectory.mkdirs();

    // Returned without a trailing slash; BundleManagement appends "/main.android.jsbundle" itself.
    return expectedDirectory.getAbsolutePath();
  }

  // Version of the JS bundle shipped with the app
  public String getShippedBundleId() {
    // Read from the default preferences, which build_settings seeds; returns "" when the key is
    // absent.
    return PreferenceManager.getDefaultSharedPreferences(mContext).getString(CURRENT_BUNDLE, "");
  }

  public String getShellVersion() {
    // getIdentifier returns 0 for a missing resource, and getString(0) throws
    // Resources.NotFoundException. Only getScheme guards against this case.
    int id = mContext.getResources().getIdentifier("shell_version", "string", this.mContext.getPackageName());
    return mContext.getResources().getString(id);
  }

  public String getShellCapabilityVersion() {
    int id = mContext.getResources().getIdentifier("shell_capability_version", "string", this.mContext.getPackageName());
    return mContext.getResources().getString(id);
  }

  public String getBuildUUID() {
      int id = mContext.getResources().getIdentifier("build_uuid", "string", this.mContext.getPackageName());
      return mContext.getResources().getString(id);
  }

  public String getAppVersion() {
      int id = mContext.getResources().getIdentifier("app_version", "string", this.mContext.getPackageName());
      return mContext.getResources().getString(id);
  }

  // Current version of the JS Bundle
  public String getCurrentBundleId() {
    // If the private file has no current bundle, for example before any markBundleAsCurrent, the
    // shipped id is returned.
    String currentBundle = mPreferences.getString(CURRENT_BUNDLE, "");

    if (currentBundle.isEmpty()) {
      return getShippedBundleId();
    }

    return currentBundle;
  }

  public String getApplicationId() {
      int id = mContext.getResources().getIdentifier("application_id", "string", this.mContext.getPackageName());
      return mContext.getResources().getString(id);
  }

  public String getMobileApiBaseUrl() {
    int id = mContext.getResources().getIdentifier("mobile_api_base_url", "string", this.mContext.getPackageName());
    return mContext.getResources().getString(id);
  }

  public boolean getIsMultiTenant() {
    int id = mContext.getResources().getIdentifier("is_multi_tenant", "string", this.mContext.getPackageName());
    // parseBoolean returns true only for "true", ignoring case; any other text gives false.
    return Boolean.parseBoolean(mContext.getResources().getString(id));
  }

  public boolean isGeofencingEnabled() {
    int id = mContext.getResources().getIdentifier("is_geofencing_enabled", "string", this.mContext.getPackageName());
    return Boolean.parseBoolean(mContext.getResources().getString(id));
  }

  public String getScheme() {
    // Empty when no app_scheme string resource is defined
    int id = mContext.getResources().getIdentifier("app_scheme", "string", mContext.getPackageName());
    return id > 0 ? mContext.getResources().getString(id) : "";
  }

  public List<String> getValidBundles() {
    Gson gson = new Gson();
    JsonParser parser = new JsonParser();

    // Defaults to "[]", so nothing stored yields an empty list. Gson builds an ArrayList for a
    // List type, so callers may add to it or remove from it.
    String validBundlesString = mPreferences.getString(VALID_BUNDLES, "[]");

    JsonArray validBundlesArray = parser.parse(validBundlesString).getAsJsonArray();

    return gson.fromJson(validBundlesArray, LIST_TYPE);
  }

  public boolean isValidBundle(String bundle) {
    return getValidBundles().contains(bundle);
  }

  /**
   * Re-reads and rewrites the whole list on each change. A bundle already present is not added
   * twice, and nothing is written for it.
   */
  protected void addToValidBundles(String bundle) {
    List<String> bundles = getValidBundles();

    if (!bundles.contains(bundle)) {
      bundles.add(bundle);

      Gson gson = new Gson();

      mPreferences.edit().putString(VALID_BUNDLES, gson.toJson(bundles, LIST_TYPE)).commit();
    }
  }

  protected void removeFromValidBundles(String bundle) {
    List<String> bundles = getValidBundles();

    // remove drops the first match and returns false when the bundle is absent, in which case
    // nothing is written.
    if (bundles.remove(bundle)) {
      Gson gson = new Gson();
      mPreferences.edit().putString(VALID_BUNDLES, gson.toJson(bundles, LIST_TYPE)).commit();
    }
  }

  public boolean setCurrentBundle(String bundleName) {
    // The current bundle is also marked as valid
    addToValidBundles(bundleName);

    // The result reflects only this commit. The valid list was already committed separately, so a
    // false return can leave the bundle valid but not current.
    return mPreferences.edit()
      .putString(CURRENT_BUNDLE, bundleName)
      .commit();
  }
}
