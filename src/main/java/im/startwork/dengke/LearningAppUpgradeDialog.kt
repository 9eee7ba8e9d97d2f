/*
 * Shows an upgrade rule as an Android dialog. It either opens the rule's https URL in a browser,
 * or downloads the APK from `apkUrl` on a worker thread and opens the system installer through a
 * FileProvider URI. `panel`, `displayed` and `downloadThread` describe the single live dialog.
 * Worker results are posted back to the main looper and act only while that same dialog is still
 * `panel`. `dismiss` interrupts any download and clears the state.
 */
package im.startwork.dengke

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

class LearningAppUpgradeDialog(private val context: Context) {
    private var panel: AlertDialog? = null
    private var displayed = ""
    private var downloadThread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    fun dismiss() {
        downloadThread?.interrupt()
        downloadThread = null
        panel?.dismiss()
        panel = null
        displayed = ""
    }

    fun show(rule: JSONObject, handled: () -> Unit) {
        val signature = rule.toString()
        // If the same rule text is already showing, the call does nothing, which keeps download
        // progress and the cached APK intact.
        if (signature == displayed && panel?.isShowing == true) return
        dismiss()
        val url = Uri.parse(rule.optString("url"))
        // URLs that are not https, have no host or carry user info are never shown.
        if (url.scheme != "https" || url.host.isNullOrBlank() || url.userInfo != null) return
        val forced = rule.optString("mode") == "force"
        val apk = rule.optString("apkUrl").takeIf { it.startsWith("https://") }
        val source = apk?.let { "在 App 内下载，随后由系统确认安装。" } ?: "前往 ${url.host} 更新。"
        val message = rule.optString("notes") + "\n\n" + source
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${rule.optString("version")} (${rule.optInt("build")})")
            .setMessage(message)
            .setCancelable(!forced)
            .setPositiveButton("去更新", null)
        var decided = false
        // `handled` runs at most once per dialog and never for forced updates.
        fun complete() { if (!forced && !decided) { decided = true; handled() } }
        if (!forced) builder.setNegativeButton("取消") { _, _ -> complete() }
        val current = builder.create()
        current.setOnCancelListener { complete() }
        panel = current; displayed = signature; current.show()
        // The dialog clears shared state only if it is still the current panel, so closing a
        // replaced dialog leaves the newer one alone.
        current.setOnDismissListener {
            if (panel === current) {
                downloadThread?.interrupt()
                downloadThread = null
                panel = null
            }
        }
        val button = current.getButton(AlertDialog.BUTTON_POSITIVE)
        // The downloaded file is kept across clicks, so returning from the installer and tapping
        // again reinstalls without downloading again.
        var apkFile: File? = null
        button.setOnClickListener {
            complete()
            if (apk == null) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
                    if (!forced) dismiss()
                } catch (error: Exception) { toast("暂时无法打开更新地址，请再试一次") }
                return@setOnClickListener
            }
            // Without the install-unknown-apps permission, the user is sent to its settings page
            // and must tap again after returning.
            if (!context.packageManager.canRequestPackageInstalls()) {
                current.setMessage("请允许兑兑题安装此来源的应用，返回后再点「去更新」。")
                try {
                    context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                } catch (error: Exception) { toast("请在系统设置中允许安装此来源的应用") }
                return@setOnClickListener
            }
            val cached = apkFile
            if (cached != null && cached.isFile) { install(current, cached); return@setOnClickListener }
            // Disabling the button prevents a second concurrent download.
            button.isEnabled = false
            current.setMessage("正在下载安装包…")
            val worker = Thread({
                try {
                    val file = LearningApkUpdate(context).download(apk, rule.getInt("build")) { percent ->
                        main.post { if (panel === current) current.setMessage("正在下载安装包 ${percent.toInt()}%") }
                    }
                    main.post {
                        // If the dialog closed or was replaced during the download, the finished
                        // file is deleted instead of installed.
                        if (panel === current && current.isShowing) { apkFile = file; downloadThread = null; button.isEnabled = true; install(current, file) } else file.delete()
                    }
                } catch (error: Exception) {
                    // On any download or verification failure, the button is re-enabled so the
                    // user can retry.
                    main.post { if (panel === current) { downloadThread = null; button.isEnabled = true; current.setMessage("下载或校验安装包失败，请重试。") } }
                }
            }, "app-upgrade-download")
            worker.start(); downloadThread = worker
        }
    }

    private fun install(dialog: AlertDialog, file: File) {
        try {
            // The URI authority is the package name plus ".import-files", and the read grant below
            // lets the installer open the file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.import-files", file)
            context.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            dialog.setMessage("请在系统安装界面确认更新。")
        } catch (error: Exception) { toast("无法打开系统安装界面，请重试") }
    }

    fun toast(message: String) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}
