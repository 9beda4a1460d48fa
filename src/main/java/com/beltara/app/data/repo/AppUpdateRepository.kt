/*
 * Asks the server for the latest app version and downloads its APK into the app's external
 * downloads folder. checkUpdate returns the remote info only when it is newer than this build and
 * has a download URL. That URL and version code are what downloadApk takes. The download runs on
 * the IO dispatcher, streams the body to disk and reports whole-number percentages.
 */
package com.beltara.app.data.repo

import android.os.Environment
import com.beltara.app.BuildConfig
import com.beltara.app.data.remote.VersionInfoDto
import com.beltara.app.di.AppContainer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class AppUpdateRepository(private val container: AppContainer) {

    suspend fun checkUpdate(): VersionInfoDto? {
        // A failed call or a null value both end in null here, so callers cannot tell a network
        // error from "no update".
        val remote = apiCall { container.api.latestVersion() }.getOrNull() ?: return null
        // Only offer versions newer than this build's version code
        return if (remote.versionCode > BuildConfig.VERSION_CODE && remote.downloadUrl.isNotBlank()) remote
        else null
    }

    /**
     * Exceptions thrown inside, such as the IOExceptions below, come back as a failed Result
     * instead of being thrown to the caller.
     */
    suspend fun downloadApk(url: String, versionCode: Int, onProgress: (Int) -> Unit): Result<File> = runCatching {
        withContext(Dispatchers.IO) {
            val dir = container.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IOException("外部存储不可用")
            val file = File(dir, "beltara-update-$versionCode.apk")
            // Removes any earlier file with this name; a missing file is fine because the return
            // value is ignored.
            file.delete()
            val request = Request.Builder().url(url).build()
            container.okHttp.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("下载失败 HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("空响应")
                // contentLength is -1 when the server sends no length, and then no progress is
                // reported.
                val total = body.contentLength()
                var downloaded = 0L
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            downloaded += count
                            if (total > 0) {
                                // For example, 32,768 of 65,536 bytes gives 3,276,800 / 65,536 =
                                // 50; the cap keeps it at 100 if more bytes arrive than were
                                // declared.
                                onProgress(((downloaded * 100) / total).toInt().coerceAtMost(100))
                            }
                        }
                    }
                }
            }
            file
        }
    }
}
