// Stand-in for a VPS reached over SSH, for the server-install tests and the start command: an SSH
// server (Apache MINA SSHD) on 127.0.0.1 whose file system is a folder that plays the VPS. Exec
// commands run in a shell with the VPS's absolute paths (/etc, /run, /tmp, /var) moved into that
// folder and with stubs/vps/bin (stand-ins for sudo, systemctl, systemd-run) first on PATH. SFTP
// sees the folder as its root. The installer it runs is the app's stand-in
// src/main/assets/linux-server/install.py; the installed server is stubs/server.
package ru.velvolor.youtubeblack.standin

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Paths
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class StandInVps(val root: File, val port: Int, val user: String, val password: String, private val server: SshServer) {
    fun stop() = server.stop(true)

    companion object {
        /** Starts a VPS with a fresh [root] folder: an os-release, systemd's run folder and /tmp. */
        fun start(root: File, user: String = "root", password: String = "vps-password"): StandInVps {
            root.deleteRecursively()
            File(root, "etc").mkdirs()
            File(root, "etc/os-release").writeText("ID=debian\nVERSION_ID=\"12\"\nPRETTY_NAME=\"Debian GNU/Linux 12\"\n")
            File(root, "run/systemd/system").mkdirs()
            File(root, "tmp").mkdirs()
            val server = SshServer.setUpDefaultServer().apply {
                host = "127.0.0.1"
                port = 0
                keyPairProvider = SimpleGeneratorHostKeyProvider(Paths.get(root.parent, "${root.name}-host-key.ser"))
                setPasswordAuthenticator { name, secret, _ -> name == user && secret == password }
                fileSystemFactory = VirtualFileSystemFactory(root.toPath().toAbsolutePath())
                subsystemFactories = listOf(SftpSubsystemFactory())
                setCommandFactory { _, command -> VpsCommand(root.absoluteFile, command) }
                start()
            }
            return StandInVps(root, server.port, user, password, server)
        }
    }
}

/** Runs one exec request in the VPS folder. */
private class VpsCommand(private val root: File, private val command: String) : Command {
    private lateinit var output: OutputStream
    private lateinit var exit: ExitCallback

    override fun setInputStream(stream: InputStream) = Unit
    override fun setOutputStream(stream: OutputStream) { output = stream }
    override fun setErrorStream(stream: OutputStream) = Unit
    override fun setExitCallback(callback: ExitCallback) { exit = callback }
    override fun destroy(channel: ChannelSession) = Unit

    override fun start(channel: ChannelSession, env: Environment) {
        val script = command.replace(Regex("(?<=^|[\\s'=])/(etc|run|tmp|var)(?=/|\\s|'|$)")) { "${root.path}${it.value}" }
        val bin = File("stubs/vps/bin").absolutePath
        Thread {
            val process = ProcessBuilder("sh", "-c", script).directory(root).redirectErrorStream(false).apply {
                environment()["PATH"] = "$bin:${System.getenv("PATH")}"
                environment()["VPS_ROOT"] = root.path
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
            process.inputStream.copyTo(output)
            val status = process.waitFor()
            output.flush()
            exit.onExit(status)
        }.start()
    }
}
