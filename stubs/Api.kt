// Stand-in for the app's server, for local runs and tests: in-memory state seeded from
// /seed.json and the /api/v1 routes; counts, ranks, streaks and stats are computed from it.
package com.beltara.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.random.Random

internal class User(val id: Long, val deviceId: String?, var nickname: String, var bio: String, val createdAt: Long,
                    val inviteCode: String, val invitedBy: Long?, val provider: String, var avatar: String = "")
internal class Track(val id: Long, val title: String, val description: String, val text: String, val topic: String,
                     val type: String, val categoryKey: String?, val audioUrl: String, val durationSec: Int,
                     val source: String, val authorId: Long?, val basePlays: Int, val baseLikes: Int, val createdAt: Long)
internal class Play(val userId: Long, val trackId: Long, val sec: Int, val at: Long)
internal class HistoryRow(val id: Long, val userId: Long, val trackId: Long, var positionSec: Int, var at: Long)
internal class Comment(val id: Long, val trackId: Long, val userId: Long, val content: String, val at: Long)
internal class Playlist(val id: Long, val userId: Long, var name: String, val trackIds: MutableList<Long>, val at: Long)
internal class Checkin(val date: LocalDate, var mood: String, var note: String, var at: Long)
internal class MindSession(val userId: Long, val type: String, val label: String, val sec: Int, val at: Long)
internal class Preset(val id: Long, val userId: Long, val name: String, val items: JsonArray)
internal class WallPost(val id: Long, val userId: Long, val content: String, val at: Long, val likes: MutableSet<Long>)
internal class Feedback(val id: Long, val userId: Long, val category: String, val content: String, val contact: String,
                        val appVersion: String, val at: Long)
internal class Voice(val id: Long, val userId: Long, val name: String, val kind: String, val audioUrl: String,
                     val durationSec: Int, val design: String, val at: Long)
internal class Job(val id: String, val userId: Long, val type: String, val prompt: String, val durationSec: Int?,
                   val voice: String?, val sound: String?, val at: Long, var status: String = "queued",
                   var trackId: Long? = null, var error: String? = null, var updated: Long = at)
internal sealed class Media {
    class Synth(val spec: String, val sec: Double, val rate: Int, val seed: Long, val bg: String? = null) : Media()
    class Stored(val file: File) : Media()
}

private class Route(val method: String, path: String, val auth: Boolean, val handler: (Call) -> JsonElement) {
    val parts = path.split('/')
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) out[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return out
    }
}

private const val DAY = 86_400_000L
private val WEEK = listOf("一", "二", "三", "四", "五", "六", "日")
private val PART_NAMES = mapOf("morning" to "清晨", "daytime" to "白天", "evening" to "傍晚", "night" to "深夜")
private val CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
private val KEYWORDS = listOf("雨" to "rain", "海" to "waves", "浪" to "waves", "风" to "wind", "鸟" to "birds",
    "森林" to "birds", "火" to "fire", "溪" to "stream", "泉" to "stream", "虫" to "crickets", "雷" to "thunder",
    "钢琴" to "bells:262", "琴" to "bells:392", "铃" to "bells:1046", "钵" to "drone:220", "脑波" to "beat:200:4")

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
private fun JsonObject.i(k: String) = l(k)?.toInt()
private fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.a(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonArray.objs() = mapNotNull { it as? JsonObject }
private fun JsonArray.longs() = mapNotNull { (it as? JsonPrimitive)?.longOrNull }

internal class Api(private val server: StubServer) {
    private val seed = Json.parseToJsonElement(
        (Api::class.java.getResourceAsStream("/seed.json") ?: error("seed.json not on the class path")).use { it.readBytes() }
            .toString(Charsets.UTF_8)) as JsonObject
    private val zone = ZoneId.systemDefault()
    private val started = System.currentTimeMillis()
    private var nextId = 1000L
    private val uploadDir: File = Files.createTempDirectory("stub-uploads").toFile()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-jobs").apply { isDaemon = true } }
    private val routes = ArrayList<Route>()

    private val categories = seed.a("categories").objs()
    private val sounds = seed.a("sounds").objs()
    private val collections = seed.a("collections").objs()
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val tracks = LinkedHashMap<Long, Track>()
    private val media = ConcurrentHashMap<String, Media>()
    private val favorites = HashMap<Long, LinkedHashMap<Long, Long>>()   // user -> track -> time
    private val likes = HashMap<Long, LinkedHashMap<Long, Long>>()       // track -> user -> time
    private val playTimes = HashMap<Long, MutableList<Long>>()           // track -> play times
    private val plays = ArrayList<Play>()
    private val history = ArrayList<HistoryRow>()
    private val comments = ArrayList<Comment>()
    private val follows = LinkedHashMap<Pair<Long, Long>, Long>()        // (follower, followee) -> time
    private val playlists = LinkedHashMap<Long, Playlist>()
    private val progress = HashMap<Pair<Long, String>, LinkedHashSet<Long>>()
    private val checkins = HashMap<Long, TreeMap<LocalDate, Checkin>>()
    private val goals = HashMap<Long, String>()
    private val mind = ArrayList<MindSession>()
    private val presets = LinkedHashMap<Long, Preset>()
    private val shares = HashMap<String, Pair<String, JsonArray>>()
    private val wall = LinkedHashMap<Long, WallPost>()
    private val feedback = ArrayList<Feedback>()
    private val voices = LinkedHashMap<Long, Voice>()
    private val jobs = HashMap<String, Job>()
    private val searches = HashMap<String, Int>()

    init {
        fun ago(o: JsonObject) = started - (o.l("daysAgo") ?: 0) * DAY - (o.l("minutesAgo") ?: 0) * 60_000
        seed.a("users").objs().forEach { u ->
            val id = u.l("id")!!
            users[id] = User(id, null, u.s("nickname")!!, u.s("bio").orEmpty(), ago(u), inviteCode(id), null, "seed")
        }
        seed.a("follows").forEach { p -> (p as JsonArray).longs().let { follows[it[0] to it[1]] = started - DAY } }
        seed.a("tracks").objs().forEach { t ->
            val id = t.l("id")!!
            media["track/$id.wav"] = Media.Synth(t.s("synth") ?: "pink", (t.d("sec") ?: 30.0), 8000, id)
            val author = t.l("author")
            tracks[id] = Track(id, t.s("title")!!, t.s("description").orEmpty(), t.s("text").orEmpty(), t.s("topic").orEmpty(),
                t.s("type") ?: "soundscape", t.s("category"), "/media/track/$id.wav", t.i("sec") ?: 30,
                t.s("source") ?: if (author != null) "user" else "builtin", author, t.i("plays") ?: 0, t.i("likes") ?: 0, ago(t))
        }
        sounds.forEach { s -> media["sound/${s.s("key")}.wav"] = Media.Synth(s.s("synth")!!, 10.0, 8000, s.s("key").hashCode().toLong()) }
        seed.a("trackLikes").forEach { p -> (p as JsonArray).longs().let { likes.getOrPut(it[0]) { LinkedHashMap() }[it[1]] = started - DAY } }
        seed.a("comments").objs().forEach { c -> comments += Comment(nextId++, c.l("track")!!, c.l("user")!!, c.s("content")!!, ago(c)) }
        seed.a("wall").objs().forEach { w ->
            val id = nextId++
            wall[id] = WallPost(id, w.l("user")!!, w.s("content")!!, ago(w), w.a("likes").longs().toMutableSet())
        }
        routes()
    }

    fun close() {
        timer.shutdownNow()
        uploadDir.deleteRecursively()
    }

    /** Bytes of a media path below /media/, or null. Synthesised audio is rendered on demand. */
    fun media(name: String): ByteArray? {
        if (name.startsWith("app-") && name.endsWith(".apk")) return server.version.apk
        return when (val m = media[name]) {
            is Media.Synth -> Audio.wav(m.spec, m.sec, m.rate, m.seed, m.bg)
            is Media.Stored -> m.file.takeIf { it.isFile }?.readBytes()
            null -> null
        }
    }

    fun dispatch(c: Call): Pair<Int, JsonElement> = synchronized(this) {
        try {
            val candidates = routes.filter { it.match(c.segments) != null }
            if (candidates.isEmpty()) throw ApiError(404, "接口不存在")
            val r = candidates.firstOrNull { it.method == c.method } ?: throw ApiError(405, "不支持的请求方法")
            c.params = r.match(c.segments)!!
            c.user = c.token?.let { tokens[it] }?.let { users[it] }
            if (r.auth && c.user == null) throw ApiError(401, if (c.token == null) "请先登录" else "登录已失效，请重新登录")
            200 to r.handler(c)
        } catch (e: ApiError) {
            e.status to obj("error" to e.message)
        }
    }

    // ---- helpers ----
    private fun now() = System.currentTimeMillis()
    private fun newId() = nextId++
    private fun iso(ms: Long) = OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), zone).truncatedTo(ChronoUnit.SECONDS)
        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    private fun today(): LocalDate = LocalDate.now(zone)
    private fun startOf(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()
    private fun daypart(ms: Long) = when (Instant.ofEpochMilli(ms).atZone(zone).hour) {
        in 5..7 -> "morning"; in 8..17 -> "daytime"; in 18..22 -> "evening"; else -> "night"
    }
    private fun inviteCode(id: Long): String {
        var x = id * 2654435761L + 97
        return (1..6).map { x = x * 6364136223846793005L + 1442695040888963407L; CODE_CHARS[((x ushr 33) % CODE_CHARS.length).toInt()] }
            .joinToString("")
    }
    private fun cat(key: String?) = categories.firstOrNull { it.s("key") == key }
    private fun notFound(): Nothing = throw ApiError(404, "内容不存在")
    private fun track(id: Long?) = id?.let { tracks[it] } ?: notFound()
    private fun likeCount(t: Track) = t.baseLikes + (likes[t.id]?.size ?: 0)
    private fun follows(a: Long?, b: Long) = a != null && (a to b) in follows

    /** Popularity: plays + 3 likes + 2 comments, counting only what happened before [before]. */
    private fun score(t: Track, before: Long = Long.MAX_VALUE) =
        t.basePlays + (playTimes[t.id]?.count { it < before } ?: 0) +
            3 * (t.baseLikes + (likes[t.id]?.values?.count { it < before } ?: 0)) +
            2 * comments.count { it.trackId == t.id && it.at < before }

    private fun byScore(list: Collection<Track>, before: Long = Long.MAX_VALUE) =
        list.sortedWith(compareByDescending<Track> { score(it, before) }.thenBy { it.id })

    private fun streak(days: Set<LocalDate>): Int {
        var d = today().let { if (it in days) it else it.minusDays(1) }
        var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    private fun bestStreak(days: Set<LocalDate>): Int {
        var best = 0; var run = 0; var prev: LocalDate? = null
        for (d in days.sorted()) { run = if (prev != null && prev.plusDays(1) == d) run + 1 else 1; best = maxOf(best, run); prev = d }
        return best
    }

    /** Subtitle cues: sentences of [text] spread over [dur] seconds by length. */
    private fun cues(text: String, dur: Int): List<JsonObject> {
        val parts = Regex("[^。！？!?；;\\n]+[。！？!?；;]?").findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }.toList()
        if (parts.isEmpty() || dur <= 0) return emptyList()
        val total = parts.sumOf { it.length }.toDouble()
        var t = 0.0
        return parts.map { p ->
            val end = t + dur * p.length / total
            obj("text" to p, "start" to Math.round(t * 100) / 100.0, "end" to Math.round(end * 100) / 100.0).also { t = end }
        }
    }

    private fun tj(t: Track, v: User?): JsonObject {
        val c = cat(t.categoryKey); val author = t.authorId?.let { users[it] }
        return obj("id" to t.id, "title" to t.title, "description" to t.description, "text" to t.text,
            "subtitles" to cues(t.text, t.durationSec), "topic" to t.topic, "type" to t.type,
            "categoryId" to c?.l("id"), "categoryName" to c?.s("name"), "categoryKey" to c?.s("key"),
            "audioUrl" to t.audioUrl, "durationSec" to t.durationSec, "source" to t.source,
            "isFavorite" to (v != null && favorites[v.id]?.containsKey(t.id) == true),
            "authorId" to t.authorId, "authorNickname" to author?.nickname, "authorAvatar" to author?.avatar,
            "playCount" to t.basePlays + (playTimes[t.id]?.size ?: 0), "likeCount" to likeCount(t),
            "commentCount" to comments.count { it.trackId == t.id },
            "isLiked" to (v != null && likes[t.id]?.containsKey(v.id) == true), "createdAt" to iso(t.createdAt))
    }

    private fun page(c: Call, list: List<Track>, defSize: Int): JsonObject {
        val page = c.qi("page", 1, 100_000); val size = c.qi("pageSize", defSize, 100)
        return obj("items" to list.drop((page - 1) * size).take(size).map { tj(it, c.user) },
            "total" to list.size, "page" to page, "pageSize" to size)
    }

    private fun userDto(u: User) = obj("id" to u.id, "email" to "", "nickname" to u.nickname, "createdAt" to iso(u.createdAt),
        "avatar" to u.avatar, "bio" to u.bio, "inviteCode" to u.inviteCode, "provider" to u.provider)
    private fun pub(u: User) = obj("id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "bio" to u.bio, "createdAt" to iso(u.createdAt))
    private fun followUser(u: User, v: User?) = obj("id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "bio" to u.bio,
        "isFollowing" to follows(v?.id, u.id), "isMutual" to (follows(v?.id, u.id) && follows(u.id, v!!.id)), "isSelf" to (u.id == v?.id))

    private fun cj(col: JsonObject, v: User?): JsonObject {
        val ts = col.a("tracks").longs().mapNotNull { tracks[it] }
        val key = col.s("key")!!
        val done = v?.let { progress[it.id to key] }.orEmpty().filter { id -> ts.any { it.id == id } }
        return obj("id" to col.l("id"), "key" to key, "title" to col.s("title"), "subtitle" to col.s("subtitle"),
            "description" to col.s("description"), "kind" to col.s("kind"), "gradient" to col.s("gradient"), "icon" to col.s("icon"),
            "trackCount" to ts.size, "totalSec" to ts.sumOf { it.durationSec }, "doneCount" to done.size, "doneTrackIds" to done,
            "tracks" to ts.map { tj(it, v) })
    }

    private fun wj(p: WallPost, v: User?) = users[p.userId].let { u ->
        obj("id" to p.id, "content" to p.content, "nickname" to (u?.nickname ?: ""), "avatar" to (u?.avatar ?: ""), "userId" to p.userId,
            "likeCount" to p.likes.size, "isLiked" to (v != null && v.id in p.likes), "createdAt" to iso(p.at))
    }

    private fun commentJson(c: Comment) = users[c.userId].let { u ->
        obj("id" to c.id, "userId" to c.userId, "nickname" to (u?.nickname ?: ""), "avatar" to (u?.avatar ?: ""),
            "content" to c.content, "createdAt" to iso(c.at))
    }

    private fun record(r: Checkin) = obj("date" to r.date.toString(), "mood" to r.mood, "note" to r.note,
        "time" to Instant.ofEpochMilli(r.at).atZone(zone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")))

    private fun mindStats(u: User): JsonObject {
        val mine = mind.filter { it.userId == u.id }
        val weekStart = startOf(today().minusDays(6)); val dayStart = startOf(today())
        fun kind(vararg types: String) = mine.filter { it.type in types }.let { l ->
            obj("totalSec" to l.sumOf { it.sec }, "weekSec" to l.filter { it.at >= weekStart }.sumOf { it.sec },
                "todaySec" to l.filter { it.at >= dayStart }.sumOf { it.sec }, "sessions" to l.size)
        }
        return obj("focus" to kind("focus"), "breathe" to kind("breathe", "routine"),
            "recent" to mine.sortedByDescending { it.at }.take(10).map {
                obj("type" to it.type, "label" to it.label, "durationSec" to it.sec, "createdAt" to iso(it.at))
            })
    }

    private fun mixItems(c: Call): JsonArray {
        val arr = c.json["items"] as? JsonArray ?: throw ApiError(400, "缺少声音列表")
        val keys = sounds.mapNotNull { it.s("key") }.toSet()
        val items = arr.map { e ->
            val o = e as? JsonObject ?: throw ApiError(400, "声音格式不正确")
            val key = o.s("key") ?: throw ApiError(400, "声音格式不正确")
            if (key !in keys) throw ApiError(400, "未知的声音：$key")
            key to (o.d("volume") ?: 0.8).coerceIn(0.0, 1.0)
        }.distinctBy { it.first }
        if (items.isEmpty()) throw ApiError(400, "方案至少需要一种声音")
        if (items.size > 6) throw ApiError(400, "最多同时混合 6 种声音")
        return JsonArray(items.map { obj("key" to it.first, "volume" to it.second) })
    }

    /** Stores an uploaded file in the temp dir and returns its relative URL. */
    private fun store(filename: String, bytes: ByteArray): String {
        val ext = filename.substringAfterLast('.', "wav").lowercase().filter { it.isLetterOrDigit() }.take(5).ifEmpty { "wav" }
        val name = "${newId()}.$ext"
        val f = File(uploadDir, name).apply { writeBytes(bytes) }
        media["upload/$name"] = Media.Stored(f)
        return "/media/upload/$name"
    }

    private fun uploaded(c: Call): Pair<String, ByteArray> =
        c.form.file("audio")?.takeIf { it.second.isNotEmpty() } ?: throw ApiError(400, "缺少音频文件")

    // ---- AI jobs ----
    private fun jobJson(j: Job, v: User?) = obj("id" to j.id, "type" to j.type, "prompt" to j.prompt, "status" to j.status,
        "track" to j.trackId?.let { tracks[it] }?.let { tj(it, v) }, "error" to j.error,
        "createdAt" to iso(j.at), "updatedAt" to iso(j.updated))

    /** queued -> running -> completed (or failed); driven by a timer and by each poll. */
    private fun advance(j: Job) {
        when (j.status) {
            "queued" -> j.status = "running"
            "running" -> complete(j)
            else -> return
        }
        j.updated = now()
    }

    private fun complete(j: Job) {
        if (j.voice != null && j.voice.startsWith("clone:")) {
            val v = j.voice.removePrefix("clone:").toLongOrNull()?.let { voices[it] }
            if (v == null || v.userId != j.userId) { j.status = "failed"; j.error = "所选音色不存在或已删除"; return }
        }
        val isVoice = j.type == "voice"
        val sec = if (isVoice) (j.prompt.length / 4 + 2).coerceIn(3, 120) else (j.durationSec ?: 30).coerceIn(5, 120)
        val spec = if (isVoice) "murmur" else KEYWORDS.firstOrNull { j.prompt.contains(it.first) }?.second ?: when (j.type) {
            "music" -> "bells:" + listOf(196, 220, 262, 294, 330)[abs(j.prompt.hashCode() % 5)]
            "sleep" -> "brown"; "brainwave" -> "beat:200:4"; else -> "pink"
        }
        val bg = if (isVoice) j.sound?.let { k -> sounds.firstOrNull { it.s("key") == k }?.s("synth") } else null
        val id = newId()
        media["ai/$id.wav"] = Media.Synth(spec, sec.toDouble(), 4000, id, bg)
        val catKey = if (isVoice) "story" else j.type.takeIf { cat(it) != null }
            ?: "nature".takeIf { spec in setOf("rain", "waves", "wind", "birds", "fire", "stream", "crickets", "thunder") }
        val title = j.prompt.take(12) + if (j.prompt.length > 12) "…" else ""
        tracks[id] = Track(id, title, "AI 生成 · ${j.prompt.take(40)}", if (isVoice) j.prompt else "", "", j.type, catKey,
            "/media/ai/$id.wav", sec, "ai", j.userId, 0, 0, now())
        j.trackId = id; j.status = "completed"
    }

    // ---- routes ----
    private fun on(spec: String, h: (Call) -> JsonElement) { val (m, p) = spec.split(' '); routes += Route(m, p, false, h) }
    private fun auth(spec: String, h: (Call) -> JsonElement) { val (m, p) = spec.split(' '); routes += Route(m, p, true, h) }

    private fun routes() {
        // auth
        on("POST auth/guest") { c ->
            val device = c.need("deviceId", "缺少设备标识")
            val u = users.values.firstOrNull { it.deviceId == device } ?: run {
                val id = newId()
                val inviter = c.str("inviteCode")?.trim()?.uppercase()?.let { code -> users.values.firstOrNull { it.inviteCode == code } }
                User(id, device, "游客${id}", "", now(), inviteCode(id), inviter?.id, "guest").also { users[id] = it }
            }
            val token = java.util.UUID.randomUUID().toString().replace("-", "")
            tokens[token] = u.id
            obj("token" to token, "user" to userDto(u))
        }
        on("POST auth/wechat") { throw ApiError(501, "本地服务不支持微信登录，请使用游客登录") }

        // discover / feed
        on("GET discover") { c ->
            val d = today()
            val builtin = tracks.values.filter { it.authorId == null }
            val pool = builtin.filter { it.categoryKey in setOf("sleep", "story", "meditation") }.ifEmpty { builtin }
            val quotes = seed.a("quotes").objs()
            val q = quotes.getOrNull(Math.floorMod(d.dayOfYear, quotes.size.coerceAtLeast(1)))
            obj("daily" to pool.getOrNull(Math.floorMod(d.toEpochDay(), pool.size.coerceAtLeast(1)).toInt())?.let { tj(it, c.user) },
                "inspire" to obj("date" to "${d.monthValue}月${d.dayOfMonth}日", "weekday" to "星期" + WEEK[d.dayOfWeek.value - 1],
                    "quote" to obj("text" to q?.s("text").orEmpty(), "theme" to q?.s("theme").orEmpty()),
                    "track" to q?.l("track")?.let { tracks[it] }?.let { tj(it, c.user) }),
                "collections" to collections.filter { it.s("kind") == "plan" }.map { cj(it, c.user) },
                "courses" to collections.filter { it.s("kind") == "course" }.map { cj(it, c.user) },
                "albums" to collections.filter { it.s("kind") == "album" }.map { cj(it, c.user) },
                "sections" to seed.a("sections").objs().map { s ->
                    obj("key" to s.s("key"), "title" to s.s("title"), "subtitle" to s.s("subtitle").orEmpty(), "categoryKey" to s.s("categoryKey"),
                        "tracks" to byScore(tracks.values.filter { it.categoryKey == s.s("categoryKey") }).take(8).map { tj(it, c.user) })
                })
        }
        on("GET feed/recommend") { c ->
            val limit = c.qi("limit", 10, 50)
            val part = daypart(now())
            val dp = seed["dayparts"] as? JsonObject
            val partCats = (dp?.get(part) as? JsonObject)?.a("categories")?.mapNotNull { (it as JsonPrimitive).contentOrNull }.orEmpty()
            val partReason = (dp?.get(part) as? JsonObject)?.s("reason") ?: "适合现在听"
            val u = c.user
            val mine = plays.filter { it.userId == u?.id }
            val myCats = mine.mapNotNull { tracks[it.trackId]?.categoryKey }.groupingBy { it }.eachCount()
                .entries.sortedByDescending { it.value }.take(2).map { it.key }
            val recent = mine.filter { it.at > now() - DAY }.map { it.trackId }.toSet()
            val maxScore = tracks.values.maxOfOrNull { score(it) }?.coerceAtLeast(1) ?: 1
            val rnd = Random(today().toEpochDay() * 31 + (u?.id ?: 0))
            val ranked = tracks.values.filter { it.id !in recent }.map { t ->
                val inMine = t.categoryKey in myCats; val inPart = t.categoryKey in partCats
                val s = (if (inMine) 2.0 else 0.0) + (if (inPart) 3.0 else 0.0) + score(t).toDouble() / maxScore + rnd.nextDouble()
                Triple(t, s, when { inMine -> "你常听「${cat(t.categoryKey)?.s("name")}」"; inPart -> partReason; else -> "大家都在听" })
            }.sortedByDescending { it.second }.take(limit)
            obj("daypart" to part, "items" to ranked.map { obj("reason" to it.third, "track" to tj(it.first, u)) })
        }
        on("GET feed") { c ->
            val topic = c.q("topic")?.trim()?.removePrefix("#")
            val list = tracks.values.filter { it.authorId != null && (topic == null || it.topic == topic) }
            page(c, if (c.q("tab") == "hot") byScore(list) else list.sortedByDescending { it.createdAt }, 20)
        }
        on("GET feed/topics") {
            obj("items" to tracks.values.filter { it.authorId != null && it.topic.isNotBlank() }.groupingBy { it.topic }.eachCount()
                .entries.sortedByDescending { it.value }.map { obj("topic" to it.key, "count" to it.value) })
        }
        on("GET feed/hot-list") { c ->
            val cut = now() - DAY
            val prev = byScore(tracks.values.filter { it.createdAt < cut }, cut).mapIndexed { i, t -> t.id to i + 1 }.toMap()
            obj("date" to today().toString(), "items" to byScore(tracks.values).take(c.qi("limit", 20, 100)).mapIndexed { i, t ->
                val rank = i + 1; val p = prev[t.id]
                val (mv, delta) = when { p == null -> "new" to null; p > rank -> "up" to p - rank; p < rank -> "down" to rank - p; else -> "same" to null }
                obj("rank" to rank, "movement" to mv, "delta" to delta, "track" to tj(t, c.user))
            })
        }
        on("GET search/hot") {
            obj("items" to searches.entries.sortedByDescending { it.value }.take(10).map { obj("keyword" to it.key, "count" to it.value) })
        }

        // radio, categories, collections, routines
        val scenes = seed.a("radio").objs()
        fun sceneJson(s: JsonObject) = obj("key" to s.s("key"), "title" to s.s("title"), "subtitle" to s.s("subtitle"),
            "gradient" to s.s("gradient"), "icon" to s.s("icon"))
        on("GET radio") { obj("scenes" to scenes.map { sceneJson(it) }) }
        on("GET radio/{scene}") { c ->
            val s = scenes.firstOrNull { it.s("key") == c.params["scene"] } ?: throw ApiError(404, "电台不存在")
            val cats = s.a("categories").mapNotNull { (it as JsonPrimitive).contentOrNull }
            val list = tracks.values.filter { cats.isEmpty() || it.categoryKey in cats }.shuffled().take(20)
            obj("scene" to sceneJson(s), "tracks" to list.map { tj(it, c.user) })
        }
        on("GET categories") {
            obj("items" to categories.map { k ->
                obj("id" to k.l("id"), "key" to k.s("key"), "name" to k.s("name"), "description" to k.s("description").orEmpty(),
                    "trackCount" to tracks.values.count { it.categoryKey == k.s("key") })
            })
        }
        on("GET collections") { c -> obj("items" to collections.map { cj(it, c.user) }) }
        on("GET collections/{key}") { c -> cj(collections.firstOrNull { it.s("key") == c.params["key"] } ?: notFound(), c.user) }
        auth("POST collections/{key}/progress") { c ->
            val col = collections.firstOrNull { it.s("key") == c.params["key"] } ?: notFound()
            val ids = col.a("tracks").longs()
            val tid = c.long("trackId") ?: throw ApiError(400, "缺少 trackId")
            if (tid !in ids) throw ApiError(400, "该内容不在这个合集里")
            val done = c.bool("done") ?: true
            val set = progress.getOrPut(c.me.id to col.s("key")!!) { LinkedHashSet() }
            if (done) set += tid else set -= tid
            obj("done" to done, "doneCount" to set.count { it in ids }, "total" to ids.size)
        }
        on("GET routines") { c ->
            obj("routines" to seed.a("routines").objs().map { r ->
                val steps = r.a("steps").objs()
                val sec = steps.sumOf { s -> (s.i("sec") ?: 0) + (if (s.s("type") == "sound") s.l("track")?.let { tracks[it] }?.durationSec ?: 0 else 0) }
                obj("key" to r.s("key"), "title" to r.s("title"), "subtitle" to r.s("subtitle"), "description" to r.s("description"),
                    "icon" to r.s("icon"), "gradient" to r.s("gradient"),
                    "totalMin" to (sec + 59) / 60 + steps.sumOf { if (it.s("type") == "timer") it.i("min") ?: 0 else 0 },
                    "steps" to steps.map { s ->
                        obj("type" to s.s("type"), "mode" to s.s("mode"), "sec" to (s.i("sec") ?: 0), "min" to (s.i("min") ?: 0),
                            "label" to s.s("label").orEmpty(), "track" to s.l("track")?.let { tracks[it] }?.let { tj(it, c.user) })
                    })
            })
        }

        // sleep
        auth("POST sleep/checkin") { c ->
            val note = c.str("note")?.trim().orEmpty()
            if (note.length > 200) throw ApiError(400, "备注最多 200 字")
            val m = checkins.getOrPut(c.me.id) { TreeMap() }
            val d = today(); val first = d !in m
            val rec = m.getOrPut(d) { Checkin(d, "", "", now()) }.apply { mood = c.str("mood")?.trim().orEmpty(); this.note = note; at = now() }
            obj("record" to record(rec), "streak" to streak(m.keys), "bestStreak" to bestStreak(m.keys), "totalDays" to m.size, "firstCheckin" to first)
        }
        auth("GET sleep/stats") { c ->
            val m = checkins[c.me.id] ?: TreeMap()
            obj("checkedToday" to (today() in m), "streak" to streak(m.keys), "bestStreak" to bestStreak(m.keys), "totalDays" to m.size,
                "today" to m[today()]?.let { record(it) }, "records" to m.descendingMap().values.map { record(it) }, "goal" to goals[c.me.id])
        }
        auth("GET sleep/goal") { c -> obj("bedtime" to goals[c.me.id]) }
        auth("PUT sleep/goal") { c ->
            val b = c.need("bedtime", "缺少就寝时间")
            if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(b)) throw ApiError(400, "时间格式应为 HH:mm")
            goals[c.me.id] = b
            obj("bedtime" to b)
        }

        // mind
        auth("POST mind/sessions") { c ->
            val type = c.need("type", "缺少类型")
            if (type !in setOf("focus", "breathe", "nap", "routine")) throw ApiError(400, "未知的类型：$type")
            val sec = c.int("durationSec") ?: 0
            if (sec !in 0..86_400) throw ApiError(400, "时长不正确")
            mind += MindSession(c.me.id, type, c.str("label")?.trim().orEmpty(), sec, now())
            obj("ok" to true, "stats" to mindStats(c.me))
        }
        auth("GET mind/stats") { c -> mindStats(c.me) }

        // mixer
        on("GET mixer/sounds") {
            obj("items" to sounds.map { s -> obj("key" to s.s("key"), "name" to s.s("name"), "audioUrl" to "/media/sound/${s.s("key")}.wav", "durationSec" to 10) },
                "builtinPresets" to seed.a("presets"))
        }
        auth("GET mixer/presets") { c ->
            obj("items" to presets.values.filter { it.userId == c.me.id }.reversed().map { obj("id" to it.id, "name" to it.name, "items" to it.items) })
        }
        auth("POST mixer/presets") { c ->
            val name = c.need("name", "请输入方案名称").take(20)
            val p = Preset(newId(), c.me.id, name, mixItems(c)).also { presets[it.id] = it }
            obj("id" to p.id, "name" to p.name)
        }
        auth("DELETE mixer/presets/{id}") { c ->
            presets[c.id("id")]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "方案不存在")
            presets.remove(c.id("id")); OK
        }
        auth("POST mixer/share") { c ->
            val items = mixItems(c)
            val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(20) ?: "分享的方案"
            var code: String
            do { code = (1..6).map { CODE_CHARS.random() }.joinToString("") } while (code in shares)
            shares[code] = name to items
            obj("code" to code)
        }
        on("GET mixer/share/{code}") { c ->
            val (name, items) = shares[c.params["code"]!!.trim().uppercase()] ?: throw ApiError(404, "分享码无效或已过期")
            obj("name" to name, "items" to items)
        }

        // ai + voices
        auth("POST ai/generate") { c ->
            val type = c.need("type", "缺少生成类型")
            val prompt = c.need("prompt", "请输入描述")
            if (prompt.length > 500) throw ApiError(400, "描述太长了（最多 500 字）")
            val j = Job("job_${newId()}", c.me.id, type, prompt, c.int("durationSec"),
                c.str("voice")?.takeIf { it.isNotBlank() }, c.str("sound")?.takeIf { it.isNotBlank() }, now())
            jobs[j.id] = j
            listOf(800L, 2000L).forEach { ms -> timer.schedule({ synchronized(this) { advance(j) } }, ms, TimeUnit.MILLISECONDS) }
            obj("job" to jobJson(j, c.me))
        }
        auth("GET ai/jobs/{id}") { c ->
            val j = jobs[c.params["id"]]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "任务不存在")
            advance(j)
            obj("job" to jobJson(j, c.me))
        }
        fun vj(v: Voice) = obj("id" to v.id, "name" to v.name, "kind" to v.kind, "audioUrl" to v.audioUrl,
            "durationSec" to v.durationSec, "createdAt" to iso(v.at))
        auth("GET voices") { c -> obj("items" to voices.values.filter { it.userId == c.me.id }.reversed().map { vj(it) }) }
        auth("POST voices") { c ->
            val n = voices.values.count { it.userId == c.me.id } + 1
            val v = if (c.isMultipart) {
                val (fname, bytes) = uploaded(c)
                val name = c.form.fields["name"]?.trim().orEmpty().ifEmpty { "我的声音 $n" }.take(20)
                Voice(newId(), c.me.id, name, "clone", store(fname, bytes), Audio.wavSeconds(bytes), "", now())
            } else {
                Voice(newId(), c.me.id, c.need("name", "请填写音色名称").take(20), "design", "", 0,
                    c.need("design", "请描述想要的音色"), now())
            }
            voices[v.id] = v
            vj(v)
        }
        auth("DELETE voices/{id}") { c ->
            voices[c.id("id")]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "音色不存在")
            voices.remove(c.id("id")); OK
        }

        // tracks
        on("GET tracks") { c ->
            var list = tracks.values.toList()
            c.q("category")?.let { k -> list = list.filter { it.categoryKey == k } }
            c.q("source")?.let { s -> list = list.filter { it.source == s } }
            if (c.q("mine")?.toBoolean() == true) { val me = c.me; list = list.filter { it.authorId == me.id }.sortedByDescending { it.createdAt } }
            c.q("search")?.trim()?.takeIf { it.isNotEmpty() }?.let { kw ->
                if (c.qi("page", 1, 100_000) == 1) searches.merge(kw, 1, Int::plus)
                list = list.filter { t -> listOfNotNull(t.title, t.description, t.text, t.topic, cat(t.categoryKey)?.s("name")).any { it.contains(kw, true) } }
            }
            page(c, list, 50)
        }
        auth("POST tracks") { c ->
            val (fname, bytes) = uploaded(c)
            val f = c.form.fields
            val title = f["title"]?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "请填写标题")
            val type = f["type"]?.trim()?.ifEmpty { null } ?: "voice"
            val t = Track(newId(), title.take(40), f["description"].orEmpty().trim(), f["text"].orEmpty().trim(),
                f["topic"].orEmpty().trim().removePrefix("#"), type, type.takeIf { cat(it) != null }, store(fname, bytes),
                Audio.wavSeconds(bytes), "user", c.me.id, 0, 0, now())
            tracks[t.id] = t
            tj(t, c.me)
        }
        on("GET tracks/{id}/comments") { c ->
            val t = track(c.id("id"))
            obj("items" to comments.filter { it.trackId == t.id }.sortedByDescending { it.at }.map { commentJson(it) })
        }
        auth("POST tracks/{id}/comments") { c ->
            val t = track(c.id("id"))
            val text = c.need("content", "评论内容不能为空")
            if (text.length > 500) throw ApiError(400, "评论最多 500 字")
            Comment(newId(), t.id, c.me.id, text, now()).also { comments += it }.let { commentJson(it) }
        }
        auth("POST tracks/{id}/like") { c ->
            val t = track(c.id("id"))
            val m = likes.getOrPut(t.id) { LinkedHashMap() }
            val liked = if (m.remove(c.me.id) != null) false else { m[c.me.id] = now(); true }
            obj("liked" to liked, "likeCount" to likeCount(t))
        }

        // history
        auth("GET history") { c ->
            obj("items" to history.filter { it.userId == c.me.id }.sortedByDescending { it.at }.take(c.qi("limit", 50)).mapNotNull { h ->
                tracks[h.trackId]?.let { obj("id" to h.id, "track" to tj(it, c.me), "positionSec" to h.positionSec, "playedAt" to iso(h.at)) }
            })
        }
        auth("POST history") { c ->
            val t = track(c.long("trackId") ?: throw ApiError(400, "缺少 trackId"))
            val pos = (c.int("positionSec") ?: 0).coerceAtLeast(0)
            val at = now()
            plays += Play(c.me.id, t.id, if (pos > 0) pos else t.durationSec, at)
            playTimes.getOrPut(t.id) { ArrayList() } += at
            val row = history.firstOrNull { it.userId == c.me.id && it.trackId == t.id }
            if (row != null) { row.positionSec = pos; row.at = at } else history += HistoryRow(newId(), c.me.id, t.id, pos, at)
            OK
        }
        auth("DELETE history") { c -> history.removeAll { it.userId == c.me.id }; OK }
        auth("GET history/stats") { c ->
            val mine = plays.filter { it.userId == c.me.id }
            val week = (6 downTo 0).map { today().minusDays(it.toLong()) }.map { d ->
                val ps = mine.filter { day(it.at) == d }
                obj("date" to d.toString(), "label" to "周" + WEEK[d.dayOfWeek.value - 1], "count" to ps.size, "sec" to ps.sumOf { it.sec })
            }
            val weekStart = startOf(today().minusDays(6))
            val weekSec = mine.filter { it.at >= weekStart }.sumOf { it.sec }
            val cats = mine.mapNotNull { tracks[it.trackId]?.categoryKey }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            val parts = mine.groupingBy { daypart(it.at) }.eachCount()
            val topPart = parts.maxByOrNull { it.value }?.key
            val comment = if (mine.isEmpty()) "还没有收听记录，去听一段喜欢的声音吧"
            else "本周听了 ${weekSec / 60} 分钟，最常在${PART_NAMES[topPart]}打开" +
                (cats.firstOrNull()?.let { "，最爱「${cat(it.key)?.s("name")}」" } ?: "")
            obj("totalCount" to mine.size, "totalSec" to mine.sumOf { it.sec }, "week" to week, "weekSec" to weekSec,
                "topTracks" to mine.groupingBy { it.trackId }.eachCount().entries.sortedByDescending { it.value }.take(5)
                    .mapNotNull { e -> tracks[e.key]?.let { obj("count" to e.value, "track" to tj(it, c.me)) } },
                "categories" to cats.map { obj("key" to it.key, "name" to cat(it.key)?.s("name"), "count" to it.value) },
                "listenStreak" to streak(mine.map { day(it.at) }.toSet()),
                "dayparts" to PART_NAMES.keys.associateWith { parts[it] ?: 0 }, "comment" to comment)
        }

        // favourites
        auth("GET favorites") { c ->
            obj("items" to favorites[c.me.id].orEmpty().entries.sortedByDescending { it.value }.mapNotNull { tracks[it.key] }.map { tj(it, c.me) })
        }
        auth("POST favorites/{trackId}") { c -> val t = track(c.id("trackId")); favorites.getOrPut(c.me.id) { LinkedHashMap() }.putIfAbsent(t.id, now()); OK }
        auth("DELETE favorites/{trackId}") { c -> favorites[c.me.id]?.remove(c.id("trackId")); OK }

        // playlists
        fun own(c: Call) = playlists[c.id("id")]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "歌单不存在")
        fun plName(c: Call) = c.need("name", "歌单名不能为空").also { if (it.length > 30) throw ApiError(400, "歌单名最多 30 字") }
        auth("GET playlists") { c ->
            val tid = c.q("trackId")?.toLongOrNull()
            obj("items" to playlists.values.filter { it.userId == c.me.id }.reversed().map { p ->
                obj("id" to p.id, "name" to p.name, "trackCount" to p.trackIds.size, "createdAt" to iso(p.at), "contains" to tid?.let { it in p.trackIds })
            })
        }
        auth("POST playlists") { c ->
            val p = Playlist(newId(), c.me.id, plName(c), ArrayList(), now()).also { playlists[it.id] = it }
            obj("id" to p.id, "name" to p.name, "trackCount" to 0, "createdAt" to iso(p.at))
        }
        auth("GET playlists/{id}") { c -> own(c).let { p -> obj("id" to p.id, "name" to p.name, "tracks" to p.trackIds.mapNotNull { tracks[it] }.map { tj(it, c.me) }) } }
        auth("PATCH playlists/{id}") { c -> own(c).name = plName(c); OK }
        auth("DELETE playlists/{id}") { c -> playlists.remove(own(c).id); OK }
        auth("POST playlists/{id}/tracks") { c ->
            val p = own(c); val t = track(c.long("trackId") ?: throw ApiError(400, "缺少 trackId"))
            if (t.id !in p.trackIds) p.trackIds += t.id
            obj("ok" to true, "trackCount" to p.trackIds.size)
        }
        auth("DELETE playlists/{id}/tracks/{trackId}") { c ->
            val p = own(c); p.trackIds.remove(c.id("trackId"))
            obj("ok" to true, "trackCount" to p.trackIds.size)
        }

        // wall
        on("GET wall") { c ->
            val list = if (c.q("tab") == "hot") wall.values.sortedWith(compareByDescending<WallPost> { it.likes.size }.thenByDescending { it.at })
            else wall.values.sortedByDescending { it.at }
            obj("items" to list.take(c.qi("limit", 50)).map { wj(it, c.user) }, "todayCount" to wall.values.count { day(it.at) == today() })
        }
        auth("POST wall") { c ->
            val text = c.need("content", "写点什么吧")
            if (text.length > 200) throw ApiError(400, "最多 200 字")
            WallPost(newId(), c.me.id, text, now(), linkedSetOf()).also { wall[it.id] = it }.let { wj(it, c.me) }
        }
        auth("POST wall/{id}/like") { c ->
            val p = wall[c.id("id")] ?: notFound()
            val liked = if (p.likes.remove(c.me.id)) false else { p.likes += c.me.id; true }
            obj("liked" to liked, "likeCount" to p.likes.size)
        }

        // users
        auth("POST users/{id}/follow") { c ->
            val u = users[c.id("id")] ?: throw ApiError(404, "用户不存在")
            if (u.id == c.me.id) throw ApiError(400, "不能关注自己")
            val key = c.me.id to u.id
            val following = if (follows.remove(key) != null) false else { follows[key] = now(); true }
            obj("following" to following, "followerCount" to follows.keys.count { it.second == u.id })
        }
        auth("GET users/me") { c -> obj("user" to pub(c.me)) }
        auth("PATCH users/me") { c ->
            c.str("nickname")?.trim()?.let { n ->
                if (n.isEmpty() || n.length > 30) throw ApiError(400, "昵称需为 1-30 个字"); c.me.nickname = n
            }
            c.str("bio")?.trim()?.let { b -> if (b.length > 200) throw ApiError(400, "简介最多 200 字"); c.me.bio = b }
            obj("user" to pub(c.me))
        }
        fun target(c: Call) = users[c.id("id")] ?: throw ApiError(404, "用户不存在")
        on("GET users/{id}") { c ->
            val u = target(c); val v = c.user
            val own = tracks.values.filter { it.authorId == u.id }
            obj("user" to obj("id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "bio" to u.bio, "createdAt" to iso(u.createdAt),
                "trackCount" to own.size, "favoriteCount" to (favorites[u.id]?.size ?: 0),
                "followerCount" to follows.keys.count { it.second == u.id }, "followingCount" to follows.keys.count { it.first == u.id },
                "likesReceived" to own.sumOf { likeCount(it) }, "isFollowing" to follows(v?.id, u.id), "isSelf" to (v?.id == u.id)))
        }
        on("GET users/{id}/tracks") { c -> val u = target(c); page(c, tracks.values.filter { it.authorId == u.id }.sortedByDescending { it.createdAt }, 20) }
        on("GET users/{id}/favorites") { c ->
            val u = target(c)
            page(c, favorites[u.id].orEmpty().entries.sortedByDescending { it.value }.mapNotNull { tracks[it.key] }, 20)
        }
        on("GET users/{id}/followers") { c ->
            val u = target(c)
            obj("items" to follows.entries.filter { it.key.second == u.id }.sortedByDescending { it.value }.mapNotNull { users[it.key.first] }.map { followUser(it, c.user) })
        }
        on("GET users/{id}/following") { c ->
            val u = target(c)
            obj("items" to follows.entries.filter { it.key.first == u.id }.sortedByDescending { it.value }.mapNotNull { users[it.key.second] }.map { followUser(it, c.user) })
        }
        auth("GET invites") { c ->
            val inv = users.values.filter { it.invitedBy == c.me.id }
            obj("code" to c.me.inviteCode, "count" to inv.size, "invitees" to inv.map { obj("nickname" to it.nickname, "createdAt" to iso(it.createdAt)) })
        }

        // feedback + version
        fun fj(f: Feedback) = obj("id" to f.id, "category" to f.category, "content" to f.content, "status" to "new",
            "tags" to emptyList<String>(), "reply" to "", "createdAt" to iso(f.at), "updatedAt" to iso(f.at))
        auth("POST feedback") { c ->
            val content = c.need("content", "请填写反馈内容")
            if (content.length > 2000) throw ApiError(400, "反馈最多 2000 字")
            Feedback(newId(), c.me.id, c.str("category")?.trim()?.ifEmpty { null } ?: "feature", content, c.str("contact")?.trim().orEmpty(),
                c.str("appVersion") ?: c.str("client") ?: "", now()).also { feedback += it }.let { fj(it) }
        }
        auth("GET feedback/mine") { c -> obj("items" to feedback.filter { it.userId == c.me.id }.sortedByDescending { it.at }.map { fj(it) }) }
        on("GET version") { c ->
            val v = server.version
            obj("versionCode" to v.versionCode, "versionName" to v.versionName, "notes" to v.notes,
                "downloadUrl" to "${c.origin}/media/app-${v.versionCode}.apk", "forceUpdate" to v.forceUpdate)
        }
    }
}
