/*
 * Builds the study menu for the current lesson from the content groups LearningController reports,
 * and adds a section only when its group is non-empty. The content groups and the navigation
 * identity are read once, when the menu is built. Every tap handler passes that identity to the
 * controller before opening cards, a study item or a material, so it acts only if
 * m.studyNavigationCurrent still accepts it. The practice-passage list can be collapsed: the
 * toggle row flips a controller flag, and two vbind blocks redraw the arrow and the list when that
 * flag or version() changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Builds the study menu for a lesson: the lesson heading and detail, the video, word, sentence,
// explanation, image, listening and reading sections, and the practice-reading toggle.
fun ViewContainer<*, *>.renderStudyMenu(
    m: LearningController,
    viewport: StudyVideoViewport,
    version: () -> Int
) {
    // The lists read here are captured by the click lambdas below, so each entry opens the group
    // as it was when the menu was built.
    val contents = m.studyContents()
    // This one value is shared by every handler in the menu, including the practice-reading
    // toggle, so all of them are checked against the same build-time identity.
    val navigation = m.studyNavigationIdentity()
    val lesson = m.currentLesson()
    // Page widths of 768 or more count as wide; for example, 800 gives true and 767 gives false.
    // The flag goes to every practice and material entry.
    val wide = pager.pageData.pageViewWidth >= 768f
    // ── 课程介绍 ─────────────────────────────────────────────────────────────
    if (lesson != null) {
        // The heading and detail appear only when there is a current lesson; the intro text below
        // is shown either way.
        Text {
            attr {
                text(lessonHeading(m.course, lesson)); fontSize(22f); fontWeightBold()
                color(Design.ink)
            }
        }
        // takeIf drops an empty detail string, so no empty view with a 6pt top margin is added.
        studyLessonDetail(m.course, lesson).takeIf { it.isNotEmpty() }?.let { detail ->
            View { attr { marginTop(6f) }; studyMenuText(detail) }
        }
    }
    View {
        attr { marginTop(16f); marginBottom(16f) }
        // The text that suggests an order (words, then explanations, then reading) is shown only
        // when all three groups exist. A lesson with words and passages but no explanations gets
        // the generic text instead.
        studyMenuText(
            if (contents.words.isNotEmpty() && contents.explanations.isNotEmpty() && contents.passages.isNotEmpty()) "可以先认词，再看讲解，最后读材料；也可以直接选想学的内容。这里不计分。"
            else "先看看本课有什么，再选一项开始。这里不计分，可以随时返回。"
        )
    }
    // ── 视频 ─────────────────────────────────────────────────────────────────
    if (contents.videos.isNotEmpty()) {
        studyMenuHeading("看看视频")
        contents.videos.forEach { item ->
            if (item.optString("id") in contents.practiceMaterialIDs) studyMenuText("练习材料", 12f)
            renderStudyVideo(m, item, viewport, version)
        }
    }
    // ── 词汇 ─────────────────────────────────────────────────────────────────
    if (contents.words.isNotEmpty()) {
        // The entry title includes the word count. A tap opens the whole words list as cards, and
        // only if the navigation identity is still current.
        coursePracticeEntry(
            "本课词卡 · ${contents.words.size} 个", "听发音、看意思和例句",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
            Design.sky, Design.skySoft,
            wide = wide
        ) { if (m.studyNavigationCurrent(navigation)) m.openCards(contents.words) }
        View {
            attr { marginTop(16f); marginBottom(16f) }
            // The preview joins at most the first 8 titles. With 10 words it shows 8 titles and
            // then "…"; with exactly 8 words no ellipsis is added.
            studyMenuText(
                contents.words.take(8).joinToString(" · ") { it.optString("title") } +
                if (contents.words.size > 8) "…" else ""
            )
        }
        // This note, which points readers to the in-article word help, appears only when at least
        // one passage has a non-empty glossary.
        if (contents.passages.any { it.objects("glossary").isNotEmpty() }) {
            View {
                attr { marginBottom(16f) }
                studyMenuText("这些是本课指定的词卡；阅读中的其他生词可以打开文章里的“词语帮助”查看。", 12f)
            }
        }
    }
    // ── 句子 ─────────────────────────────────────────────────────────────────
    if (contents.sentences.isNotEmpty()) {
        // Sentences open through the same openCards path as words, so they show as cards too.
        coursePracticeEntry(
            "读读句子", "${contents.sentences.size} 个句子 · 听一听，再读一遍",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADgElEQVR4nO2a0VXUABBFZypw7cASsAKxA6jAWIF2AHRAB2sqgA5cKpASoAKXCuId8HhkM0l4wAeTzT1nznhmkyf3fcDPui2MshQ0wVLQBEtBEywFTbAUNIFUUNd1h2b2iTk0swNmxVRgy1wzGzO7cveNPZEnFUQxK9aaOWLmwCXz1d237FEmC6KcA9YF88HmxY2ZHVPSNXsQZwahnBXrF/PB5smNmX2kpC07xZlBKOiCdcTMmUsKOmanDBZEOYdm9pPZBz77wC/usYJOzeyE2eWO+c5E81t2CfBpzOycecfscubup5YwVtDGHv6k73JM2CW7HDg19vDXeJcrdz+0hLGCfrNWzCMIGnznrYNT+ITXLlu03rN7DMoS1rF6EDT4TgXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAKWhr7/coRWf9RiUJWyOBTX2il+g6lg9CBp85y2DzhfWObNidjnzZ3wFr2P1ICh9h8fjPz5hGst/iLfMZ3/Glzg7Vg+C0nd4fM1qrB6tuzc2QCobINyxehDWe4dH16zG6nHLHKC0Zac4k4J0x+pB2KN3eGzNaqwet8wROtfsQZxJQbxj9SDw3zs8smY1Vo+W+Y7Klj2KMynId6wehN6/w8drVmM1uGOumY0xKGzsidzLZlBAx+pBuPPRmn82NkzrI7/4KiEXBD9sT8oJnlPQGK3PqJzgNQtqfWblBK9VUOszLCd4jYJan2k5wUsLan3G5QQvKaj1mZcTPLeg1vegnGCsoC3rHbNL63tSTjBW0DnrG/M/re9ROcFgQcHfkhp74JxyTm3PGC1oYSlokqWgCZaCJlgKmmApaII/e6zLWPaOIVAAAAAASUVORK5CYII=",
            Design.sky, Design.skySoft,
            wide = wide
        ) { if (m.studyNavigationCurrent(navigation)) m.openCards(contents.sentences) }
    }
    // ── 讲解 ─────────────────────────────────────────────────────────────────
    if (contents.explanations.isNotEmpty()) {
        studyMenuHeading("学习讲解")
        // The blurb mentions the reading section below only when passages exist; without passages
        // it just describes methods and examples.
        studyMenuText(
            if (contents.passages.isEmpty()) "看看方法、规则和例子。"
            else "这里讲方法和例子；完整文章在下方“阅读材料”，也可以从讲解里打开。"
        )
        contents.explanations.forEach { item ->
            val sections = studySections(item)
            // The subtitle depends on the section count. With more than one section it shows the
            // count and the first section's title, and first() is safe there because the list is
            // non-empty. With one section or none it falls back to a generic prompt.
            coursePracticeEntry(
                item.optString("title"),
                if (sections.size > 1) "${sections.size} 小节 · ${sections.first().title}"
                else "点开看看本课说明",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAElEQVR4nO2ZjW3iWBSF760gTgekgjEVLFQQUsGSCkIqWKggTgULFYRUMEwFOBWEDjAVZL8riLQyjxj8fmYi+ZOOTiSS+847GP8QlY4v6QpqoCuogd9W0MfHR47dooHsyVCOjBJVyFiJyKuqlnhykhZEKQMR+RuNUIYuoUJLtFDVlSQiSUEU0xORJzRCIViiR4raSGSiF0Q5VswExaCgpEc8GtEKopgM+4lyFJMSDVW1woMTpSDKybEX1JM0bETkjpJKPCiKgnIox46cDDXxilayPwqqzw0eZmQoRwPZX+2aqNBQDzNCEbQgNpZh78j8FDtUmNhMhTdymDs56AqdYiMi/XPnnkPogtZYjk6xQJO2G2B+hs3l6yOqZH4fD4KiIBC+wB7QKR4Jbr/jDWtNsCd0imfWst/xJkhBBO7J/qN1intVnUtAWHMsIv+iU9xogPukUAW9YCPk4pGgBR4c1p1gT8jFknXvcC+8CyLkQPZXLRcLVR1LRFh/id0iF0P1fCwJUdBc9s9XdXaoR8AKjwbrZ9hG3Fe3hXq+QSEK2mIWss5MVaeSADJMReQfVKciwzXeGq+CCJZja+TimnAVHh1yZNgWueiTo8Rb4VvQVNzv3CuhRngyyLLEblGdmXocyb4FrUTkL1TnkVAFngyyTLAnVOeXqg6kJbEKGqrn1eNSyDIQ99X0l/7Ggt6xnhxzowFu0i6BLDm2RnVKsvTxVihqDaE+sCMI5DW3LcQJnqf1HxrkCR7IB+IEz9P6Dw3ylNgPVKdPJnstGWTJsTWq80YWe60VvgWtxH2SviPUEk8GWQbyB56krYRbVGehnrf4l0KWAntAdV7JMsJb4VvQWNxfOWxk/zGr8CSQ5R3ryTH36vFVi6LWECrDtsjFTD3uYC+BHGNxv1HGjXrccngVZBBuid2iOhWyo2gjEWH9DFujnhzzxvo53hpFXhBwIO6To1GioUb6qLF2htnaOXJxrx4fL8O7IIOgK3FfzYwlIe/w4LDuCzZCLryPHiNUQT35+jvpmQY+H7HmVNzfJHwy1ADPg0EKMgg8ltMnSuOOwEvcG9YaYXb0nOKZtSa4N8EKMgg+F/fXr0aFhup5h80aOfYTZcjFQgPegwUtyGADS+wWuSjRUFuetJmdYVZOjly8MnuEByNGQRm2EvczmnGvLa8szB7L6Y/xGxowu8KDEbwgg43k2Erc/2ko2UQfvxjmrjGbXWeHrJwSD0qUggw2M8JekIv+pZthXo6tkYs75i3x4EQryGBTJfYD1VnohSdSZs3FfQF4Y1aORyF2QWNxnzMqNnWNnw2ztliG6txry3PaOcQuyDa0keNz0Y5N2Wtnw6wKO5qDesyy16IQtSCDjU3l+I53phfeWYeacynRCzLYXIE9IHvHi7abYs5URCbImDPn8+doJCnoO9MV1EBXUANdQQ10BTXQFdRA9IK4NGeY3b+MxX0n3IYK2WX+EY9KioIKzO6BYvBMSRM8GikK2mIZikFFQdd4NFIUVGFXKAY7CsrwaKQoqMAeUAxm2vKx5VyiF2QcShpLuCNph4rY5RhJCvrOdAU10BXUQFdQA11BDXQFNZC0IC73Gdb2uaxCSZ6//k/qggrsAfnwTEkTPAmpC9piGfKhoqBrPAmpC6qwK+TDjoIyPAmpCyqwB+TDTBM8YnyStCDjUNJYLj+SdqhIWY6RvKDvRldQA11BDfwHjd/cWFdZcxcAAAAASUVORK5CYII=",
                Design.forest, Design.mintSoft,
                wide = wide, top = 16f
            ) { if (m.studyNavigationCurrent(navigation)) m.openStudyItem(item) }
        }
    }
    // ── 图片 ─────────────────────────────────────────────────────────────────
    if (contents.images.isNotEmpty()) {
        studyMenuHeading("看一看")
        // Images and listening items share renderStudyMenuMaterialEntry. The receiver container is
        // passed explicitly as this, along with the same contents, wide flag and navigation
        // identity.
        contents.images.forEach { renderStudyMenuMaterialEntry(this, contents, wide, m, navigation, it) }
    }
    // ── 听力 ─────────────────────────────────────────────────────────────────
    if (contents.listening.isNotEmpty()) {
        studyMenuHeading("听一听")
        contents.listening.forEach { renderStudyMenuMaterialEntry(this, contents, wide, m, navigation, it) }
    }
    // ── 阅读材料（本课文章）─────────────────────────────────────────────────
    if (contents.passages.isNotEmpty()) {
        // The section appears when passages is non-empty, but its entries come from lessonPassages
        // and practicePassages.
        studyMenuHeading("阅读材料")
        studyMenuText("先选一篇，一次读一段；也可以查看全文。")
        contents.lessonPassages.forEach { renderStudyMenuMaterialEntry(this, contents, wide, m, navigation, it) }
        if (contents.practicePassages.isNotEmpty()) {
            // The whole row is one button for accessibility. Its spoken label matches the visible
            // text, and minHeight keeps the tap target at least 44pt tall.
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(44f)
                    marginTop(16f)
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("换篇读一读 · ${contents.practicePassages.size} 篇（可选）")
                }
                Text {
                    attr {
                        text("换篇读一读 · ${contents.practicePassages.size} 篇（可选）")
                        fontSize(17f)
                        color(Design.forest)
                        flex(1f)
                    }
                }
                // version() is called inside the binding lambda, so a version change also redraws
                // the arrow, not just a change to the expanded flag.
                vbind({
                    version()
                    m.studyPracticeReadingsExpanded
                }) {
                    // The arrow image is chosen from the current expanded flag each time the
                    // binding redraws.
                    val expandArrow = if (m.studyPracticeReadingsExpanded)
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                    else
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="
                    symbol(expandArrow, 16f)
                }
                // The toggle passes the build-time navigation identity, so the controller can
                // decide whether to flip the flag.
                event { click { m.toggleStudyPracticeReadings(navigation) } }
            }
            // This binding watches the same two values as the arrow binding, so the arrow and the
            // list stay in step.
            vbind({
                version()
                m.studyPracticeReadingsExpanded
            }) {
                // When the flag is false the binding renders nothing, so the collapsed state adds
                // no views.
                if (m.studyPracticeReadingsExpanded) {
                    View {
                        attr { marginTop(12f) }
                        studyMenuText("练习时使用的另一组阅读材料，可以按需打开。", 12f)
                    }
                    // Practice passages use the same entry renderer and navigation check as the
                    // lesson passages above.
                    contents.practicePassages.forEach { renderStudyMenuMaterialEntry(this, contents, wide, m, navigation, it) }
                }
            }
        }
    }
}
