// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. Language and country sent with the extractor's requests.
package org.schabi.newpipe.extractor.localization

class Localization(val languageCode: String, val countryCode: String? = null) {
    val localizationCode: String get() = if (countryCode.isNullOrEmpty()) languageCode else "$languageCode-$countryCode"
}

class ContentCountry(val countryCode: String)
