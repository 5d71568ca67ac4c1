package com.miviro.kangfuw

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.view.activity.MainActivity
import com.miviro.kangfuw.view.activity.WelcomeActivity
import com.miviro.kangfuw.view.helper.LoginSingleton
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * Runs the app from WelcomeActivity against the server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceUtils.getInstance()

    @Before
    fun startServer() {
        // The app's singletons outlive one test inside the Robolectric sandbox
        for ((owner, name) in listOf(PreferenceUtils::class.java to "instance", BusinessDatabase::class.java to "instance")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        DatabaseUtils::class.java.getDeclaredField("database").apply { isAccessible = true }.set(DatabaseUtils.getInstance(), null)
        LoginSingleton.getInstance().setLoginCallback(null)
        ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE = 2
        server = StubServer.start(0)
        app.getSharedPreferences("kangfuw", 0).edit().putString("baseUrl", server.baseUrl()).commit()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, where background work posts its results, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Lets background work and the main looper settle. */
    fun settle() {
        repeat(20) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The app's start: WelcomeActivity, then what it starts one second later. */
    fun start(keMuCode: String? = "KFS", keMuName: String = "康复医学治疗技术（士）"): MainActivity {
        prefs.setFirstStartApp(false)
        keMuCode?.let {
            prefs.defaultTypeCode = it
            prefs.defaultTypeName = keMuName
            prefs.cacheKeMuCode = it
        }
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        return next<MainActivity>().also { settle() }
    }

    /** The my tab, after the app's start. */
    fun my() = start().also { it.click(R.id.tvMainTabMy); settle() }

    /** Confirms the open dialog and lets what it starts settle. */
    fun ok() { clickDialogButton(DialogInterface.BUTTON_POSITIVE); settle() }

    fun Completable.io() = subscribeOn(Schedulers.io()).blockingAwait()
    fun <T> Single<T>.io(): T = subscribeOn(Schedulers.io()).blockingGet()

    /** Lays the list out tall enough to bind row [i], and returns that row. */
    fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Every text shown under this view, in order. */
    fun View.texts(): List<String> = if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? android.widget.TextView)?.text?.toString())

    fun startedIntent(): Intent = shadowOf(app).nextStartedActivity ?: error("no activity started")

    /** Opens the activity the app started last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(intent: Intent = startedIntent()): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /** Binds every row of the lists under [root], then clicks the clickable view holding [text]. */
    fun clickText(root: View, text: String) {
        var view = find(root, text) ?: error("no view shows $text")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    fun find(root: View, text: String): View? {
        if (root is RecyclerView) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 20000)
        }
        if (root is android.widget.TextView && root.text.toString() == text) return root
        return (root as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) } }
    }

    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    fun clickDialogButton(which: Int) = (dialog as AlertDialog).getButton(which).performClick()

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Signs in through the login page, as the my tab's 登录注册 does. */
    fun login(phone: String = "13800000000") {
        val page = next<Activity>(Intent(app, com.miviro.kangfuw.view.activity.LoginActivity::class.java))
        page.findViewById<android.widget.EditText>(R.id.etLoginPhone).setText(phone)
        page.findViewById<android.widget.EditText>(R.id.etLoginCode).setText("1234")
        page.click(R.id.btnLogin)
        waitFor { prefs.isLogin }
    }
}
