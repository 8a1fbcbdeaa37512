/*
 * Static helpers that Unity script code calls through the Java bridge. Each one works against
 * UnityPlayer.currentActivity, so it needs a live Unity activity at the moment of the call. Work
 * that touches toasts, dialogs or the clipboard write is posted with runOnUiThread, and those
 * methods return at once. Dialog results come back later through UnitySendMessage to a named game
 * object, while the query methods return their values directly. Sharing and gallery saving first
 * copy an image to a place another app or the media store can read, and then hand the system a URI
 * or a scan broadcast. Copy failures show a toast instead of throwing.
 */
package dml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Holds no state of its own: every method is static and looks up the current activity each time it
 * is called.
 */
public class Native
{
	/**
	 * Asks Play services on the UI thread whether it is usable on this device; the status code is
	 * not returned to the caller.
	 */
	public static void checkGooglePlay()
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity);
			}
		});
	}

	/**
	 * Can be called from any thread, because the Toast is built and shown inside runOnUiThread;
	 * the file-copy routines below also use it to report failures.
	 */
	public static void toast(final String message)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a dialog with one text field and sends the typed text to the Unity object gameObject
	 * as OnDialogPositive or OnDialogNegative, depending on the button pressed.
	 */
	public static void showInputDialog(final String gameObject, final String message, final String hint, final String positiveLabel, final String negativeLabel)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Converts 20dp to pixels for the current screen: at density 2.0 this gives 40px,
				// so the field gets 40px side margins and a 20px top margin.
				final int dimension = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
				RelativeLayout relativeLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(dimension, dimension / 2, dimension, 0);
				final EditText input = new EditText(activity);
				input.setHint(hint);
				relativeLayout.addView(input, layoutParams);

				DialogInterface.OnClickListener buttonPositive = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// The text is read when the button is clicked, so an untouched field sends
						// an empty string.
						UnityPlayer.UnitySendMessage(gameObject, "OnDialogPositive", input.getText().toString());
					}
				};

				DialogInterface.OnClickListener buttonNegative = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						UnityPlayer.UnitySendMessage(gameObject, "OnDialogNegative", input.getText().toString());
					}
				};

				// Because setCancelable(false) is set, back presses and outside taps do not close
				// the dialog; only a button press does, so one of the two messages is always sent.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(message)
					.setView(relativeLayout)
					.setCancelable(false)
					.setPositiveButton(positiveLabel, buttonPositive);

				// An empty negativeLabel gives a dialog with only the positive button.
				// negativeLabel must not be null, since its length is read.
				if (negativeLabel.length() > 0)
				{
					builder.setNegativeButton(negativeLabel, buttonNegative);
				}

				builder.show();
			}
		});
	}

	/**
	 * Opens the system chooser for a plain-text send, with title as the chooser heading; it runs
	 * on the calling thread, unlike the UI helpers above.
	 */
	public static void shareText(String content, String subject, String title)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);

		Activity activity = UnityPlayer.currentActivity;
		activity.startActivity(Intent.createChooser(shareIntent, title));
	}

	/**
	 * Copies the image at filePath to share.png in the external cache dir and shares it through a
	 * FileProvider content URI, so the receiving app needs no file access of its own. Every call
	 * overwrites the same share.png, and the MIME type is always image/png.
	 */
	public static void shareImageFromFile(String filePath, String content, String subject, String title)
	{
		Activity activity = UnityPlayer.currentActivity;

		File outFile = new File(activity.getExternalCacheDir(), "share.png");
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try
		{
			inChannel = new FileInputStream(filePath).getChannel();
			outChannel = new FileOutputStream(outFile).getChannel();
			// Copies all inChannel.size() bytes into the output file from position 0. On any
			// failure the method shows a toast and returns before building the intent.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		catch (Exception e)
		{
			Native.toast("Failed to create a temporary file");
			return;
		}
		finally
		{
			if (inChannel != null) try { inChannel.close(); } catch (IOException e) {}
			if (outChannel != null) try { outChannel.close(); } catch (IOException e) {}
		}

		// The authority must match a FileProvider declared in the manifest whose paths cover the
		// external cache; otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, "com.dml.homefolder.provider", outFile);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Gives the chosen app temporary read access to the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Sends the url as text to one fixed app package. Among that package's activities that accept
	 * the intent, it pins the first whose class name contains "share". If none match, the intent
	 * keeps only the package restriction. If nothing resolves, startActivity throws
	 * ActivityNotFoundException.
	 */
	public static void shareLinkToFacebook(String url)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setPackage("com.facebook.katana");
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);

		Activity activity = UnityPlayer.currentActivity;
		PackageManager packages = activity.getPackageManager();
		for (ResolveInfo resolveInfo : packages.queryIntentActivities(shareIntent, 0))
		{
			String activityName = resolveInfo.activityInfo.name;
			// Locale.US keeps the lowercasing independent of the device language, so a
			// dotted/dotless i rule cannot break the "share" match.
			if (activityName.toLowerCase(Locale.US).contains("share"))
			{
				shareIntent.setClassName("com.facebook.katana", activityName);
				break;
			}
		}

		activity.startActivity(shareIntent);
	}

	public static String getVersionString()
	{
		try
		{
			Activity activity = UnityPlayer.currentActivity;
			// Reads this app's own package info; "unknown" is returned only if that lookup throws
			// NameNotFoundException.
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "unknown";
		}
	}

	public static String getVersionCodeString()
	{
		try
		{
			Activity activity = UnityPlayer.currentActivity;
			// Turns the integer versionCode into decimal text, so 42 becomes "42".
			return Integer.toString(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "unknown";
		}
	}

	/**
	 * Reads a string entry from the manifest's application meta-data. A missing key, a value that
	 * is not a string (numeric meta-data comes back null from getString), and any exception,
	 * including a null metaData bundle, all end at defaultValue.
	 */
	public static String getMetaData(String key, String defaultValue)
	{
	    try
		{
	        Activity activity = UnityPlayer.currentActivity;
	        Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String value = bundle.getString(key);
			if (value != null) {
			    return value;
			}
	    } 
	    catch (Exception e)
		{
		}
	    
	    return defaultValue;
	}
	
	public static String getSystemLanguage()
	{
		// Only the language part of the default locale is returned, for example "en" for an
		// English (US) device.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Total RAM in MiB: totalMem is in bytes and is divided by 1048576, so 3,221,225,472 bytes
	 * gives 3072. Callers should read 0 as unknown, since it is returned below Jelly Bean and on
	 * any exception.
	 */
	public static int getDeviceMemory()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				return (int)(memoryInfo.totalMem / 1048576L);
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	public static int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static String getSerial()
	{
		return Build.SERIAL;
	}
	
	public static String getAndroidId()
	{
		Activity activity = UnityPlayer.currentActivity;
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isTv()
	{
		UiModeManager uiModeManager = (UiModeManager)UnityPlayer.currentActivity.getSystemService(Context.UI_MODE_SERVICE);
		// True only when the current UI mode type is television.
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	
	public static String getInstaller()
	{
		String installer = null;
		try
		{
			Activity activity = UnityPlayer.currentActivity;
			installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		}
		catch (Throwable t)
		{
		}
		
		// Empty when no installer is recorded or the lookup threw; catching Throwable also absorbs
		// errors, not just exceptions.
		return installer != null ? installer : "";
	}

	public static boolean isAppInstalled(String packageName)
	{
		Activity activity = UnityPlayer.currentActivity;
		PackageManager packageManager = activity.getPackageManager();

		boolean installed = false;
		try
		{
			// Only the success of this lookup matters: NameNotFoundException maps to false. On API
			// 30 and later, a package hidden by package-visibility rules also reports false.
			packageManager.getApplicationInfo(packageName, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}

		return installed;
	}

	public static void launch(String packageName)
	{
		Activity activity = UnityPlayer.currentActivity;
		// getLaunchIntentForPackage returns null for a package with no launch activity, and then
		// nothing is started.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null)
		{
			activity.startActivity(intent);
		}
	}

	public static void setStringToPasteboard(final String text)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
				// The clip is labelled "text" and holds only plain text; it is set on the UI
				// thread.
				clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
			}
		});
	}

	public static String getStringFromPasteboard()
	{
		// Runs on the calling thread and returns the first clip item's text, or null when the
		// clipboard is empty or reading throws.
		ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboard.getPrimaryClip();
		if (clipData != null)
		{
			try
			{
				ClipData.Item item = clipData.getItemAt(0);
				if (item != null)
				{
					return item.getText().toString();
				}
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}

    /**
     * Copies <fileName>.png from the app's external files directory into Pictures/<albumName>. A
     * copy failure shows a toast, and on API 29 and later removes the unpublished entry.
     */
    public static void saveToGallery(String fileName, String albumName)
    {
        Activity activity = UnityPlayer.currentActivity;

        String pngName = fileName + ".png";
        // The source must already exist in the app's external files dir as <fileName>.png.
        File srcFile = new File(activity.getExternalFilesDir(null), pngName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // For albumName "Shots" this gives "Pictures/Shots/". DISPLAY_NAME is set without
            // ".png", and the type comes from MIME_TYPE.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + albumName + File.separator);
            // IS_PENDING=1 hides the new entry from other apps until the copy is done and the flag
            // is cleared below.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri fileUri = activity.getContentResolver().insert(externalUri, contentValues);

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try
            {
                inputStream = activity.getContentResolver().openInputStream(Uri.fromFile(srcFile));
                outputStream = activity.getContentResolver().openOutputStream(fileUri);

                // Copies in 8 KiB chunks; read returns -1 at the end of the stream, which ends the
                // loop.
                byte buf[] = new byte[8192];
                int len;
                while((len = inputStream.read(buf)) > 0)
                {
                    outputStream.write(buf, 0, len);
                }
            }
            catch (Exception e)
            {
                Native.toast("Failed to create a temporary file");
                // Deletes the pending row so a failed copy leaves no empty gallery entry.
                activity.getContentResolver().delete(fileUri, null, null);
                return;
            }
            finally
            {
                if (inputStream != null) try { inputStream.close(); } catch (IOException e) {}
                if (outputStream != null) try { outputStream.close(); } catch (IOException e) {}
            }

            // Clearing the values first means the update changes only IS_PENDING; setting it to 0
            // publishes the image.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(fileUri, contentValues, null, null);
        }
        else
        {
            // Before Q, the file is written straight into the public Pictures/<albumName> folder,
            // which needs storage write permission on those versions.
            File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dirFile = new File(dirFile, albumName);

            String savePath = dirFile.getAbsolutePath() + "/" + pngName;
            File saveFile = new File(savePath);
            // mkdir creates only the last folder level; its result is ignored, so an album folder
            // that already exists is fine.
            dirFile.mkdir();

            copyFile(srcFile, saveFile);

            // The scan broadcast lets the media store index the new file so gallery apps show it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile));
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Copies a whole file through channels. A failure only shows a toast, and the caller is not
     * told.
     */
    private static void copyFile(File src, File dst)
    {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try
        {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        catch (Exception e)
        {
            Native.toast("Failed to create a temporary file");
        }
        finally
        {
            if (inChannel != null) try { inChannel.close(); } catch (IOException e) {}
            if (outChannel != null) try { outChannel.close(); } catch (IOException e) {}
        }
    }


}
