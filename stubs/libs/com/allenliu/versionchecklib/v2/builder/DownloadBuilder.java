/*
 * Stand-in for versionchecklib v2 (com.allenliu.versionchecklib), which no registry serves.
 * A small replacement written from this app's calls, not the library's code: asks in an
 * AlertDialog and, on confirm, downloads the update as an .apk file on a background thread.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBuilder {

    private static final String TAG = "AllenVersionChecker";

    private final UIData uiData;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    /** Shows the update dialog; its confirm button starts the download. */
    public void executeMission(final Context context) {
        // This stub asks in a plain AlertDialog with fixed button texts, while the library shows
        // its own update dialog.
        new AlertDialog.Builder(context)
                .setTitle(uiData.title)
                .setMessage(uiData.content)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context.getApplicationContext());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startDownload(final Context context) {
        final String url = uiData.downloadUrl;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        if (name == null || !name.endsWith(".apk")) {
            name = "update.apk";
        }
        final File target = new File(dir, name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = download(url, target);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // After the download this stub only shows a toast, while the library goes
                        // on to offer installing the downloaded apk.
                        Toast.makeText(context, done ? "下载完成" : "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private static boolean download(String url, File target) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "download answered " + connection.getResponseCode() + ": " + url);
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(target) || (target.delete() && part.renameTo(target));
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "download failed: " + url, e);
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
