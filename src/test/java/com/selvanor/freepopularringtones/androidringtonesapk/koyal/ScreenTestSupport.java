package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part for a ringtone screen under Robolectric: the screen's asset tracks play (10 s each) and have the
 * tags a test gives them; the screen's bindService reaches a created AudioService; the services the app starts run
 * when the test settles; and the screen is opened as a user opens it, from its row on the start screen.
 */
final class ScreenTestSupport<S extends Activity>
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    final S screen;
    /** The screen's assets folder and resource prefix, e.g. "Audio303016". */
    private final String name;

    ScreenTestSupport(Class<S> screenClass) throws IOException
    {
        name = screenClass.getSimpleName();
        for (String file : strings("_track_files"))
        {
            try (AssetFileDescriptor afd = openAsset(file))
            {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        // Every openFd gives a new FileDescriptor on the APK, so an asset is known by its offset in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Track-info tasks run at once; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.start_screen_classes))
                .indexOf(screenClass.getName()));
        screen = Robolectric.buildActivity(screenClass, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
    }

    /** The screen's string array named Audio3030xx + suffix, e.g. "_track_titles". */
    String[] strings(String suffix)
    {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array",
                app.getPackageName()));
    }

    private AssetFileDescriptor openAsset(String file) throws IOException
    {
        return app.getAssets().openFd(name + "/" + file);
    }

    /** Gives the asset file a tag, as MediaMetadataRetriever reads it. */
    void addTag(String file, int key, String value) throws IOException
    {
        try (AssetFileDescriptor afd = openAsset(file))
        {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), key, value);
        }
    }

    View row(int position)
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    String text(int viewId)
    {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    void click(int viewId)
    {
        screen.findViewById(viewId).performClick();
        settle();
    }

    void clickMenu(int itemId)
    {
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    void longPress(int position, int titleResId)
    {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItem(i).toString().equals(app.getString(titleResId)))
            {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(titleResId));
    }

    /** Answers the dialog on top, e.g. a permission request, with its positive button. */
    void confirm()
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle();
    }

    /** The user's "modify system settings" switch for the app (Settings.System.canWrite). */
    void allowWriteSettings(boolean allowed)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Grants the runtime permissions the screen asked for, as the user would in the system's dialog; returns their
     * names.
     */
    String[] grantRequestedPermissions()
    {
        Intent request = shadowOf(screen).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        settle();
        return names;
    }

    /** Runs the services the app started, as Android would, until they and the main looper are idle. */
    void settle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass, e.g. for a playing track. */
    void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void start(Intent intent)
    {
        try
        {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == AudioService.class)
            {
                service.onStartCommand(intent, 0, 1);
                return;
            }
            // An IntentService: its onHandleIntent, here on the test's thread rather than a worker's.
            Service started = Robolectric.buildService(cls, intent).create().get();
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(started, intent);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
