/*
 * Holds the first-run guide's palette, gradient endpoints, copy strings and page list. Each page
 * is a Triple of title lines, body text and a short label. harmonyPages builds its variant from a
 * mutable copy of pages, so the shared list is left unchanged.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color

/** 首启引导设计常量。 */
object FirstRunGuideDesign {
  val amber = Color(0xFFFFB547)
  val mint = Color(0xFF3DDC97)
  val ink = Color(0xFF0B1B33)
  val soft = Color(0xFFA9B8D0)
  val pale = Color(0xFFDCE4F1)
  val faint = Color(0xFF8FA0BC)
  val cardSoft = Color(0xFF5A6472)
  val chip = Color(0xFF1B3766)
  val glass = Color(0x14FFFFFF)
  val glassLine = Color(0x29FFFFFF)

  const val topRGB = 0x17335F
  const val bottomRGB = 0x081428

  const val routerTag = "推荐搭配 · 需另外购买"
  const val routerFootnote = "还没有也能先学习、攒积分，时间由家长按约定兑现"

  val pages = listOf(
      Triple(listOf("一个约定，", "代替一百次催促"),
          "孩子想看电视、玩游戏？先做题攒积分，再用积分换时间。", "一个约定"),
      Triple(listOf("做题攒的积分，", "能换游戏和电视时间"),
          "多少积分换多少分钟，都由你来定。想再玩，就再去学。", "积分换时间"),
      Triple(listOf("电视、电脑也想管？", "加一台兑兑题路由器"),
          "这是另外购买的一个小盒子。连着它的电视、平板、电脑，换了时间才能上网，到点自动断网。", "路由器"),
      Triple(listOf("收到路由器后，", "两步就能装好"),
          "换来的上网时间靠它准时放行、到点断开，建议配一台。不用懂网络设置，也不用换掉家里原来的路由器。", "两步装好"),
      Triple(listOf("都看完了，", "这就开启兑兑题"),
          "下一步用手机号登录，再到家长区一步步设置。", "开启"),
  )

  val checklist = listOf(
      "家长添加课程，安排每天学什么",
      "孩子做题，换游戏和电视时间",
      "配上路由器，管设备上网",
  )

  /** 鸿蒙版引导页：在第 3 页插入本机 App 管控页（标题随设备族），并精简路由器安装页正文。 */
  fun harmonyPages(tablet: Boolean): List<Triple<List<String>, String, String>> {
    val device = if (tablet) "鸿蒙平板" else "鸿蒙手机"
    val list = pages.toMutableList()
    // Inserting at index 2 pushes the original fourth page, the install-steps page, to index 4,
    // which is why the next line edits list[4]. The result has six pages, and reordering pages
    // would require updating both indices together.
    list.add(2, Triple(
        listOf("这台${device}上的", "游戏，也能锁住"),
        "你选好要管的 App，孩子换了时间才能打开，到点自动锁上。不用另外买设备。",
        "本机 App",
    ))
    // copy replaces only the body text, keeping that page's title lines and label.
    list[4] = list[4].copy(second = "不用懂网络设置，也不用换掉家里原来的路由器。")
    return list
  }
}
