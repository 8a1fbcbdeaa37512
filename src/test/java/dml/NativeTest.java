/*
 * Checks the Native bridges against Robolectric's system services. Each test sets up what the
 * system would hold, such as packages, resolve infos, memory, settings or content providers, then
 * calls a Native method as a game script would. It reads the result back from shadows, from
 * started intents or from the UnitySendMessage lines. Calls whose effect shows up as a toast,
 * dialog or clipboard are followed by idle() before that effect is read.
 */
package dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class NativeTest extends GameTest {
    @Test
    public void checkGooglePlayFindsTheServicesVersionInTheManifest() {
        // No assertion: the test passes as long as the check runs without throwing.
        Native.checkGooglePlay();
        idle();
    }

    @Test
    public void toastShowsTheMessage() {
        Native.toast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputDialogButtonsSendTheTypedText() {
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            // A new dialog opens for each button. Child 0 of its view is the text field whose
            // typed text both buttons send to "Menu", as OnDialogPositive or OnDialogNegative.
            Native.showInputDialog("Menu", "Your name?", "name", "OK", "Cancel");
            idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Ann");
            dialog.getButton(button).performClick();
            idle();
        }
        assertEquals(Arrays.asList("Menu OnDialogPositive Ann", "Menu OnDialogNegative Ann"), messages());
    }

    @Test
    public void emptyNegativeLabelLeavesThatButtonOut() {
        // With an empty negative label the dialog shows no negative button, only OK.
        Native.showInputDialog("Menu", "Your name?", "name", "OK", "");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void shareTextOpensAChooserOverASendIntent() {
        Native.shareText("Play with me", "Invite", "Share via");
        // Read without idle(), so the chooser is started within the call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareImageCopiesTheFileAndSharesItsContentUri() throws Exception {
        File screenshot = new File(activity.getFilesDir(), "shot.png");
        Files.write(screenshot.toPath(), new byte[] { 1, 2, 3 });
        // The file is copied to share.png in the external cache dir and shared as a content URI of
        // the app's file provider, with a read grant so the receiving app can open it.
        Native.shareImageFromFile(screenshot.getPath(), "My score", "Score", "Share via");

        File shared = new File(activity.getExternalCacheDir(), "share.png");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(shared.toPath()));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dml.homefolder.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/share.png"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A source that can't be read is not shared: the receiver would get the old share.png.
        Native.shareImageFromFile(new File(activity.getFilesDir(), "missing.png").getPath(), "My score", "Score", "Share via");
        // A failed copy shows a toast and starts nothing. getNextStartedActivity gives null
        // because the first share's intent was already taken off the queue.
        idle();
        assertEquals("Failed to create a temporary file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookShareChoosesThePackagesShareActivity() {
        // Both resolve infos match the same query, a text send aimed at that package; the test
        // expects the composer's share activity, not the login one, to be started with the link as
        // EXTRA_TEXT.
        Intent query = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain");
        for (String name : new String[] { "com.facebook.Login", "com.facebook.composer.ShareHandler" }) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.facebook.katana";
            info.activityInfo.name = name;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, info);
        }
        Native.shareLinkToFacebook("https://example.com/game");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.composer.ShareHandler", started.getComponent().getClassName());
        assertEquals("https://example.com/game", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void versionAndMetaDataComeFromTheManifest() {
        // These values come from the test build's manifest.
        assertEquals("1.0", Native.getVersionString());
        assertEquals("1", Native.getVersionCodeString());
        // The meta-data is changed in the package manager's own package info, which is where
        // getMetaData finds it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("store", "play");
        assertEquals("play", Native.getMetaData("store", "none"));
        assertEquals("none", Native.getMetaData("missing", "none"));
        // The Play services version is an integer, not a string.
        assertEquals("none", Native.getMetaData("com.google.android.gms.version", "none"));
    }

    @Test
    public void deviceFacts() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3221225472 bytes / 1048576 = 3072, the value getDeviceMemory is expected to return, so
        // it reports mebibytes.
        memory.totalMem = 3221225472L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

        assertEquals(Locale.getDefault().getLanguage(), Native.getSystemLanguage());
        assertEquals(3072, Native.getDeviceMemory());
        assertEquals(Build.VERSION.SDK_INT, Native.getApiLevel());
        assertEquals(Build.SERIAL, Native.getSerial());
        assertEquals("a1b2c3", Native.getAndroidId());
        assertEquals("com.android.vending", Native.getInstaller());
        assertFalse(Native.isTv());
        // isTv follows the UI mode manager: false in the default mode, true once the mode type is
        // television.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(Native.isTv());
    }

    @Test
    public void installedAppsAreFoundAndLaunched() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter gives the package a launch activity for launch() to start; the
        // missing package has none, so nothing is started for it.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(Native.isAppInstalled("com.example.other"));
        assertFalse(Native.isAppInstalled("com.example.missing"));
        Native.launch("com.example.other");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        Native.launch("com.example.missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pasteboardKeepsTheTextAndIsNullWhenEmpty() {
        // An empty clipboard gives null rather than an empty string.
        assertNull(Native.getStringFromPasteboard());
        Native.setStringToPasteboard("code 42");
        idle();
        assertEquals("code 42", Native.getStringFromPasteboard());
    }

    @Test
    public void saveToGalleryWritesThePngThroughMediaStore() throws Exception {
        Files.write(new File(activity.getExternalFilesDir(null), "score.png").toPath(), new byte[] { 7, 8, 9 });
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The images collection on the primary external volume is where the insert is expected.
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The first row inserted gets id 1.
        resolver.registerOutputStream(Uri.withAppendedPath(images, "1"), written);

        // Reads score.png from the external files dir. The test expects a row inserted with
        // display name "score" and relative path Pictures/MyGame/, then the bytes written through
        // that row's URI, then an update of the same row setting IS_PENDING to 0.
        Native.saveToGallery("score", "MyGame");

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(images, insert.getUri());
        assertEquals("score", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/MyGame/", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(new byte[] { 7, 8, 9 }, written.toByteArray());
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(Uri.withAppendedPath(images, "1"), update.getUri());
        assertEquals(Integer.valueOf(0), update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }
}
