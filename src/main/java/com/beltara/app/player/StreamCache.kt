/*
 * Builds the data source factory the player uses. Every source it creates opens through
 * SplitSchemeDataSource, which picks a branch per URI at open time. http and https go through a
 * CacheDataSource, which reads from and fills one shared SimpleCache over a configured HTTP
 * upstream. Other schemes use DefaultDataSource. The SimpleCache is created lazily on first use
 * and then reused by every factory for the life of the process.
 */
package com.beltara.app.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 边下边缓存的数据源工厂。
 *
 * 构造一条 DataSource 链：
 *   SimpleCache  ←  CacheDataSource(写端喂缓存)  →  DefaultHttpDataSource(上游)
 * - 音频首次播放时一边下载一边写入缓存，同时 ExoPlayer 边收边播；
 * - 再次播放同一个 URL 时直接命中缓存，无需重新拉流。
 *
 * 非 http/https 的地址（本地文件、content 等）走默认数据源，不经过缓存。
 */
@OptIn(UnstableApi::class)
object StreamCache {
    @Volatile private var cache: SimpleCache? = null

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val appCtx = context.applicationContext
        // Redirects may switch between http and https. A connection must open within 10 s, and a
        // read may stall for up to 20 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("beltara-android")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)

        // FLAG_IGNORE_CACHE_ON_ERROR sends reads straight upstream after a cache error.
        // FLAG_BLOCK_ON_CACHE makes a reader wait while another reader holds the same cached
        // range, instead of bypassing the cache.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(instance(appCtx))
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR or CacheDataSource.FLAG_BLOCK_ON_CACHE)
        val defaultFactory = DefaultDataSource.Factory(appCtx)

        // Each call makes a fresh pair of sources, so two readers never share open state.
        return DataSource.Factory {
            SplitSchemeDataSource(cacheFactory.createDataSource(), defaultFactory.createDataSource())
        }
    }

    private fun instance(appCtx: Context): SimpleCache {
        return cache ?: synchronized(this) {
            // Second check inside the lock stops two threads from each building a SimpleCache on
            // the same folder, which Media3 refuses. The limit is 512 MB, which is 536,870,912
            // bytes.
            cache ?: SimpleCache(
                File(appCtx.cacheDir, "audio_stream"),
                LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024),  // 512MB 上限，LRU 清理
                StandaloneDatabaseProvider(appCtx),
            ).also { cache = it }
        }
    }

    /**
     * 按 URL scheme 分流的数据源：http/https 走缓存链，其它（本地文件、content 等）走默认链。
     */
    private class SplitSchemeDataSource(
        private val httpSource: DataSource,
        private val otherSource: DataSource,
    ) : DataSource {
        private var active: DataSource? = null

        /**
         * Both branches get the listener because which one serves a read is only decided in open.
         */
        override fun addTransferListener(transferListener: TransferListener) {
            httpSource.addTransferListener(transferListener)
            otherSource.addTransferListener(transferListener)
        }

        override fun open(dataSpec: DataSpec): Long {
            // A URI without a scheme gives null here and goes to otherSource.
            val scheme = dataSpec.uri.scheme?.lowercase()
            val target = if (scheme == "http" || scheme == "https") httpSource else otherSource
            active = target
            return target.open(dataSpec)
        }

        /**
         * read calls go to whichever branch the last open picked.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            (active ?: throw IllegalStateException("open() must be called before read()")).read(buffer, offset, length)

        override fun getUri(): Uri? = active?.uri

        override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders ?: emptyMap()

        /**
         * finally clears active even if close throws, so a read after close fails until the next
         * open.
         */
        override fun close() {
            try {
                active?.close()
            } finally {
                active = null
            }
        }
    }
}
