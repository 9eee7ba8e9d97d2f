/*
 * Maps each page name to a list path and title. forPage returns the first entry whose page
 * matches, or null for an unknown page.
 */
package im.startwork.dengke

enum class ParentLegalList(val page: String, val path: String, val title: String) {
  Information("parentPrivacyInformation", "information-list", "个人信息收集清单"),
  Partners("parentPrivacyPartners", "partners", "第三方合作清单"),
  Help("parentHelp", "/help", "帮助与常见问题");

  companion object {
    fun forPage(page: String): ParentLegalList? = entries.firstOrNull { it.page == page }
  }
}
