package com.jalnenix.shanzhen.extern.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import com.jalnenix.shanzhen.UIApplication
import com.jalnenix.shanzhen.extern.core.audio.AmrFileUtils

import java.io.File
import java.io.FileOutputStream

object SZFileUtil {

    /**
     * Decodes a local image file; null when the file is missing or is not an image.
     */
    fun getBitmapFromPath(path: String?): Bitmap? {
        if (path == null || !File(path).isFile) {
            return null
        }
        return BitmapFactory.decodeFile(path)
    }

    /**
     * Turns the Uri a picker returns into a local file path: a file Uri gives its path, a content
     * Uri the file MediaStore names for it. If MediaStore names none, the content is copied into
     * the cache folder and that copy's path is returned. "" when nothing can be read.
     */
    fun getFilePath(context: Context, uri: Uri?): String {
        if (uri == null) {
            return ""
        }
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path ?: ""
        }

        var path = ""
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(index) ?: ""
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (path.isNotEmpty() && File(path).isFile) {
            return path
        }

        try {
            val input = context.contentResolver.openInputStream(uri) ?: return ""
            val file = File(context.cacheDir, "pick_" + System.currentTimeMillis() + ".png")
            input.use { stream -> FileOutputStream(file).use { stream.copyTo(it) } }
            return file.path
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Empties <sdcard>/ShanZhen/temp, where the recorder keeps its pieces. The folder itself stays,
     * since a recorder may already hold it.
     */
    fun deleteAllTempFile() {
        deleteChildren(File(Environment.getExternalStorageDirectory(), "ShanZhen" + File.separator + "temp"))
    }

    /**
     * Empties <files>/ShanZhen/image, where report pages are cached.
     */
    fun deleteAllImageFile() {
        val context = UIApplication.getContext() as Context
        deleteChildren(File(context.filesDir, "ShanZhen" + File.separator + "image"))
    }

    private fun deleteChildren(dir: File) {
        val files = dir.listFiles() ?: return
        for (file in files) {
            AmrFileUtils.deleteRecursively(file)
        }
    }
}
