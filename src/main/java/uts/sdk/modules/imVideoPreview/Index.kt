/*
 * Four ByJs wrappers pass their arguments unchanged to the plain functions below, so callers of
 * either layer get the same result.
 */
package uts.sdk.modules.imVideoPreview

/**
 * The defaults here match those of openVideoPreview, so a call that leaves out arguments behaves
 * the same on both layers.
 */
fun openVideoPreviewByJs(url: String, title: String? = null, poster: String? = null, startPosition: Number = 0): Boolean =
	openVideoPreview(url, title, poster, startPosition)

fun closeVideoPreviewByJs(): Boolean =
	closeVideoPreview()

fun isSupportedByJs(): Boolean =
	isSupported()

fun captureVideoPosterByJs(url: String, outputPath: String): String? =
	captureVideoPoster(url, outputPath)

// 当前平台未实现视频预览，以下入口均返回 false / null。
fun captureVideoPoster(url: String, outputPath: String): String? = null

fun closeVideoPreview(): Boolean = false

fun isSupported(): Boolean = false

fun openVideoPreview(url: String, title: String? = null, poster: String? = null, startPosition: Number = 0): Boolean = false
