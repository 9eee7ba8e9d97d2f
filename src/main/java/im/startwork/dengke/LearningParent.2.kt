/*
 * Message shown when the parent passcode is locked after five wrong entries.
 */
package im.startwork.dengke

internal const val parentPasscodeLockedMessage = "已连续输错 5 次，请通过手机验证码重设家长密码。"
