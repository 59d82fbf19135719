/*
 * Sends one JSON POST on its own thread and turns the reply into either a parsed response or a
 * message for the user. The constructor fixes the target URL and builds the HTTP client. start()
 * runs run(), which encodes the body, sends it synchronously, checks the status and parses the
 * JSON. In verbose mode it also maps a nonzero server code to text through the shared
 * errorMessages table. On success it posts this instance to EventCenter, and the companion adds
 * throttled and quiet senders.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.socket

import okhttp3.internal.connection.RealCall
import app.core.EventCenter
import app.core.TimeUtil
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import com.alibaba.fastjson.JSON
import okhttp3.internal.checkOffsetAndCount
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.readBomAsCharset
import app.ui.UiUtils
import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import net.evralio.ccnas.R

class ApiClient(
    url: String,
    val body: JSONObject
) : Thread() {

    /**
     * Stays null until run() parses a reply. A missing body yields {code:0}.
     */
    @JvmField var response: JSONObject? = null

 var verbose: Boolean = true
 var reportErrors: Boolean = true
 var httpClient: OkHttpClient? = null
 @JvmField val originalUrl: String = url
 val url: String = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://server.example:22402/$url"

 init {
 name = "HttpAgent"
 // httpClient is still null here, so each instance builds its own client with a 30-second connect
 // timeout.
 if (httpClient == null) {
  val builder = OkHttpClient.Builder()
  val unit = TimeUnit.SECONDS
  check(unit != null) { "unit == null" }
  val toMillis = unit.toMillis(30L)
  require(toMillis <= Int.MAX_VALUE) { "timeout too large." }
  require(toMillis != 0L) { "timeout too small." }
  builder.connectTimeout = toMillis.toInt()
  httpClient = OkHttpClient(builder)
 }
 }

 override fun run() {
 val jsonText = body.toJSONString()
 var mediaType = JSON_MEDIA_TYPE
 var charset: Charset = Charsets.UTF_8
 // JSON_MEDIA_TYPE already names utf-8, so the else branch sets charset to UTF-8. Appending a
 // charset only happens for a type that lacks one.
 if (mediaType != null) {
  val resolvedCharset = mediaType.charset(null)
  if (resolvedCharset == null) {
   val withCharset = "$mediaType; charset=utf-8"
   mediaType = null
   try {
    mediaType = withCharset.toMediaType()
   } catch (e: IllegalArgumentException) {
   }
  } else {
   charset = resolvedCharset
  }
 }
 val bytes = jsonText.toByteArray(charset)
 val offset = 0
 val byteCount = bytes.size
 checkOffsetAndCount(bytes.size.toLong(), offset.toLong(), byteCount.toLong())
 val requestBody = bytes.toRequestBody(mediaType, offset, byteCount)
 val builder = Request.Builder()
 var requestUrl = url
 if (requestUrl.startsWith("ws:", ignoreCase = true)) {
  requestUrl = "http:" + requestUrl.substring(3)
 } else if (requestUrl.startsWith("wss:", ignoreCase = true)) {
  requestUrl = "https:" + requestUrl.substring(4)
 }
 val urlBuilder = HttpUrl.Builder()
 urlBuilder.parse(null, requestUrl)
 builder.url = urlBuilder.build()
 builder.method("POST", requestBody)
 val request = builder.build()
 try {
  // Blocks this thread until the reply arrives. Connection failures throw IOException, which is
  // handled by the catch at the end.
  val execute = RealCall(httpClient!!, request, false).execute()
  val code = execute.code
  val responseBody = execute.body
  // A 404 always shows a message. Other non-2xx codes only show a tip when verbose or reportErrors
  // is set. Either way the response is closed.
  if (code == 404) {
   execute.close()
   UiUtils.showMessageResource(R.string.network_error)
   return
  }
  if (code / 100 != 2) {
  execute.close()
  if (verbose || reportErrors) {
   UiUtils.showTipResource(R.string.network_error)
  }
  return
 }
 response = if (responseBody == null) {
  JSON.parseObject("{code:0}")
 } else {
  val source = responseBody.source()
  val text = source.use { s ->
   val contentType = responseBody.contentType()
   // A byte-order mark in the body takes precedence over the declared charset, and UTF-8 is used
   // when neither is present.
   val bodyCharset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
   s.readString(s.readBomAsCharset(bodyCharset))
  }
  JSON.parseObject(text)
 }
 // The built-in server's unparseable replies, and any in verbose mode, become an IOException,
 // reported by the catch below.
 if (response == null && (verbose || url.startsWith("https://server.example:22402"))) {
  throw IOException("未可识别服务器返回")
 }
 if (verbose) {
  val code = response!!.getInteger("code")
  if (code != 0) {
  // The table is filled lazily under its own lock. Codes without an entry fall back to
  // unknown_error, so code 31 shows that text followed by (31).
  val message = synchronized(errorMessages) {
   if (errorMessages.isEmpty()) {
    initErrorMessages()
   }
   errorMessages.getOrDefault(code, -1)
  }.let { if (it == -1) R.string.unknown_error else it }
  UiUtils.showMessageBox("${UiUtils.getString(message)}($code)")
  return
 }
 }
 // Reached after a 2xx reply that either passed the verbose code check or skipped it.
 EventCenter.post("HttpAgent", this, false)
 } catch (e: IOException) {
 if (reportErrors) {
  UiUtils.showTipResource(R.string.network_error)
 }
 }
 }

 companion object {
 val JSON_MEDIA_TYPE: MediaType? = "application/json;charset=utf-8".toMediaType()
 @JvmField val lastSendTimes = HashMap<String, Long>()
 val errorMessages: HashMap<Int, Int> = HashMap<Int, Int>()

 // Server error codes 0..28 mapped to their message string resources.
 fun initErrorMessages() {
 val map = errorMessages
 map.clear()
 val list = listOf(
  R.string.err_27,
  R.string.err_26,
  R.string.err_25,
  R.string.err_24,
  R.string.err_23,
  R.string.err_22,
  R.string.err_21,
  R.string.err_20,
  R.string.err_19,
  R.string.err_18,
  R.string.err_17,
  R.string.err_16,
  R.string.err_15,
  R.string.err_14,
  R.string.err_13,
  R.string.err_12,
  R.string.err_11,
  R.string.err_10,
  R.string.err_9,
  R.string.err_8,
  R.string.err_7,
  R.string.err_6,
  R.string.err_5,
  R.string.err_4,
  R.string.err_3,
  R.string.err_2,
  R.string.err_1,
  R.string.err_0
 )
 var i = 0
 var size = list.size
 while (true) {
  val code = i
  if (code >= size) break
  // The list runs from err_27 down to err_0, so reversing the index gives code k the resource
  // err_k. For example, i=3 stores map[24]=err_24.
  map[size - 1 - code] = list[code]
  i++
 }
 // size is 28 here, so err_28 becomes the last code after the loop.
 map[size] = R.string.err_28
 }


 @JvmStatic fun sendThrottled(url: String, body: JSONObject) {
 var time = lastSendTimes.getOrDefault(url, 0L)
 val currentTime = TimeUtil.now()
 // A URL seen for the first time compares against 0. A rejected call keeps the old timestamp, so
 // with a last send at 100 a call at 102 is refused.
 if (currentTime - time < 3) {
  UiUtils.showTipResource(R.string.too_frequent)
  return
 }
 this.lastSendTimes.put(url, currentTime)
 ApiClient(url, body).start()
 }


 @JvmStatic fun sendQuiet(url: String, body: JSONObject) {
 val client = ApiClient(url, body)
 // With both flags off, only a 404 still shows a message. Server codes are not checked, and
 // IOExceptions pass silently.
 client.verbose = false
 client.reportErrors = false
 client.start()
 }
 }
}
