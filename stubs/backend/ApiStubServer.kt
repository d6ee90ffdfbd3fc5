// Stand-in for the app's backend API (and its sign-in and billing service), for tests only: an HTTP
// server on 127.0.0.1 answering the calls TopSystemsApiClient makes under /v1 from its own state.
package apistub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

class ApiStubServer(private val accessTtlSeconds: Long = 900) {
    private class Plan(val id: String, val name: String, val days: Int, val referralBonus: Int)
    private class Subscription(
        val id: String, val plan: Plan, val startsAt: Instant, val endsAt: Instant,
        val sharedRole: String?, val ownerEmail: String?, val autoRenew: Boolean = false,
    )
    private class Device(val id: String, var platform: String, val createdAt: Instant, var lastSeen: Instant)
    private class Account(val email: String, val password: String, val maxDevices: Int) {
        val uuid: UUID = UUID.nameUUIDFromBytes("account:$email".toByteArray())
        val devices = LinkedHashMap<String, Device>()
        var subscription: Subscription? = null
        var invites = 0
    }
    /** One sign-in of one device: refresh rotates its token, logout ends it with its access tokens. */
    private class Session(val account: Account, val deviceId: String)
    private class Access(val session: Session, var expiresAt: Instant)
    private class VpnServer(
        val id: String, val name: String, val countryCode: String, val host: String,
        val security: String, val transport: String, val sni: String, var active: Boolean,
    )
    private class Call(val account: Account, val deviceId: String)
    private class Reply(val code: Int, val body: JsonElement?)
    private class ApiError(val code: Int, override val message: String) : Exception(message)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, Session>()
    private val accessTokens = HashMap<String, Access>()
    private var subscriptionSeq = 0
    private val plans = listOf(Plan("month", "Месяц", 30, 7), Plan("quarter", "3 месяца", 90, 15), Plan("year", "Год", 365, 30))
    private val servers = listOf(
        VpnServer("de-1", "Германия — Франкфурт", "DE", "de1.vpn.example", "reality", "tcp", "www.example.com", true),
        VpnServer("nl-1", "Нидерланды — Амстердам", "NL", "nl1.vpn.example", "tls", "ws", "nl1.vpn.example", true),
        VpnServer("fi-1", "Финляндия — Хельсинки", "FI", "fi1.vpn.example", "reality", "tcp", "www.example.org", false),
    )
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(http) { "ApiStubServer is not started" }.address.port}/v1"

    fun start(): ApiStubServer = synchronized(lock) {
        check(http == null) { "ApiStubServer is already started" }
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = threads
        server.start()
        http = server
        pool = threads
        this
    }

    fun stop() {
        val (server, threads) = synchronized(lock) { (http to pool).also { http = null; pool = null } }
        server?.stop(0)
        threads?.shutdownNow()
    }

    fun addAccount(email: String, password: String, maxDevices: Int = 3): Unit = synchronized(lock) {
        val key = email.trim().lowercase()
        require(key !in accounts) { "Account $email already exists" }
        accounts[key] = Account(key, password, maxDevices)
    }

    /** Billing: unpaid until this. sharedRole "member"/"owner" makes it shared; an owner's ownerEmail defaults to its own. */
    fun activateSubscription(
        email: String, planName: String = "Месяц", days: Int = 30,
        sharedRole: String? = null, ownerEmail: String? = null,
    ): Unit = synchronized(lock) {
        val acc = account(email)
        val known = plans.firstOrNull { it.name == planName }
        val plan = Plan(known?.id ?: "custom-${days}d", planName, days, (known ?: plans[0]).referralBonus)
        val now = Instant.now()
        val owner = if (sharedRole == "owner") ownerEmail ?: acc.email else ownerEmail
        acc.subscription = Subscription(
            "sub-${++subscriptionSeq}", plan, now, now.plus(Duration.ofDays(days.toLong())),
            sharedRole, owner.takeIf { sharedRole != null },
        )
    }

    /** Billing: the subscription ends now, as when a payment is refunded. */
    fun cancelSubscription(email: String): Unit = synchronized(lock) { account(email).subscription = null }

    fun setReferralInvites(email: String, count: Int): Unit = synchronized(lock) { account(email).invites = count }

    fun setServerActive(id: String, active: Boolean): Unit = synchronized(lock) {
        requireNotNull(servers.firstOrNull { it.id == id }) { "Unknown server $id" }.active = active
    }

    /** Marks every access token issued so far as expired; refresh tokens keep working. */
    fun expireAccessTokens(): Unit = synchronized(lock) {
        val now = Instant.now()
        accessTokens.values.forEach { it.expiresAt = now }
    }

    private fun account(email: String) = requireNotNull(accounts[email.trim().lowercase()]) { "No account $email" }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(lock) { route(ex, body) }
        } catch (e: Exception) {
            val code = (e as? ApiError)?.code ?: 500
            Reply(code, obj("message" to (if (e is ApiError) e.message else "Internal error: $e"), "statusCode" to code))
        }
        ex.use {
            val bytes = reply.body?.toString()?.toByteArray(Charsets.UTF_8)
            if (bytes != null) ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val method = ex.requestMethod.uppercase()
        val raw = ex.requestURI.rawPath.trimEnd('/')
        val path = raw.removePrefix("/v1")
        if (path == raw) throw ApiError(404, "Not found")
        val deviceId = ex.requestHeaders.getFirst("X-Device-Id")?.trim()?.ifEmpty { null }
        if (method == "POST") when (path) {
            "/auth/login" -> return login(parse(body), deviceId, ex.requestHeaders.getFirst("X-Platform") ?: "unknown")
            "/auth/refresh" -> return refresh(parse(body).str("refreshToken"))
            "/auth/logout" -> {
                refreshTokens[parse(body).str("refreshToken")]?.let { revoke(it) }
                return Reply(204, null)
            }
        }
        val handler: (Call) -> Reply = when {
            method == "GET" && path == "/subscriptions/current" -> ::currentSubscription
            method == "GET" && path == "/referrals/me" -> ::referralInfo
            method == "GET" && path == "/devices" -> ::listDevices
            method == "DELETE" && path.matches(Regex("/devices/[^/]+")) -> { c -> removeDevice(c, URLDecoder.decode(path.substring(9), Charsets.UTF_8)) }
            method == "GET" && path == "/vpn/servers" -> { _ -> listServers() }
            method == "GET" && path == "/vpn/config" -> { c -> vpnConfig(c, serverIdParam(ex.requestURI.rawQuery)) }
            else -> throw ApiError(404, "Not found")
        }
        return handler(authenticate(ex.requestHeaders.getFirst("Authorization"), deviceId))
    }

    private fun parse(body: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) }.getOrNull() as? JsonObject
            ?: throw ApiError(400, "Некорректный JSON")

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw ApiError(400, "Некорректный запрос")

    private fun serverIdParam(rawQuery: String?): String? = rawQuery?.split('&')
        ?.firstOrNull { it.startsWith("server_id=") }?.let { URLDecoder.decode(it.substring(10), Charsets.UTF_8) }

    private fun login(body: JsonObject, deviceId: String?, platform: String): Reply {
        val email = body.str("email").trim().lowercase()
        val password = body.str("password")
        val acc = accounts[email]?.takeIf { it.password == password } ?: throw ApiError(401, "Неверный e-mail или пароль")
        deviceId ?: throw ApiError(400, "Не указан X-Device-Id")
        val now = Instant.now()
        if (deviceId !in acc.devices && acc.devices.size >= acc.maxDevices) throw ApiError(403, "Превышен лимит устройств")
        acc.devices.getOrPut(deviceId) { Device(deviceId, platform, now, now) }.apply { lastSeen = now; this.platform = platform }
        return issueTokens(Session(acc, deviceId))
    }

    private fun refresh(token: String): Reply {
        val session = refreshTokens.remove(token) ?: throw ApiError(401, "Сессия истекла")
        session.account.devices[session.deviceId]?.lastSeen = Instant.now()
        return issueTokens(session)
    }

    private fun issueTokens(session: Session): Reply {
        val (access, refresh) = newToken("at") to newToken("rt")
        accessTokens[access] = Access(session, Instant.now().plusSeconds(accessTtlSeconds))
        refreshTokens[refresh] = session
        return Reply(200, obj("accessToken" to access, "refreshToken" to refresh, "expiresIn" to accessTtlSeconds.toInt()))
    }

    private fun newToken(prefix: String): String =
        prefix + "_" + b64(ByteArray(24).also { random.nextBytes(it) })

    private fun revoke(session: Session) {
        refreshTokens.values.removeIf { it === session }
        accessTokens.values.removeIf { it.session === session }
    }

    private fun authenticate(header: String?, deviceHeader: String?): Call {
        val access = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.let { accessTokens[it.substring(7).trim()] }
        val now = Instant.now()
        if (access == null || !now.isBefore(access.expiresAt)) throw ApiError(401, "Требуется авторизация")
        return Call(access.session.account, deviceHeader ?: access.session.deviceId)
            .also { it.account.devices[it.deviceId]?.lastSeen = now }
    }

    private fun activeSubscription(acc: Account) = acc.subscription?.takeIf { Instant.now().isBefore(it.endsAt) }

    private fun currentSubscription(call: Call): Reply {
        val s = activeSubscription(call.account) ?: return Reply(200, obj("subscription" to null))
        val secondsLeft = Duration.between(Instant.now(), s.endsAt).seconds
        return Reply(200, obj("subscription" to obj(
            "id" to s.id, "status" to "active", "startsAt" to iso(s.startsAt), "endsAt" to iso(s.endsAt),
            "autoRenew" to s.autoRenew, "daysLeft" to ((secondsLeft + 86_399) / 86_400).toInt(),
            "plan" to obj("id" to s.plan.id, "name" to s.plan.name, "durationDays" to s.plan.days),
            "isShared" to (s.sharedRole != null), "sharedRole" to s.sharedRole, "ownerEmail" to s.ownerEmail,
        )))
    }

    private fun referralInfo(call: Call): Reply {
        val acc = call.account
        val code = hex(sha256("ref:${acc.email}")).take(8).uppercase()
        val perReferral = (activeSubscription(acc)?.plan ?: plans[0]).referralBonus
        return Reply(200, obj(
            "referral_code" to code,
            "referral_link" to "https://www.example/r/$code",
            "invited_count" to acc.invites,
            "bonus_days_earned" to minOf(acc.invites * perReferral, MAX_BONUS_DAYS),
            "bonus_days_per_referral" to perReferral,
            "bonus_depends_on_plan" to true,
            "bonus_by_plan" to plans.map { obj("plan_id" to it.id, "plan_name" to it.name, "bonus_days" to it.referralBonus) },
            "max_bonus_days" to MAX_BONUS_DAYS,
        ))
    }

    private fun listDevices(call: Call): Reply {
        val acc = call.account
        val devices = acc.devices.values.sortedBy { it.createdAt }.map {
            obj(
                "id" to it.id, "platform" to it.platform, "name" to null, "last_seen" to iso(it.lastSeen),
                "created_at" to iso(it.createdAt), "is_current" to (it.id == call.deviceId),
            )
        }
        return Reply(200, obj("used" to acc.devices.size, "max" to acc.maxDevices, "devices" to devices))
    }

    private fun removeDevice(call: Call, id: String): Reply {
        val acc = call.account
        acc.devices.remove(id) ?: throw ApiError(404, "Устройство не найдено")
        (refreshTokens.values + accessTokens.values.map { it.session })
            .filter { it.account === acc && it.deviceId == id }.toSet().forEach { revoke(it) }
        return Reply(204, null)
    }

    private fun listServers() = Reply(200, toJson(servers.map {
        obj("id" to it.id, "name" to it.name, "countryCode" to it.countryCode, "isActive" to it.active)
    }))

    /** Without server_id the first active server is chosen. */
    private fun vpnConfig(call: Call, serverId: String?): Reply {
        val sub = activeSubscription(call.account) ?: throw ApiError(403, "Подписка не активна")
        val server = servers.firstOrNull { if (serverId == null) it.active else it.id == serverId }
            ?.takeIf { it.active } ?: throw ApiError(404, "Сервер недоступен")
        return Reply(200, obj(
            "server" to obj("id" to server.id, "name" to server.name, "country_code" to server.countryCode),
            "connection_uri" to vlessLink(server, call.account),
            "expires_at" to iso(sub.endsAt),
        ))
    }

    private fun vlessLink(s: VpnServer, acc: Account): String {
        val params = mutableListOf("encryption=none", "security=${s.security}", "sni=${s.sni}", "fp=chrome")
        if (s.security == "reality") {
            params += listOf("pbk=${b64(sha256("pbk:${s.id}"))}", "sid=${hex(sha256("sid:${s.id}")).take(8)}")
        }
        params += "type=${s.transport}"
        if (s.transport == "ws") params += listOf("path=/ws", "host=${s.host}")
        if (s.transport == "tcp") params += "flow=xtls-rprx-vision"
        val name = URLEncoder.encode(s.name, Charsets.UTF_8).replace("+", "%20")
        return "vless://${acc.uuid}@${s.host}:443?${params.joinToString("&")}#$name"
    }

    private companion object {
        const val MAX_BONUS_DAYS = 90

        fun obj(vararg fields: Pair<String, Any?>): JsonObject =
            buildJsonObject { fields.forEach { (k, v) -> put(k, toJson(v)) } }

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> buildJsonArray { v.forEach { add(toJson(it)) } }
            else -> error("Not JSON: $v")
        }

        fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
        fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
