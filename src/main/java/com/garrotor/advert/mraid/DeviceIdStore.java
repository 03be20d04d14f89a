/*
 * Fills request parameters with a device identifier and its type. The Google advertising ID is
 * preferred, typed "gr" when limit ad tracking is on and "g" otherwise. Without it, fillParams
 * falls back to a random UUID kept both in shared preferences and in a file on external storage.
 * loadVerveId reconciles the two copies, and the file wins on a mismatch. The Google result is
 * cached in the same preferences, so fillParamsStored can fill parameters from stored values
 * alone.
 */
package com.garrotor.advert.mraid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.permissions.PermissionChecker;
import com.garrotor.advert.permissions.PermissionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdStore {

  private final File storageDir;
  private final File idFile;

  public DeviceIdStore() {
    // The file location is fixed at construction: <external storage>/garrotor/vid.
    String storageDirStr = Environment.getExternalStorageDirectory().getPath();
    storageDir = new File(storageDirStr, "garrotor");
    idFile = new File(storageDir, "vid");
  }

  private String readGoogleId(SharedPreferences preferences) {
    return preferences.getString("g_id", null);
  }

  private boolean readGoogleLimitAdTracking(SharedPreferences preferences) {
    return preferences.getBoolean("g_isLAT", false);
  }
  
  /**
   * A null info removes both keys, so fillParamsStored cannot reuse an old Google ID and falls
   * back to the stored UUID.
   */
  private void saveGoogleId(SharedPreferences preferences, AdvertisingIdClient.Info advertisingInfo) {
    final String id;
    final boolean isLimitTracking; 

    if(advertisingInfo != null) {
      id = advertisingInfo.getId();
      isLimitTracking = advertisingInfo.isLimitAdTrackingEnabled();

      preferences.edit().putString("g_id", id).putBoolean("g_isLAT", isLimitTracking).apply();
    } else {
      preferences.edit().remove("g_id").remove("g_isLAT").apply();
    }
  }

  public String readVerveId(SharedPreferences preferences) {
   return preferences.getString("v_id", null);
  }

  void saveVerveId(SharedPreferences preferences, String vId) {
    preferences.edit().putString("v_id", vId).apply();
  }
  
  /**
   * Returns null on any failure, since every exception is caught and logged and the method then
   * returns the null local.
   */
  public AdvertisingIdClient.Info fetchAdvertisingInfo(Context context) {
    final AdvertisingIdClient.Info advertisingInfo = null;

    try {
      // This Play services call blocks and must not run on the main thread.
      return AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (IOException e) {
      DebugLog.log("DeviceUtils, Connection to Google Play Services failed.");
    } catch (GooglePlayServicesNotAvailableException e) {
      DebugLog.log("DeviceUtils, Indicating that Google Play is not installed on this device.");
    } catch (GooglePlayServicesRepairableException e) {
      DebugLog.log("DeviceUtils, Indicating that there was a recoverable error connecting to Google Play Services.");
    } catch (Exception e) {
      // Any other failure means the advertising info is not available
      AdLog.debug("GooglePlayServices not available: " + e.getMessage());
    }
    return advertisingInfo;
  }
  
  /**
   * Four cases decide the ID. If both copies match, that ID is used. If they differ, the file copy
   * wins and is written to preferences; for example, preferences "a" and file "b" return "b". If
   * only one copy exists, it is written to the other store. If neither exists, a new UUID goes to
   * both.
   */
  public String loadVerveId(Context context, SharedPreferences preferences, boolean requestPermission) {

    DebugLog.log("Loading VerveAdvertisingId from SharedPreferences and file.");
    
    String verveId = readVerveId(preferences);
    String fileVerveId = readIdFile();

    String id;

    if (verveId != null) {
      if (fileVerveId != null) {
        if (verveId.equals(fileVerveId)) {
          DebugLog.log("VerveAdvertisingId found in SharedPreferences and file (" + verveId + ").");
          id = verveId;
        } else {
          DebugLog.log("VerveAdvertisingId found in SharedPreferences (" + verveId + ") but not the same as in file (" + fileVerveId + "). Updating SharedPreferences.");
          id = fileVerveId;
          saveVerveId(preferences, fileVerveId);
        }
      } else {
        DebugLog.log("VerveAdvertisingId found in SharedPreferences (" + verveId + ") but not in file. Saving it to file.");
        id = verveId;
        writeIdFile(verveId);
      }
    } else if (fileVerveId != null) {
        DebugLog.log("VerveAdvertisingId not found in SharedPreferences but found in file (" + fileVerveId + "). Updating SharedPreferences.");
        id = fileVerveId;
        saveVerveId(preferences, fileVerveId);
    } else {
      DebugLog.log("VerveAdvertisingId not found.");

      id = UUID.randomUUID().toString();

      DebugLog.log("New random VerveAdvertisingId (" + id + ") created. Updating SharedPreferences and saving it to file.");
      saveVerveId(preferences, id);
      writeIdFile(id);
    }

    // Defaults to true on API 23 and later. The SDK setting then overrides it, and if reading that
    // setting throws, the default stays.
    boolean checkExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    try {
        checkExternalStoragePermission = VerveAdSDK.instance().handleStoragePermission();
    }
    catch (Exception e){ }

    // The ID has already been chosen, so the permission request affects only later file writes. It
    // is made only when the caller asks, the permission is missing and the check is enabled; 60001
    // is the request code.
    if (requestPermission && !PermissionChecker.hasStoragePermission(context) && checkExternalStoragePermission) {
      PermissionChecker.requestPermission(context, PermissionType.WRITE_STORAGE, 60001);
    }

    return id;
  }

  private String readIdFile() {
    String text = null;
    if(idFile.exists()) {
      RandomAccessFile aFile = null;
      try {
        aFile = new RandomAccessFile(idFile, "r");
        // Reads the whole file. The bytes are decoded with the platform default charset, and the
        // result, including any whitespace, becomes the ID unchanged.
        byte[] inputBuffer = new byte[(int) aFile.length()];
        aFile.readFully(inputBuffer);
        text = new String(inputBuffer);
      } catch (FileNotFoundException fileNotFoundException) {
        AdLog.debug("File cannot be opened: " + fileNotFoundException.getMessage());
      } catch (IOException ioException) {
        AdLog.debug("I/O error: " + ioException.getMessage());
      } catch (Exception exception) {
        AdLog.debug("Error: " + exception.getMessage());
      } finally {
        // The file is closed on every path, and failures to close are ignored.
        try {
          if (aFile != null) {
            aFile.close();
          }
        } catch (IOException e) {
          // Nothing we can do.
        }
      }
    }
    
    return text;
  }
  
  private void writeIdFile(String id) {
    // Creates the directory when it is missing and skips the write if that fails. Write errors are
    // logged and never thrown, so callers cannot tell whether the file was saved.
    if (storageDir.exists() || storageDir.mkdirs()) {
      FileOutputStream outputStream = null;
      try {
        // Opening the stream truncates any existing file, so the new ID replaces the old content.
        outputStream = new FileOutputStream(idFile);
        outputStream.write(id.getBytes());
      } catch (FileNotFoundException fileNotFoundException) {
        AdLog.debug("File cannot be opened: " + fileNotFoundException.getMessage());
      } catch (IOException ioException) {
        AdLog.debug("I/O error: " + ioException.getMessage());
      } catch (Exception exception) {
        AdLog.debug("Error: " + exception.getMessage());        
      } finally {
        try {
          if (outputStream != null) {
            outputStream.close();
          }
        } catch (IOException e) {
          // Nothing we can do.
        }
      }
    }
    else {
      DebugLog.log("Cannot create directory on external storage.");
    }
  }

  public void fillParams(RequestParams params, Context context) {
    // Uses the private "verveapi" preferences, the same store that the reads and writes above use.
    fillParams(params, context, context.getSharedPreferences("verveapi", Context.MODE_PRIVATE));
  }

  public void fillParams(RequestParams params, Context context, SharedPreferences preferences) {
    String id;
    String adType;

    AdvertisingIdClient.Info advertisingInfo = fetchAdvertisingInfo(context);
    
    if (advertisingInfo != null) {
      id = advertisingInfo.getId();
      // Type "gr" marks limit ad tracking as enabled and "g" marks it as disabled.
      adType = advertisingInfo.isLimitAdTrackingEnabled() ? "gr" : "g";
      
      params.setId(id);
      params.setAdType(adType);
    } else {
      // GooglePlayServices are not available, so VerveAdvertisingId is used.

      id = loadVerveId(context, preferences, true);
      // The fallback ID comes from loadVerveId with permission requests enabled and is typed "v".
      adType = "v"; 

      params.setId(id);
      params.setAdType(adType);
    }

    // Runs after both branches, caching a fresh Google result or clearing a stale one.
    saveGoogleId(preferences, advertisingInfo);
  }

  /**
   * Reads only preferences. A cached Google ID wins. Otherwise the stored UUID is used, and it is
   * null if loadVerveId never stored one; in that case null is passed on as the ID.
   */
  public void fillParamsStored(RequestParams params, SharedPreferences preferences)
  {
    String id;
    String adType;
    String verveId = readVerveId(preferences);
    String gId = readGoogleId(preferences);
    boolean gLAT = readGoogleLimitAdTracking(preferences);

    if(gId != null)
    {
      id = gId;
      adType = gLAT ? "gr" : "g";

      params.setId(id);
      params.setAdType(adType);
    } else {
      id = verveId;
      adType = "v";

      params.setId(id);
      params.setAdType(adType);
    }
  }
}
