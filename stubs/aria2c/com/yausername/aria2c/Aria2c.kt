// Stand-in for youtubedl-android's aria2c plugin (com.yausername.aria2c, not served): the phone's
// aria2c binary is libaria2c.so in the app's native library folder (stubs/native runs Debian's
// aria2c); init checks it is there and makes the package folder YoutubeDL adds to the library path.
package com.yausername.aria2c

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLException
import java.io.File

object Aria2c {
    private var initialized = false

    @JvmStatic
    fun getInstance(): Aria2c = this

    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        val binary = File(context.applicationInfo.nativeLibraryDir, "libaria2c.so")
        if (!binary.isFile || !binary.canExecute()) throw YoutubeDLException("failed to initialize")
        val packages = File(context.noBackupFilesDir, "youtubedl-android/packages/aria2c")
        if (!packages.isDirectory && !packages.mkdirs()) throw YoutubeDLException("failed to initialize")
        initialized = true
    }
}
