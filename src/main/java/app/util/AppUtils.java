package app.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import common.ElevationException;
import androidx.core.content.ContextCompat;

public abstract class AppUtils {
    private static final String noPdfReaderMessage = "com.sampleworks.SW_EXC_APPUTILS_NO_PDF_READER";

    // Does the app have a given permission
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Assigns a unique ID to a view.
    public static void assignViewId(View view) {
        // generateViewId returns an ID that does not collide with the IDs from resources.
        view.setId(View.generateViewId());
    }

    // Get available memory space
    public static long availableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes and is memory available to the whole system, not a limit for this
        // app.
        return memoryInfo.availMem;
    }

    /*
        Flags for pending intent (according to API version).
        Immutability flag was only added at API 23.
     */
    public static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE is added only from API 23, where the constant exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    // Display a PDF file
    public static void openPdf(Context context, String authority, File pdfFile) throws ElevationException {
        Intent target = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for this authority.
        target.setDataAndType(FileProvider.getUriForFile(context, authority, pdfFile), "application/pdf");
        // The read grant lets the viewer app open the content URI without any file access of its
        // own.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager manager = context.getPackageManager();

        // Check that the user has a PDF reader
        if(manager != null && manager.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            throw new ElevationException(noPdfReaderMessage);
        } else
            context.startActivity(target);
    }
}
