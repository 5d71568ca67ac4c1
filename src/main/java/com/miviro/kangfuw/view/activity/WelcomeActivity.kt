/*
 * Shows the first-launch consent dialog, or otherwise moves on to the main page after a short
 * delay. initData reads a stored first-start flag. On the first start it builds the agreement
 * message, colours the two bracketed agreement titles and makes them clickable so they open
 * WebViewActivity, and shows a dialog that cannot be cancelled. Agreeing clears the flag and goes
 * on to MainActivity through skipToMainPage. Declining ends the process, so the dialog comes back
 * on the next launch.
 */
package com.miviro.kangfuw.view.activity

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.miviro.kangfuw.R
import com.miviro.kangfuw.common.widgets.dialog.CustomDialog
import com.miviro.kangfuw.databinding.ActivityWelcomeBinding
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.view.base.BaseActivity
import kotlin.system.exitProcess

/**
 * 引导页
 */
class WelcomeActivity : BaseActivity<ActivityWelcomeBinding>() {

    /**
     * Assigned from the builder at the end of the first-start branch; the dialog's button
     * listeners read it, which is fine because they can only fire after the assignment and show().
     */
    private lateinit var dialog: CustomDialog

    override fun setLayoutViewBinding(): ActivityWelcomeBinding {
        return ActivityWelcomeBinding.inflate(layoutInflater)
    }

    override fun initData() {
        //1.第一次启动app
        //2.非第一次启动app
        val isFirst = PreferenceUtils.getInstance().isFirstStartApp()
        // Only the first-start path shows the dialog; the flag is cleared only when the user
        // agrees.
        if (isFirst) {
            val dialogMsg = "感谢您对我们一直以来的信任！\n为了更好的为您提供服务，我们会收集、使用您必要的个人信息；\n在使用我们的产品前，请您仔细阅读并同意《隐私政策》和《用户协议》，我们将忠实履行协议条款，为您提供更优质的服务体验。"
            //spannableString
            val spannableString = SpannableStringBuilder(dialogMsg)
            //《用户协议》首次与最后一次出现的位置
            val userAgreementFirstIndex = dialogMsg.indexOf("《用户协议》")
            // Each title must appear in dialogMsg: indexOf would return -1 and setSpan would throw
            // for a negative start. With the current text each title appears once, so the first
            // and last index are the same.
            val userAgreementLastIndex = dialogMsg.lastIndexOf("《用户协议》")
            //《隐私政策》首次与最后一次出现的位置
            val privacyPolicyFirstIndex = dialogMsg.indexOf("《隐私政策》")
            val privacyPolicyLastIndex = dialogMsg.lastIndexOf("《隐私政策》")

            // The span length is 6 because each bracketed title, such as 《用户协议》, is 6 characters
            // including both brackets, so the span covers [index, index + 6).
            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FE3E4F")), userAgreementFirstIndex, userAgreementFirstIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FE3E4F")), userAgreementLastIndex, userAgreementLastIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            // A tap on the user-agreement title opens WebViewActivity with the page address in the
            // webViewUrl extra.
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    //服务协议h5链接
                    val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    intent.putExtra("webViewUrl", "https://agreement.example/app/fwxy.html")
                    startActivity(intent)
                }

                // Replaces the default link look (theme link colour plus underline) with the same
                // red as the ForegroundColorSpan and no underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#FE3E4F")
                    ds.isUnderlineText = false
                }
            }, userAgreementFirstIndex, userAgreementFirstIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    //服务协议h5链接
                    val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    intent.putExtra("webViewUrl", "https://agreement.example/app/fwxy.html")
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#FE3E4F")
                    ds.isUnderlineText = false
                }
            }, userAgreementLastIndex, userAgreementLastIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FE3E4F")), privacyPolicyFirstIndex, privacyPolicyFirstIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#FE3E4F")), privacyPolicyLastIndex, privacyPolicyLastIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    //隐私政策h5链接
                    val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    intent.putExtra("webViewUrl", "https://agreement.example/app/vvysxy.html")
                    // Only this privacy span adds the sourceCode extra; the span set at the last
                    // index sends the URL alone.
                    intent.putExtra("sourceCode", "1")
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#FE3E4F")
                    ds.isUnderlineText = false
                }
            }, privacyPolicyFirstIndex, privacyPolicyFirstIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    //隐私政策h5链接
                    val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                    intent.putExtra("webViewUrl", "https://agreement.example/app/vvysxy.html")
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#FE3E4F")
                    ds.isUnderlineText = false
                }
            }, privacyPolicyLastIndex, privacyPolicyLastIndex + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            // The builder's setText puts the plain message in the content view; the styled version
            // replaces it after show().
            dialog = CustomDialog.Builder(this)
                .setContentView(R.layout.dialog_first_start_app)
                .setOnClickListener(R.id.tvDialogSure) {
                    //跳转首页
                    dialog.dismiss()
                    //置为false，APP不是第一次启动
                    PreferenceUtils.getInstance().setFirstStartApp(false)
                    // The flag is written before navigating, so the next launch takes the else
                    // branch and skips the dialog.
                    skipToMainPage()
                }
                .setOnClickListener(R.id.tvDialogCancel) {
                    //退出app
                    dialog.dismiss()
                    // Ends the process with status 0 without touching the flag, so a declined
                    // consent shows the dialog again on the next start.
                    exitProcess(0)
                }
                .setCancelable(false)
                .setText(R.id.tvDialogContent, dialogMsg)
                .setText(R.id.tvDialogTitle, "欢迎使用")
                .create()
            // getView is called after show(), so the spanned text is set on the view the dialog
            // actually displays.
            dialog.show()
            val tvDialogContent = dialog.getView<TextView>(R.id.tvDialogContent)
            tvDialogContent.text = spannableString
            // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod; the
            // transparent highlight hides the selection colour drawn over a tapped link.
            tvDialogContent.movementMethod = LinkMovementMethod.getInstance()
            tvDialogContent.highlightColor = Color.TRANSPARENT
        } else {
            // On later starts no dialog is built, and the lateinit dialog field is never assigned.
            skipToMainPage()
        }

    }

    /**
     * 跳转到主页
     */
    private fun skipToMainPage() {
        // MainActivity starts 1000 ms later on the main thread, unless this activity has been
        // destroyed by then, and this activity finishes so that back does not return to it.
        Handler(mainLooper).postDelayed({
            if (!isDestroyed) {
                //跳转首页
                startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                finish()
            }
        }, 1000)
    }

}
