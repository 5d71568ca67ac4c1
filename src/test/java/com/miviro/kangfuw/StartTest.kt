/*
 * Checks launch from WelcomeActivity in Robolectric: the first launch shows a consent dialog whose
 * links open the agreement pages and whose confirm button leads to MainActivity after a delay; a
 * later launch shows no dialog and opens a main screen holding both tab fragments.
 */
package com.miviro.kangfuw

import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.miviro.kangfuw.view.activity.MainActivity
import com.miviro.kangfuw.view.activity.WebViewActivity
import com.miviro.kangfuw.view.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class StartTest : AppTest() {

    @Test
    fun firstLaunchAsksConsentAndLinksOpenTheAgreements() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals("欢迎使用", dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
        val content = dialog.findViewById<TextView>(R.id.tvDialogContent)
        // Collects every ClickableSpan across the whole dialog text, so each link it holds is
        // tested.
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Each span's click should start an activity whose webViewUrl extra is kept; the set makes
        // the check ignore span order.
        val urls = links.map {
            it.onClick(content)
            startedIntent().getStringExtra("webViewUrl")
        }.toSet()
        assertEquals(setOf("https://agreement.example/app/fwxy.html", "https://agreement.example/app/vvysxy.html"), urls)
        // the agreement page loads the URL it is given
        val page = next<WebViewActivity>(android.content.Intent(welcome, WebViewActivity::class.java).putExtra("webViewUrl", urls.first()))
        assertEquals(urls.first(), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        dialog.findViewById<TextView>(R.id.tvDialogSure).performClick()
        assertFalse(prefs.isFirstStartApp)
        // The flag clears at once, but MainActivity starts only after 900 ms and by 1000 ms, as
        // the two idle steps show.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, startedIntent().component!!.className)
        assertTrue(welcome.isFinishing) // back on the main page does not return here
    }

    @Test
    fun laterLaunchOpensMainWithBothTabsAndNoDialog() {
        // a welcome screen destroyed within the second, as when the device turns, opens nothing
        prefs.setFirstStartApp(false)
        // With the flag cleared no dialog shows; destroying the screen before the looper runs must
        // leave a full second of idling starting nothing.
        Robolectric.buildActivity(WelcomeActivity::class.java).setup().pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(app).nextStartedActivity)
        val main = start()
        assertNull(ShadowDialog.getLatestDialog())
        val fragments = main.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(listOf("TabHomePageFragment", "TabMyFragment"), fragments)
        main.click(R.id.tvMainTabMy)
        settle()
        // The My tab hides the home fragment rather than removing it, so it stays at index 0.
        assertTrue(main.supportFragmentManager.fragments[0].isHidden)
        assertEquals("康复医学治疗技术（士）", main.text(R.id.tvMyCurrentKeMuName))
    }
}
