// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. The extractor's failures, by kind.
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

open class ParsingException(message: String?, cause: Throwable? = null) : ExtractionException(message, cause)

open class ContentNotAvailableException(message: String?, cause: Throwable? = null) : ParsingException(message, cause)

class ReCaptchaException(message: String, val url: String) : ExtractionException(message)

class AgeRestrictedContentException(message: String) : ContentNotAvailableException(message)

class PaidContentException(message: String) : ContentNotAvailableException(message)

class PrivateContentException(message: String) : ContentNotAvailableException(message)

class SignInConfirmNotBotException(message: String) : ContentNotAvailableException(message)

class YoutubeMusicPremiumContentException : ContentNotAvailableException("This video is a YouTube Music Premium video")
