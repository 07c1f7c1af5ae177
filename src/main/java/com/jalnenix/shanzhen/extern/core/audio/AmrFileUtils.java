/*
 * Manages AMR files under the ShanZhen folder in external storage, where the constructor's mode
 * picks the temp folder for recording takes or the cache folder for finished and downloaded audio,
 * creating it if needed. mergeAudioFiles joins takes into a target that always lands in cache. A
 * download runs through exists(), which points tempFile at the target and leaves an empty
 * placeholder, then AudioAsyncTask streams the response into it via saveFile. Because tempFile is
 * shared, saveFile writes to whichever file the latest exists() or mergeAudioFiles() call
 * selected.
 */
package com.jalnenix.shanzhen.extern.core.audio;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 音频文件工具
 */
public class AmrFileUtils {
    private final static String TAG = "AmrFileUtils";
    private File file;
    private File tempFile;

    /**
     * @param mode ： mode=0; file 为 temp 文件夹，用于放置临时的录音
     *             mode=1; file 为 cache 文件夹
     */
    public AmrFileUtils(int mode) {
        if (mode == 1) {
            file = new File(getSdcardPath() + File.separator + "ShanZhen" + File.separator + "cache");
        } else if (mode == 0) {
            file = new File(getSdcardPath() + File.separator + "ShanZhen" + File.separator + "temp");
        } else {
            Log.e(TAG, "type must be 0 or 1");
        }
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    /* 检测相关音频文件是否存在，不存在时新建空文件并返回 null */
    public String exists(String fileName) throws IOException {
        // The suffix is added here, so callers pass bare names: "abc" is looked up as abc.amr.
        fileName += ".amr";
        tempFile = new File(file, fileName);
        if (tempFile.exists()) {
            return tempFile.getAbsolutePath();
        } else {
            // The empty placeholder makes later calls see the file as present, so a second
            // download request for the same name is skipped.
            tempFile.createNewFile();
            return null;
        }
    }

    public void saveFile(InputStream is) throws IOException {
        FileOutputStream fos = new FileOutputStream(tempFile);
        byte[] buffer = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read() returns -1 at end of stream, overwriting
        // tempFile from its start.
        while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
        }
        fos.close();
        is.close();
    }

    public void deleteFiles(List<String> fileNames) {
        // A null or empty list does nothing; names are resolved against this instance's folder,
        // and missing files are skipped.
        if (fileNames != null && fileNames.size() > 0) {
            for (String name : fileNames) {
                File file = new File(this.file, name);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

    }

    /**
     * 递归删除文件夹
     *
     * @param dir 将要删除的本地文件句柄
     */
    public static void deleteRecursively(File dir) {
        if (dir.isFile()) {
            dir.delete();
            return;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles() gives null when the folder can't be read; then, as for an empty folder,
            // only the folder itself is deleted.
            if (files == null || files.length == 0) {
                dir.delete();
                return;
            }
            for (File file : files) {
                deleteRecursively(file);
            }
            dir.delete();
        }
    }

    /**
     * 按顺序把临时录音文件合并到 cache 文件夹中的目标文件
     */
    public File mergeAudioFiles(List<String> fileNames, String fileName)
            throws IOException {
        File file = new File(getSdcardPath() + File.separator + "ShanZhen" + File.separator + "cache");  //cache文件夹
        if (!file.exists()) {  //如果file不存在，就创建它
            file.mkdirs();
        }
        tempFile = new File(file, fileName); // 这里的file 是 ShanZhen/cache
        if (tempFile.exists()) {
            // Deleting and recreating the target starts the output empty, so a merge never appends
            // to an earlier result.
            tempFile.delete(); // 有文件就删除
        }
        tempFile.createNewFile(); // 新建文件
        FileOutputStream fos = new FileOutputStream(tempFile);
        for (int i = 0; i < fileNames.size(); i++) { // 依次按照list的顺序合并音频文件
            RandomAccessFile ram = new RandomAccessFile(new File(this.file, fileNames.get(i)), "r");
            // The merged file keeps only the first file's header: takes of 100 and 80 bytes give
            // 100 + 74 = 174 bytes. An empty list yields an empty target.
            if (i != 0) ram.seek(6); // 从第二个文件起跳过开头的 6 字节文件头
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = ram.read(buffer)) != -1) fos.write(buffer, 0, len); // 把读取到的 len 个字节写入输出流
            ram.close();
        }
        fos.close();
        return tempFile;
    }

    /**
     * 下载audio音频文件
     * url
     * fileName 文件名
     */
    public void downloadAmrAudioFile(String url, String fileName) {
        /* 必须保证url和fileName不为空 */
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
            try {
                // Only a missing file triggers a download; any existing file, even an empty
                // placeholder from an earlier call, is left as it is.
                if (exists(fileName) == null) {
                    /* 获取网络音频文件 */
                    AudioAsyncTask audioAsyncTask = new AudioAsyncTask();
                    audioAsyncTask.execute(url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getFileDirectory() {
        return file.getAbsolutePath();
    }

    public String getFilePath(String fileName) {
        return getFileDirectory() + File.separator + fileName + ".amr";
    }

    /**
     * 删除 cache 文件夹中的所有音频文件
     */
    public static void deleteAllAudioFiles() {
        File dir = new File(getSdcardPath() + File.separator + "ShanZhen" + File.separator + "cache");
        // Removes the cache folder itself as well; a new mode-1 instance or a later merge creates
        // it again.
        deleteRecursively(dir);
    }

    /* 获取网络音频文件 */
    private class AudioAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The URL is the first argument given to execute().
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream is = conn.getInputStream();
                saveFile(is);
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download leaves no file behind, so the next call downloads it again.
                tempFile.delete();
            }
            return null;
        }
    }
}
