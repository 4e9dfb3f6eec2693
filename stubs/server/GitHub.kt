// Stand-in for the app's own backend (not in this repo), for tests and the start command: GitHub's
// release feed for the download engine. api.github.com answers /repos/OWNER/REPO/releases/latest
// from the release folders under <data>/github/OWNER/REPO/TAG/ (the newest folder is the latest
// release, each file an asset with its SHA-256 digest); github.com redirects an asset download to
// release-assets.githubusercontent.com, which sends the file.
package ru.velvolor.youtubeblack.standin

import java.io.File

internal val githubHosts = setOf("api.github.com", "github.com", "release-assets.githubusercontent.com")

private val name = "[A-Za-z0-9_.-]+"

private fun release(store: Store, owner: String, repo: String, tag: String): File? =
    File(store.root, "github/$owner/$repo/$tag").takeIf { !tag.startsWith(".") && it.isDirectory }

internal fun githubRoutes(call: Call): Reply {
    val host = call.host.substringBefore(':')
    if (host == "api.github.com") {
        val (owner, repo) = call.match("GET", "/repos/($name)/($name)/releases/latest") ?: return notFound
        val latest = File(call.store.root, "github/$owner/$repo").listFiles(File::isDirectory).orEmpty()
            .filter { !it.name.startsWith(".") }.maxByOrNull(File::lastModified) ?: return notFound
        val out = obj().put("tag_name", latest.name).put("name", "$repo ${latest.name}")
        val assets = out.putArray("assets")
        latest.listFiles(File::isFile).orEmpty().sortedBy(File::getName).forEach { file ->
            assets.addObject().put("name", file.name).put("size", file.length()).put("digest", "sha256:${sha256(file)}")
                .put("browser_download_url", "https://github.com/$owner/$repo/releases/download/${latest.name}/${file.name}")
        }
        return json(200, out)
    }
    val (owner, repo, tag, asset) = call.match("GET", "/($name)/($name)/(?:releases/download/)?($name)/($name)") ?: return notFound
    val file = release(call.store, owner, repo, tag)?.let { File(it, asset) }?.takeIf { it.isFile } ?: return notFound
    return if (host == "github.com") {
        if (!call.path.contains("/releases/download/")) notFound
        else Reply(302, headers = mapOf("Location" to "https://release-assets.githubusercontent.com/$owner/$repo/$tag/$asset"))
    } else fileReply(file, "application/octet-stream")
}
