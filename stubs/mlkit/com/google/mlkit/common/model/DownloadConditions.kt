// Stand-in for ML Kit's com.google.mlkit.common.model.DownloadConditions, written from the app's
// callers: the conditions for a model download (none are set by the app).
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
