/*
 * Runs a remote server install over SSH and publishes its progress as a state flow. start records
 * the install as a pending action and starts ServerInstallService; run then launches that pending
 * action on an IO coroutine and calls onDone when it ends. The install connects, checks the host,
 * uploads bundled assets to a random temporary directory, runs a dry check, starts a transient
 * systemd unit, and polls it until done. It then waits for HTTPS, registers and selects the server
 * profile, and links the owner's account. Host key and plan confirmations block the worker thread
 * on a future that approve completes.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.ContextCompat
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object ServerInstaller {
    /**
     * Single progress record for observers; phases copy it, while errors and completion replace
     * it, and its running flag is what start checks.
     */
    val state = MutableStateFlow(InstallState())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Set by start and cleared by run before launching, so one start yields at most one execution.
     */
    private var pending: (suspend () -> Unit)? = null
    /**
     * The future a blocked consent call waits on; null whenever no confirmation is pending.
     */
    private var confirm: CompletableFuture<Boolean>? = null

    /**
     * Does nothing when no consent is waiting; a later call after completion has no effect because
     * a CompletableFuture completes only once.
     */
    fun approve(value: Boolean) {
        confirm?.complete(value)
    }

    /**
     * Shares the object's monitor with run, so the pending handoff is never read and written at
     * the same time.
     */
    @Synchronized
    fun start(context: Context, input: ServerInstallInput, password: ByteArray, key: ByteArray?, passphrase: ByteArray) {
        check(!state.value.running) { "Установка уже выполняется" }
        state.value = InstallState(running = true, phase = "Подключаемся по SSH", origin = input.origin)
        pending = { install(context.applicationContext, input, password, key, passphrase) }
        // If the service cannot start, install never runs and never zeroes the secrets, so they
        // are wiped here and an error state is published.
        try {
            ContextCompat.startForegroundService(context, Intent(context, ServerInstallService::class.java))
        } catch (e: Exception) {
            pending = null
            password.fill(0)
            key?.fill(0)
            passphrase.fill(0)
            state.value = InstallState(error = "Не удалось начать установку")
        }
    }

    @Synchronized
    fun run(onDone: () -> Unit) {
        // With nothing pending, for example on a second call, only onDone runs.
        val action = pending ?: return onDone()
        pending = null
        job = scope.launch {
            try {
                action()
            } catch (e: TimeoutCancellationException) {
                state.value = InstallState(error = error(""))
            } catch (e: CancellationException) {
                // Plain cancellation is rethrown so the coroutine ends as cancelled rather than as
                // a failure.
                throw e
            } catch (e: Exception) {
                state.value = InstallState(error = e.message.orEmpty())
            } finally {
                onDone()
            }
        }
    }

    fun reset() {
        if (!state.value.running) state.value = InstallState()
    }

    private fun phase(value: String) {
        // Clearing fingerprint and plan hides any earlier confirmation request when a new phase
        // begins.
        state.value = state.value.copy(phase = value, fingerprint = "", plan = false)
    }

    /**
     * Publishes the request through state, then blocks the calling thread for up to five minutes;
     * an expired wait makes get throw, and the finally clears confirm so late approve calls find
     * no target.
     */
    private fun consent(fingerprint: String = "", plan: Boolean = false): Boolean {
        val value = CompletableFuture<Boolean>()
        confirm = value
        state.value = state.value.copy(fingerprint = fingerprint, plan = plan)
        return try {
            value.get(5, TimeUnit.MINUTES)
        } finally {
            confirm = null
        }
    }

    private suspend fun install(context: Context, input: ServerInstallInput, password: ByteArray, key: ByteArray?, passphrase: ByteArray) {
        // Pinned host fingerprints are stored per host:port endpoint.
        val preferences = context.getSharedPreferences("installer-host-keys", Context.MODE_PRIVATE)
        val endpoint = "${input.host}:${input.port}"
        var fingerprint = ""
        val client = JSch().apply {
            setHostKeyRepository(object : HostKeyRepository {
                override fun check(host: String, key: ByteArray): Int {
                    // The fingerprint is "SHA256:" followed by the unpadded Base64 of the SHA-256
                    // digest of the raw host key bytes.
                    val value = "SHA256:" + Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(key),
                        Base64.NO_WRAP or Base64.NO_PADDING
                    )
                    val stored = preferences.getString(endpoint, null)
                    // An unknown host is trusted only after the user confirms its fingerprint
                    return when {
                        stored == value -> HostKeyRepository.OK
                        // A different stored value yields CHANGED, which JSch rejects under strict
                        // host key checking.
                        stored != null -> HostKeyRepository.CHANGED
                        consent(fingerprint = value) -> {
                            // The accepted value is only remembered here; it is persisted after
                            // the connection succeeds.
                            fingerprint = value
                            HostKeyRepository.OK
                        }
                        else -> HostKeyRepository.NOT_INCLUDED
                    }
                }

                // JSch's add is ignored because the fingerprint is saved in preferences instead.
                override fun add(host: HostKey?, user: UserInfo?) = Unit
                override fun remove(host: String?, type: String?) = Unit
                override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
                override fun getKnownHostsRepositoryID(): String = "youtubeblack"
                override fun getHostKey(): Array<HostKey> = emptyArray()
                override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
            })
            // An empty passphrase becomes null, so the key is treated as unencrypted.
            if (key != null) addIdentity("temporary-install-key", key, null, passphrase.takeIf { it.isNotEmpty() })
        }
        val session = client.getSession(input.user, input.host, input.port).apply {
            setConfig("StrictHostKeyChecking", "yes")
            // Exactly one auth method is offered, chosen by whether a key was supplied.
            setConfig("PreferredAuthentications", if (key == null) "password" else "publickey")
            if (key == null) setPassword(password)
            // Keepalives every 15 seconds; three unanswered ones, about 45 seconds, drop the
            // session.
            setServerAliveInterval(15_000)
            setServerAliveCountMax(3)
        }
        try {
            session.connect(30_000)
            password.fill(0)
            key?.fill(0)
            passphrase.fill(0)
            if (fingerprint.isNotEmpty()) preferences.edit().putString(endpoint, fingerprint).apply()

            phase("Проверяем VPS")
            // sudo -n fails at once instead of prompting when passwordless sudo is unavailable.
            val sudo = if (input.user == "root") "" else "sudo -n "
            val check = command(
                session,
                sudo + "sh -c 'test -r /etc/os-release && command -v python3 && test -d /run/systemd/system'",
                15_000
            )
            if (check.first != 0) throw InstallFailure("Нужен Linux с systemd и Python 3, доступ root или sudo без пароля")

            // A random directory name, created with mode 700, keeps concurrent or leftover
            // installs apart and limits access to the SSH user.
            val directory = "/tmp/youtubeblack-install-${UUID.randomUUID()}"
            val prepare = command(session, "mkdir -m 700 $directory", 15_000)
            if (prepare.first != 0) throw InstallFailure("Не удалось подготовить установку")
            val sftp = session.openChannel("sftp") as ChannelSftp
            try {
                sftp.connect(15_000)
                context.assets.list("linux-server").orEmpty().forEach { name ->
                    require(name.matches(Regex("[a-z_]+\\.py|requirements\\.txt|peer-linux-(amd64|arm64)\\.gz\\.bin")))
                    val remote = if (name.endsWith(".gz.bin")) name.removeSuffix(".bin") else name
                    context.assets.open("linux-server/$name").use { sftp.put(it, "$directory/$remote") }
                }
                val configuration = JSONObject()
                    .put("host", input.host)
                    .put("domain", input.domain)
                    .put("owner", input.owner)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                ByteArrayInputStream(configuration).use { sftp.put(it, "$directory/install.json") }
            } finally {
                sftp.disconnect()
            }

            val dryRun = command(session, sudo + "python3 $directory/install.py --check", 90_000)
            // The report is the last output line parsed as JSON; empty or non-JSON output yields
            // null.
            val report = runCatching { JSONObject(dryRun.second.trim().lineSequence().last()) }.getOrNull()
            // Only exit statuses 0 and 20 let the install continue; anything else aborts with the
            // mapped error code.
            if (dryRun.first != 0 && dryRun.first != 20) throw InstallFailure(error(report?.optString("error").orEmpty()))
            // An installed state skips confirmation, starting and polling; a running state skips
            // confirmation and starting but still polls.
            if (report?.optString("state") != "installed") {
                val busy = report?.optString("state") == "running"
                if (!busy) {
                    phase("Готово к установке · ${report?.optString("os").orEmpty()}")
                    if (!consent(plan = true)) throw InstallFailure("Установка отменена")
                }
                phase("Устанавливаем сервер")
                // The is-active guard starts the unit only when it is not already active; the
                // transient unit is capped at 1800 seconds and creates files with umask 0077.
                val starter = sudo + "sh -c 'systemctl is-active --quiet youtubeblack-install.service || " +
                    "systemd-run --unit=youtubeblack-install --collect --property=RuntimeMaxSec=1800 " +
                    "--property=UMask=0077 /usr/bin/python3 $directory/install.py --apply'"
                if (!busy) {
                    val started = command(session, starter, 20_000)
                    if (started.first != 0) throw InstallFailure("Не удалось запустить установку на VPS")
                }
                // 31 minutes covers the unit's 1800-second cap plus one minute; expiry raises
                // TimeoutCancellationException, handled in run.
                withTimeout(31 * 60_000L) {
                    while (true) {
                        delay(4_000)
                        val status = command(session, sudo + "python3 $directory/install.py --check", 30_000)
                        val result = runCatching { JSONObject(status.second.trim().lineSequence().last()) }.getOrNull()
                        when {
                            // Polls every four seconds: status 0 with installed ends the loop,
                            // status 20 keeps waiting, and anything else aborts.
                            status.first == 0 && result?.optString("state") == "installed" -> break
                            status.first == 20 -> Unit
                            else -> throw InstallFailure(error(result?.optString("error").orEmpty()))
                        }
                    }
                }
            }

            phase("Проверяем HTTPS")
            var secure = false
            // Up to 45 attempts with three seconds after each failure, roughly 132 seconds of
            // pauses plus probe time; after a success the remaining iterations do nothing.
            repeat(45) {
                if (!secure) {
                    // Success needs the probe, an HTTP 200 from the config endpoint and valid
                    // metadata; any exception counts as a failed attempt.
                    secure = runCatching {
                        ServerProfiles.probe(context, input.origin)
                        val config = Account(context, origin = input.origin).request("/api/mobile/auth/config")
                        check(config.first == 200)
                        FederatedLogin.validateMetadata(config.second, input.origin)
                    }.isSuccess
                    if (!secure) delay(3_000)
                }
            }
            if (!secure) throw InstallFailure("Сервис установлен, но HTTPS ещё недоступен. Проверьте DNS и порты 80/443 и подключите сервер по адресу")
            ServerProfiles.add(context, input.origin)
            // The new profile is selected only while no library transfer is in progress.
            if (!VideoLibrary.transferBusy.get()) ServerProfiles.select(context, input.origin)

            phase("Подключаем Telegram-аккаунт")
            val current = Account(context, origin = input.origin)
            // Linking runs only without a stored token, and only when the hub profile's id matches
            // input.owner.
            if (current.load().optString("token").isBlank()) {
                val hub = Account(context, origin = "https://id.example").load()
                if (hub.optJSONObject("profile")?.optString("telegram_id") != input.owner) {
                    throw InstallFailure("Сервер установлен. Войдите в аккаунт его владельца для подключения")
                }
                current.save(FederatedLogin.begin(context, current))
            }
            state.value = InstallState(phase = "Сервер подключён", origin = input.origin, done = true)
            // The temporary directory is removed only on the success path.
            command(session, "rm -rf -- $directory", 15_000)
        } finally {
            // Runs on every outcome, so the session closes and the loaded identity is dropped even
            // after failures.
            session.disconnect()
            client.removeAllIdentity()
        }
    }

    /**
     * The output stream is taken before connect so no output is lost; readText reads stdout to end
     * of stream, and the timeout applies only to opening the channel.
     */
    private suspend fun command(session: Session, value: String, timeout: Long): Pair<Int, String> = withContext(Dispatchers.IO) {
        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(value)
            val output = channel.inputStream
            channel.connect(timeout.toInt())
            val text = output.bufferedReader().readText()
            // The exit status is known only once the channel has closed
            while (!channel.isClosed) Thread.sleep(100)
            channel.exitStatus to text
        } finally {
            channel.disconnect()
        }
    }

    /**
     * Maps installer error codes to user messages; unknown or empty codes fall through to the
     * generic message.
     */
    private fun error(code: String): String = when (code) {
        "root_required" -> "Нужен root или sudo без пароля"
        "dns_missing" -> "Домен должен указывать на IP этого VPS. Проверьте записи A и AAAA"
        "hub_unavailable" -> "VPS не может подключиться к центру входа id.example"
        "existing_installation", "changed_configuration" -> "Найдена другая установка или изменённые настройки. Автоматическая перезапись отключена"
        "occupied_ports" -> "Служебные порты заняты (80/443, 4001, 8765, 51413). Нужен отдельный VPS"
        "disk_space" -> "На VPS нужно не меньше 2 ГБ свободного места"
        "unsupported_os" -> "Поддерживаются Ubuntu 22.04/24.04/26.04 и Debian 12/13"
        "unsupported_arch" -> "Поддерживаются серверы AMD64 и ARM64"
        "dns_mismatch" -> "Домен должен указывать на IP этого VPS. Проверьте записи A и AAAA"
        else -> "Не удалось установить сервис. Журнал на VPS: /var/lib/youtubeblack-installer/install.log"
    }

    /**
     * Expected aborts whose message run publishes as the error state.
     */
    private class InstallFailure(message: String) : Exception(message)
}
