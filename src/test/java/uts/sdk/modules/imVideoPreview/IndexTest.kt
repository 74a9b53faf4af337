/*
 * Expects every call of the video preview module to report it unsupported: false from each call,
 * and null from the poster capture.
 */
package uts.sdk.modules.imVideoPreview

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class IndexTest {

  @Test
  fun previewIsReportedUnsupported() {
    assertFalse(isSupportedByJs())
    assertFalse(openVideoPreviewByJs("file:///sdcard/a.mp4", "A"))
    assertFalse(closeVideoPreviewByJs())
    assertNull(captureVideoPosterByJs("file:///sdcard/a.mp4", "/sdcard/a.jpg"))
  }
}
