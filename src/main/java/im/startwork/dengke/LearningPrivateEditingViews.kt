/*
 * Builds the parent-side private course editor and its bottom save bar from the editing state in
 * the controller's parent library, and picks the screen from the parent's current page string.
 * renderPrivateEditing first draws at most one status banner for a required update or a conflict.
 * It then draws a loading or retry block when no course is loaded, or else the body for the
 * current page. After the body come the shared notice, the working indicator, the inline
 * confirmation and the library status. Every field, link and button writes back through a call on
 * the editing object, and most of these calls pass the identity captured when the tree was built.
 * renderPrivateEditorSaveBar is built apart from the body, and its conditions are kept
 * complementary with the body's so a notice shows in only one place. Private helpers supply the
 * notice card, the section captions and the text field that every form here uses.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.TextArea
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Builds the scrolling body of the editor. The editing object is read once per build, so the
 * branches and labels reflect its state at that moment. inputVersion is read only inside the vbind
 * at the add-word button, so that button is rebuilt whenever the supplied value changes.
 */
fun ViewContainer<*, *>.renderPrivateEditing(m: LearningController, inputVersion: () -> Int) {
    // All later reads of flags such as editable, working, notice and item come from this one
    // reference. A callback reads these flags when it runs, while attributes keep the values they
    // had at build time.
    val editing = m.parentLibrary.editing
    // The identity is captured here rather than read again inside each callback. A callback that
    // fires after the editing object has moved on still passes the value from this build, and the
    // row click at the words page compares the two before acting.
    val identity = editing.identity
    // course is null while loading or after a failed load, and that case replaces every page body
    // below.
    val course = editing.course
    // Fixed 16f top spacer so that the first banner or body block does not touch the header above
    // it.
    View { attr { height(16f) } }
    // The three banners form one if/else-if chain ordered by priority: updateRequired, then
    // draftConflict, then conflict. If updateRequired and conflict are both true, only the update
    // notice is drawn. Each banner takes a title, a detail line, an icon data URI and an action
    // label, in that order.
    if (editing.updateRequired) privateEditorNotice(
        "\u8fd9\u95e8\u8bfe\u7a0b\u6709\u65b0\u7248\u672c",
        "\u8bf7\u5148\u56de\u5230\u8bfe\u7a0b\u8be6\u60c5\u786e\u8ba4\u66f4\u65b0\uff0c\u518d\u6765\u4fee\u6539\u5185\u5bb9\u3002\u66f4\u65b0\u524d\u8fd9\u91cc\u7684\u4fee\u6539\u65e0\u6cd5\u4fdd\u5b58\u3002",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==",
        "\u8fd4\u56de\u8bfe\u7a0b\u8be6\u60c5"
    ) {
        // The update banner's only action sends the user back to the course update through the
        // editing object. No field state is touched here.
        editing.returnToCourseUpdate()
    } else if (editing.draftConflict) privateEditorNotice(
        "\u8349\u7a3f\u5df2\u5728\u5176\u4ed6\u5730\u65b9\u66f4\u65b0",
        "\u5f53\u524d\u4fee\u6539\u4ecd\u4fdd\u7559\u5728\u9875\u9762\u4e2d\u3002\u8bf7\u6574\u7406\u8981\u4fdd\u7559\u7684\u5185\u5bb9\uff0c\u518d\u8bfb\u53d6\u6700\u65b0\u8349\u7a3f\u3002",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==",
        "\u91cd\u65b0\u8bfb\u53d6"
    ) { editing.latest() } else if (editing.conflict) {
        // The course-conflict card is built inline rather than with privateEditorNotice because
        // its action must be a parentAction that can be disabled and styled as dangerous.
        parentPanel {
            // The inner 16f padding places the title, copy and action inside the panel's rounded
            // background.
            View {
                attr { padding(16f) }
                // The title is drawn at 17f in parentInk, and the trailing true is passed to
                // parentCopy as its fourth argument.
                parentCopy(
                    "\u8bfe\u7a0b\u5df2\u5728\u5176\u4ed6\u5730\u65b9\u66f4\u65b0",
                    17f,
                    Design.parentInk,
                    true
                )
                // Explanatory copy uses parentCopy's defaults for size and color.
                parentCopy(
                    "\u5f53\u524d\u4fee\u6539\u4ecd\u4fdd\u7559\u5728\u9875\u9762\u4e2d\u3002\u8bf7\u5148\u83b7\u53d6\u6700\u65b0\u5185\u5bb9\uff0c\u518d\u6574\u7406\u9700\u8981\u4fdd\u5b58\u7684\u4fee\u6539\u3002"
                )
                // Fetching the latest content stays disabled while editable is false. In the
                // draftConflict banner above, the same latest() call has no enabled gate, because
                // privateEditorNotice's action row always responds to a click.
                parentAction(
                    "\u83b7\u53d6\u6700\u65b0\u5185\u5bb9",
                    enabled = editing.editable,
                    destructive = true
                ) { editing.latest() }
            }
        }
    }
    // With no course, the page switch below is skipped entirely, so no page body ever renders
    // without course data. While working is true, only the loading copy shows; once it turns
    // false, the failure copy shows together with a retry that calls load().
    if (course == null) {
        parentCopy(
            if (editing.working) "\u6b63\u5728\u8bfb\u53d6\u8bfe\u7a0b\u2026" else "\u6682\u65f6\u65e0\u6cd5\u7f16\u8f91\u8bfe\u7a0b"
        )
        // The retry button is hidden while a load is in progress, which keeps the user from
        // starting a second load on top of the first.
        if (!editing.working) parentAction("\u91cd\u8bd5") { editing.load() }
    } else when (m.parent.page) {
        "privateEdit" -> {
            // The old-draft card shows only when none of the three banners above is showing, so
            // two warning cards never stack. If oldDraft is set but a banner is shown, neither
            // this card nor the editing-draft caption appears. If there is a draft and no
            // oldDraft, a small 13f caption shows instead.
            if (editing.oldDraft != null && !editing.updateRequired && !editing.draftConflict && !editing.conflict) privateEditorNotice(
                "\u8349\u7a3f\u57fa\u4e8e\u8f83\u65e9\u7684\u8bfe\u7a0b\u7248\u672c",
                "\u53ef\u5148\u6838\u5bf9\u8349\u7a3f\uff0c\u518d\u51b3\u5b9a\u662f\u5426\u5220\u9664\u3002",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC",
                "\u67e5\u770b\u8349\u7a3f"
            ) { editing.prepare() } else if (editing.draft != null && editing.oldDraft == null) parentCopy(
                "\u6b63\u5728\u7f16\u8f91\u8bfe\u7a0b\u8349\u7a3f",
                13f
            )
            // Course info section: the title and description are both edited in compact fields
            // inside one panel.
            editCaption("\u8bfe\u7a0b\u4fe1\u606f")
            parentPanel {
                // Every keystroke calls field with the captured identity, the key "title" and the
                // full new text, not a diff.
                editField("\u8bfe\u7a0b\u540d\u79f0", course.optString("title"), editing.editable, compact = true) {
                    editing.field(identity, "title", it)
                }
                // 1f line in parentMintSoft that separates the title field from the description
                // field inside the shared panel.
                View { attr { height(1f); backgroundColor(Design.parentMintSoft) } }
                // The description uses a compact multiline field with its own hint. Its height is
                // 35f while the text is shorter than 62 characters and 96f otherwise. For example,
                // a 40-character description gets 35f and an 80-character one gets 96f.
                editField(
                    "\u8bfe\u7a0b\u4ecb\u7ecd",
                    course.optString("description"),
                    editing.editable,
                    multiline = true,
                    hint = "\u4ecb\u7ecd\u8fd9\u95e8\u8bfe\u5b66\u4ec0\u4e48",
                    compact = true
                ) { editing.field(identity, "description", it) }
            }
            // Small 12f explanatory copy placed between the info panel and the content section.
            parentCopy(
                "\u4fee\u6539\u4fdd\u5b58\u5728\u5f53\u524d\u9875\u9762\uff0c\u67e5\u770b\u4fee\u6539\u65f6\u751f\u6210\u8349\u7a3f\u3002\u786e\u8ba4\u4fdd\u5b58\u540e\uff0c\u5bb6\u5ead\u5185\u9009\u7528\u672c\u8bfe\u7684\u5b66\u5458\u5c06\u4f7f\u7528\u65b0\u7248\uff1b\u5df2\u56fa\u5b9a\u4efb\u52a1\u548c\u5b66\u4e60\u8bb0\u5f55\u4fdd\u7559\u539f\u7248\uff0c\u4e0d\u589e\u52a0\u8ba1\u5206\u673a\u4f1a\u3002",
                12f
            )
            // Content section, with one grouped link per kind of child content present in the
            // course.
            editCaption("\u8bfe\u7a0b\u5185\u5bb9")
            parentPanel {
                // The study-items link appears whenever the key exists, even if the array is
                // empty, so it can read a count of 0. The materials and lessons links need a
                // non-empty array. The label word switches on editing.vocabulary, and the count
                // sits inside full-width parentheses.
                if (course.has("studyItems")) parentGroupedLink(
                    "${if (editing.vocabulary) "\u5355\u8bcd" else "\u5b66\u4e60\u5185\u5bb9"}\uff08${
                        objects(
                            course,
                            "studyItems"
                        ).size
                    }\uff09",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC"
                ) { editing.show("privateWords") }
                // Materials link, shown only when the array has at least one entry. objects is
                // called twice, once for the check and once for the count in the label. The link
                // navigates to the materials list page.
                if (objects(course, "materials").isNotEmpty()) parentGroupedLink(
                    "\u6750\u6599\uff08${objects(course, "materials").size}\uff09",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLC/KIDxBntEc8n/jtpLh1qqPOCD0CdiCbwZ7N/HHFDYXxTA+ApboFPyTJ17PIE+Rf37mAMK+4sCGH/DGnRKOupc4wn0KerfxxxQ2F8UwHiHXaFTsqVOgyfQp6h/H3NAYX9RAOMrbIFOyVM48GMLfYr69zEHFPYXB/BEjzSX6T+TtmhFlaUcgC7F/d8xBxT2uwNqgPru/uaAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
                    first = false
                ) { editing.show("privateMaterials") }
                // Lessons link, following the same rule as materials: hidden when the array is
                // empty, with the count in the label. It opens the lessons list page.
                if (objects(course, "lessons").isNotEmpty()) parentGroupedLink(
                    "\u8bfe\u65f6\u4e0e\u9898\u76ee\uff08${objects(course, "lessons").size}\uff09",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                    first = false
                ) { editing.show("privateLessons") }
                // The word-import link exists only for vocabulary courses, and it passes the
                // captured identity to openWordImport.
                if (editing.vocabulary) parentGroupedLink(
                    "\u62cd\u7167\uff0f\u56fe\u7247\u8ffd\u52a0\u5355\u8bcd",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFo0lEQVR4nO2aj1HbShDGdytAqSCmgjgVPLmCmAoid0AqeKaC0AFyBfhVgKngmQpwKkBUoPwOmRvLOnvRP2Yw+s18891Mbvd2N5ZkK1EZOMowIINhQAbDgAyGARkMAzIYBmQwDMhgGJDBuw0oz/MxdoOct2GNZqrqvHfeZUDb4dyhCHVBhib6DkPqfUAMJ8IekfMuydC5qjrvjV4HtB3OHRqjPlijifY4pL4HdIMl0i8pA5rhvaCoFxjOXET+Re/BlarOpQd6GRDDSaR4Yh3iSms2RM65HB/4TFVT6ZjOB0QjY+wORSjEQlUTaQC5UxH5iUJkaKIdP9k6HRANRNgjch7iAcU0keG12eZficg3FCJD59owfwhzQBQVi8g/KJbiaRShJjyjUdviqSfCNiJyhpqQoTVaici9qq7kCAcHtC3kBk1RW9xwYopZ462htjG2kuZD2mWJZnrgLy44oG0Bt2gk3TDTjm+g1JhI8RfYBRsRuaDGNV5CUQkOjrD/0Ui64UprPrHeCrXO5fiTrQ4bEflOrRnuUVSCQ2+xKeqChTZ8Yr0V6k3l8JOtLkvqvcA9pQFxWCzFI7otzyjlsEu8d6j7Gkukm3vSRHdu3PsDmkv4I+savkRuwhn+oaHPRESuUWigV7pzS9gf0EqKR/o+FwQt8ZOBXhMJ3+TvVTWWLfsDesIiVIKA0r5TgF5dn67ffTLa/YK/UGqcoByrQEBpX1dw3EhEfqApitAYOdYoQ0v0H8dvpAc43+zXLxzsNwO6gGNGUtzrEnkbqRT3ho10CHXkWAXO8f36hYP9ZkBbOGKK3aAI1SFDM+3wXkgtOVaBM3y/fuFgvxnQBtInUgynDTPt6Fs59eRYBfL7fv3CwX4zoCmkTqT9cF65oKTWnyRqyrEK5Pb9+oWD/WZAE0g7kuLnS4S6IEPfKWsjLaAus1+/cLDfDGgCaVM5/nNggVIpnl6OMUrEiNGWP2OoK8cqkFexF/zCwX4zoC6kHEnxEi3EM5qSfiUBiI2leNSfoRDn2uJTRP4cq0BO369fONhvBtSFlJfYbxRiogeG8wrxsRz+ffiL+Gu8EeTOsQrk9P36hYP9ZkBdSLmS8M+Xhb7xEiFHKuHL7V53fhbUhbw5VoGcvl+/cLDfDKgLKR+xkVSZqPHpeYUcsYQ/RWtyfMcbQd4cq0BOxV7wCwf7zYC6kDKYE76QNsNNSBFhT6gCOTqvjZQ+p1842G8G1IWUwZwwDMhByo2IfEX7TLT9JfZAjjHeCPLmWAVy+n79wsF+M6AupFzJcJM+DCkvsd8oxESNTxHxsYQ/PY5fxF/jjSB3jlUgp+/XLxzsNwPqQsqRHP6imKEL0q8kALGxFP/8FKEQ5/rRvyg6SJtK+BJ5JZVCD8jxDSVS6BALfeMlegjqyrEK5PX9+oWD/WZAE0g7Er6zoDPUBc9oTFkbaQF1mf36hYP9ZkBTSD3FblEXuMtyibeCmsx+/cLBfjOgDaRPpP07oZme4guzVzhiiqVS/3Jzl1VCKUu8E6jF7NcvHOw3A7qAY0YiMpfjN+5dFmhOGRvpEOrIsQqco9gLfuFgvxnQJRw3Et4HbRWhb8jxgDK0dOL4jfQA55v9+oWD/WbAKUG7Zr9+4WC/GXBK0K7Zr1842G8GnBK0a/brFw72Z9gZKsH+0r5TgF4j7Ant80y77s9eKDVO0ErCv7wvCFriJwO9JhL+TnavO28I9gc0l+LfzPfJUCJFsFt/aOjzJ3aNIrTPlR75/0GxHH618FmY6M7bhdKAHAxpif1An5GF7r0hCA0owtboK/pM/EFjBpThHkUVGNIYW6LPMqQ/aMpw1ngJRUEYUoSlcvqX2wJdMpwMr6DoKAwqFpFYCo3RGfrIPKM1WgliMCs5gjmgz84wIINhQAbDgAyGARkMAzIYBmQwDMhgGJDBX2apfmfVwUZuAAAAAElFTkSuQmCC",
                    first = false
                ) { editing.openWordImport(identity) }
            }
            // mergeNote is drawn at 15f only when it is not empty, below the content panel.
            if (editing.mergeNote.isNotEmpty()) parentCopy(editing.mergeNote, 15f)
            // Each duplicate word whose meanings differ gets its own card showing the word, the
            // original meaning and the incoming meaning.
            if (editing.wordConflicts.isNotEmpty()) {
                editCaption("\u91cd\u590d\u5355\u8bcd\u7684\u91ca\u4e49\u4e0d\u540c")
                // One panel is drawn per conflict entry, in list order. An empty list skips this
                // whole section together with its caption and trailing copy.
                editing.wordConflicts.forEach { conflict ->
                    parentPanel {
                        View {
                            attr { padding(16f) }
                            parentCopy(conflict.word, 17f, Design.parentInk, true)
                            parentCopy("\u4fdd\u7559\u539f\u91ca\u4e49\uff1a${conflict.originalMeaning}", 15f)
                            parentCopy("\u65b0\u8bc6\u522b\u91ca\u4e49\uff1a${conflict.incomingMeaning}", 15f)
                            // Both choices call resolveWordConflict with the conflict's id. The
                            // boolean is true to take the incoming meaning and false to keep the
                            // original. Both buttons are gated on canAppend rather than on
                            // editable.
                            parentAction("\u91c7\u7528\u65b0\u91ca\u4e49", enabled = editing.canAppend) {
                                editing.resolveWordConflict(
                                    identity,
                                    conflict.id,
                                    true
                                )
                            }
                            parentAction("\u4fdd\u7559\u539f\u91ca\u4e49", enabled = editing.canAppend) {
                                editing.resolveWordConflict(
                                    identity,
                                    conflict.id,
                                    false
                                )
                            }
                        }
                    }
                }
                // The trailing 13f note appears only when there are conflicts, under the last
                // conflict card.
                parentCopy(
                    "\u9ed8\u8ba4\u4fdd\u7559\u539f\u91ca\u4e49\uff0c\u53ef\u4ee5\u76f4\u63a5\u7ee7\u7eed\u67e5\u770b\u5168\u90e8\u4fee\u6539\u3002",
                    13f
                )
            }
            // AI revision section, holding a single detail link.
            editCaption("\u8ba9 AI \u5e2e\u5fd9\u4fee\u6539")
            parentPanel {
                // The AI link is disabled by updateRequired or draftConflict, but not by conflict
                // or by editable, so it stays active during a plain course conflict.
                parentCourseDetailLink(
                    "\u8ba9 AI \u63a5\u7740\u6539",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAG+0lEQVR4nO2Z4XXaSBRG36sApYJNKlhRgeUKYCtYuQKgAkMFlitYXEFwBZEqQKlg4wosKmDvWGDLg4RGICRnj+8593z5Mbx585AEJiqfHOVzQDV8DqiGDzGg7XY7JiYYSE4sIvequiJ7pfcBMZxQRP7BMm5UdSk90uuAGI5H/Ismy8jwm6qa7IW+BxRK9dWz50bPvIrYxyNuMZScJTVnZC19D2gpIn/jMR5UNZQzYJ+IMM+4IuYZNyWP0veAngkPj/GLg3wjT6Zin4y6X8ijKPYCTfvEGl0YcpiUPAn22hIHULP2/LULLgU9T4k7dGHGWSLyJNjrtxzQihihC4+cZUyeBHv9lgN6Jjx0wel5QU1T7xZDca+9J8Ml+8zIV3oZEAfxiTU2YUjzKVkJdSNigudwzz5T8oW+BmQauEObBA1XaDOj8YishLrPhIfn8O5qVewcDrIiRmizQMMt2jzS+JishLoZMcBz2LCPR76g2DkcZEuUcY2GH2jz7p0tg7IRMcFzWKjqXHYodgqHCKR8AK/vHGu2RBlD1qRkJbw0IkJpfiVtMKL+XAr0MaC51NxCrFkRI7RZqHUAF6i3JQ6gVu35axe0Db3GUvMQZs2UuEObRFUDaQj1tsQB1Ko9f+2CtqHX0mZhSL8padb4xBoPYE3jnqlXuielamvVLmgT+gyk5vmzh7UZMUCba1WNpQEVtQ72LKPrAc2l5vmzh7UrYoQ2C234HKJWREywyEId6nQ9oFhqnj97WDsl7tAm0dOeQxERSs7Bp1UVnQ2IBj3iGcsY0nBKvsJ6n1hjGV9Yn5EXp8sBzaX89npS1a9SAq8xQxigzUIdr4BzUbwoHNIjJjhFD20etOInVV67lPKfZDOM8J7XZuTFuMiAONgVEcibxxhyyJQ8gDqBlH/qFYllJ3USslUUz4aDXBGBvOnKTw7lk5VQOyX+RFdi2UnthDwLxcbQtE8Uh+JhU8zfPgGHSMlKdnvFUv4sqiPDWHITrdmrDKcB7Zo8dyBFzHCmNLwUB9g/lPyZc8qQimQYS26iDgMrHRANecQIAxEZo4dt8RNDl+aK0JNPLKXZ7VbHL8mHFUv+ZTUj33EwIBoJJf+C5mFbPGEsXAU0kZInQ3+BMGDJ37gBtkWGM/pbSgHFV9h8THzHc9lgLDvZNCVbh359IpA3B3guf9HvinzBHlAs+bOmKZ0MpA7694lA3jxlYIkW/pSxB7QlXEkwFqRgLB8QjhNIPqhAGrzxnEeJF17/YaDglnAllp3US8gPB8e5IgJ50wnOo8QLr/8wUDCWBpO2WGEsXFna7y1m+g8kf4ifQqJHbjFT9DueS4ax5CZ6oYHRr0/sBxJIO5+81Q9pA5uGwscxDrAtMlzhg575vKK/QPI/YMfoYVuYD5op/S2lwMGADDRhNh5jILl/YFukeKMNryp68ol/0GRbPGEsuSt6ysh3KNayay6QN8+9ujKc0dBSHGD/UNr58mquklh2sn9KHsVpQDY07BOBvDnApmR4rTVN7vb6gR42pfFAbE4akA2HCCQfVCD5Q9OVlKaHZCXUXhM+upJgLEjtWM5EsXU4VCD5sAKpH9iQg6TkAbs6P/AYCcaC1ImlZRQvCof0iOnOAdo8aPOfXDcYGXltRl6Miw9oD4edS/mP9r845DfyAF7zTHhos9D/y4/2ezisOag5cBkHtxnrfWKNZXxhfUZeHKcB0axHmHc/lJwlDc7IRlAnlvJn0ox6EfkKa6fEHdokWvhT4NK4DigiJljknkanpDPUmUs+aJtHao3JV1i7IkZos9CObi+D64CeCQ+LZDT6hXSGOoGUfyod1GJt2Z6Ga73Ap1UVlQOiQdPcLYZS3qghw0a3G3W3RBlD6qSkWeMTazyANZU9X4LKzWgyIibowj19T8laqBtLzXOINVPiDm0S7fD5Yzg2oGfCQxcObpEqqDuX/Mq0eaTGmDRrVsQIbRba4fPHcGxAGTFAFzY07pG1UDeQmucQa7ZEGUPWpGRnHBtQREzQhYU2eGepnREDtLlGww+02bCHR3aKYiUcJCJCKT+MYYMRjc+lAdRdESO0WaDhFm0e2WdMdopiLRwoIwZYZEPDHtkY6k2JO7RJ0HCFNjP2i8hOUayFA5nGJlhkoQ2vnD3U84k1NmHIfinZKU4DMnCoiAglp/FtZUO9jBigCxv288jOcR5Q2zCgFTFCFx4Z0JjsnD4HNCXu0IUZA4rIzulzQD6xRheGDCglO6e3ARkYUkYM8BhPqvpVekKxNxjQUsp/Ui3yoBU/yXZB3wMKJf/PwGPcqOP/n12CvgfkEb+k+jYz39S/MqCM7IVeB2RgSKFUX0U32uPVY+h9QAaGNCameIWGRzRfRmPpmQ8xoI/M54Bq+BxQDf8BP7TbZxOP8nIAAAAASUVORK5CYII=",
                    "\u590d\u5236\u8bf4\u660e\uff0c\u8ba9 AI \u4fee\u6539\u8fd9\u95e8\u8bfe\u7684\u8349\u7a3f",
                    enabled = !editing.updateRequired && !editing.draftConflict
                ) { editing.openRevision() }
            }
        }

        "privateMaterials" -> parentPanel {
            // The materials list sets the divider flag only on the first row (i == 0). Each row
            // passes the material's id to show, so the detail page can load that material as
            // editing.item.
            objects(course, "materials").forEachIndexed { i, u ->
                parentGroupedLink(
                    u.optString("title"),
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLC/KIDxBntEc8n/jtpLh1qqPOCD0CdiCbwZ7N/HHFDYXxTA+ApboFPyTJ17PIE+Rf37mAMK+4sCGH/DGnRKOupc4wn0KerfxxxQ2F8UwHiHXaFTsqVOgyfQp6h/H3NAYX9RAOMrbIFOyVM48GMLfYr69zEHFPYXB/BEjzSX6T+TtmhFlaUcgC7F/d8xBxT2uwNqgPru/uaAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
                    first = i == 0
                ) { editing.show("privateMaterial", u.optString("id")) }
            }
        }

        "privateLessons" -> parentPanel {
            // The lessons list follows the same pattern as materials, with the divider flag only
            // on the first row and the lesson id passed to show.
            objects(course, "lessons").forEachIndexed { i, u ->
                parentGroupedLink(
                    u.optString("title"),
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                    first = i == 0
                ) { editing.show("privateLesson", u.optString("id")) }
            }
        }

        "privateMaterial" -> editing.item?.let { item ->
            parentPanel {
                // The detail pages below render only when editing.item is not null; otherwise the
                // let block is skipped and the page body is empty. This title edit passes
                // identity, key and text, with no material id.
                editField("\u6750\u6599\u540d\u79f0", item.optString("title"), editing.editable) {
                    editing.field(
                        identity,
                        "title",
                        it
                    )
                }
            }
            // An audio material that has a recording, in either base64 or asset, shows its
            // transcript read-only. Audio without either key falls through to the editable branch.
            // A material with no text key whose kind is neither audio nor passage gets no content
            // field at all.
            if (item.optString("kind") == "audio" && (item.has("base64") || item.has(
                    "asset"
                ))
            ) {
                // Caption placed above the read-only transcript panel.
                editCaption("\u5df2\u6709\u5f55\u97f3\u539f\u6587")
                parentPanel {
                    View {
                        attr { padding(16f) }
                        // An empty or missing text shows a fixed fallback label instead of a blank
                        // line.
                        parentCopy(item.optString("text").ifEmpty { "\u65e0\u6587\u5b57\u539f\u6587" })
                        // Small 12f copy under the transcript.
                        parentCopy("\u4fdd\u7559\u5f55\u97f3\u539f\u6587\uff0c\u53ef\u8fd4\u56de\u4fee\u6539\u5bf9\u5e94\u9898\u76ee\u3002", 12f)
                    }
                }
            } else if (item.has("text") || listOf("audio", "passage").contains(item.optString("kind"))) parentPanel {
                // Editable multiline body for text or passage materials. Changes go to field under
                // the key "text".
                editField(
                    "\u6750\u6599\u6b63\u6587",
                    item.optString("text"),
                    editing.editable,
                    multiline = true
                ) { editing.field(identity, "text", it) }
            }
        }

        "privateLesson" -> editing.item?.let { item ->
            parentPanel {
                // Lesson title, edited the same way as a material title, through field with the
                // key "title".
                editField("\u8bfe\u65f6\u540d\u79f0", item.optString("title"), editing.editable) {
                    editing.field(
                        identity,
                        "title",
                        it
                    )
                }
            }
            // The two question lists are checked in a fixed order, each with its own caption. A
            // key missing from the lesson skips its caption and panel. The list key is passed as
            // the third argument to show, so the question page knows which list the id came from.
            listOf("questions" to "\u6311\u6218\u9898", "practiceQuestions" to "\u7ec3\u4e60\u9898").forEach { (key, label) ->
                if (item.has(key)) {
                    editCaption(label)
                    parentPanel {
                        // Within each list, only the first question link sets the divider flag,
                        // and each link is labelled with the question's prompt text.
                        objects(item, key).forEachIndexed { i, q ->
                            parentGroupedLink(
                                q.optString("prompt"),
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLC/KIDxBntEc8n/jtpLh1qqPOCD0CdiCbwZ7N/HHFDYXxTA+ApboFPyTJ17PIE+Rf37mAMK+4sCGH/DGnRKOupc4wn0KerfxxxQ2F8UwHiHXaFTsqVOgyfQp6h/H3NAYX9RAOMrbIFOyVM48GMLfYr69zEHFPYXB/BEjzSX6T+TtmhFlaUcgC7F/d8xBxT2uwNqgPru/uaAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
                                first = i == 0
                            ) { editing.show("privateQuestion", q.optString("id"), key) }
                        }
                    }
                }
            }
        }

        "privateQuestion" -> editing.item?.let { item ->
            editCaption("\u9898\u5e72")
            // When promptRuns is present, each run gets its own multiline field. The label shows a
            // 1-based number, while promptRun receives the 0-based index. For example, three runs
            // are labelled 1 to 3 and call promptRun with indexes 0, 1 and 2. Otherwise a single
            // prompt field edits the key "prompt".
            parentPanel {
                if (item.has("promptRuns")) objects(item, "promptRuns").forEachIndexed { i, run ->
                    editField(
                        "\u9898\u5e72\u7247\u6bb5 ${i + 1}",
                        run.optString("text"),
                        editing.editable,
                        multiline = true
                    ) {
                        editing.promptRun(identity, i, it)
                    }
                } else editField("\u9898\u76ee", item.optString("prompt"), editing.editable, multiline = true) {
                    editing.field(
                        identity,
                        "prompt",
                        it
                    )
                }
            }
            // Option fields appear only when the options array is non-empty. Each field is
            // labelled with the option's id, and that id is passed to the option callback so the
            // edit reaches the right option.
            if (objects(item, "options").isNotEmpty()) {
                editCaption("\u9009\u9879\uff08\u6807\u51c6\u7b54\u6848\u6309\u7f16\u53f7\u586b\u5199\uff09")
                parentPanel {
                    // The options are drawn in array order, one multiline field each, all inside
                    // one panel.
                    objects(item, "options").forEach { option ->
                        editField(
                            option.optString("id"),
                            option.optString("text"),
                            editing.editable,
                            multiline = true
                        ) { editing.option(identity, option.optString("id"), it) }
                    }
                }
            }
            // The question type decides the answer format. A text question joins acceptedTexts
            // with newlines in a multiline field. Any other type joins optionIDs with commas in a
            // single-line field. For example, optionIDs ["A","C"] shows as "A,C".
            val text = item.optString("type") == "text"
            editCaption("\u6807\u51c6\u7b54\u6848")
            parentPanel {
                editField(
                    if (text) "\u53ef\u63a5\u53d7\u7b54\u6848\uff0c\u6bcf\u884c\u4e00\u4e2a" else "\u7b54\u6848\u9009\u9879\u7f16\u53f7\uff0c\u9017\u53f7\u5206\u9694",
                    (item.optJSONObject("answer")?.let {
                        // strings reads the chosen array from the answer object. A missing answer
                        // object makes the whole expression null, and the field then shows an
                        // empty string.
                        strings(
                            it,
                            if (text) "acceptedTexts" else "optionIDs"
                        )
                    })?.joinToString(if (text) "\n" else ",") ?: "",
                    editing.editable,
                    multiline = text
                ) { editing.field(identity, "answer", it) }
            }
            // Explanation section: one multiline field edited through the key "explanation".
            editCaption("\u89e3\u6790")
            parentPanel {
                editField(
                    "\u8bf4\u660e\u4e3a\u4ec0\u4e48",
                    item.optString("explanation"),
                    editing.editable,
                    multiline = true
                ) { editing.field(identity, "explanation", it) }
            }
        }

        "privatePreview" -> editing.preview?.let { preview ->
            val changes = preview.optJSONObject("diff")!!
            // When this preview is of an old draft and no banner is showing, two lines compare the
            // draft's baseVersion with the course's current version. For example, base 3 against
            // current 5.
            if (editing.oldPreview != null && !editing.updateRequired && !editing.draftConflict && !editing.conflict) {
                // The first comparison line is drawn at 15f in sunInk, with the trailing true
                // passed to parentCopy.
                parentCopy(
                    "\u8fd9\u4efd\u8349\u7a3f\u57fa\u4e8e\u7b2c ${preview.optInt("baseVersion")} \u7248",
                    15f,
                    Design.sunInk,
                    true
                )
                // Second comparison line at 13f, showing the course's current version number.
                parentCopy(
                    "\u8bfe\u7a0b\u73b0\u5728\u662f\u7b2c ${course.optInt("version")} \u7248\u3002\u53ef\u4ee5\u5bf9\u7167\u4e0b\u9762\u7684\u4fee\u6539\u91cd\u65b0\u7f16\u8f91\uff0c\u7528\u5b8c\u540e\u5220\u9664\u3002",
                    13f
                )
            }
            // Summary line giving the diff's total count of changes and the base version it was
            // computed from.
            parentCopy(
                "\u5171 ${changes.optInt("total")} \u5904\u4fee\u6539 \u00b7 \u57fa\u4e8e\u7b2c ${preview.optInt("baseVersion")} \u7248"
            )
            // 12f spacer between the summary and the first change card.
            View { attr { height(12f) } }
            // Each change becomes a white rounded card with its label, followed by a before box
            // and an after box.
            objects(changes, "changes").forEach { change ->
                View {
                    attr {
                        // The 10f bottom margin separates consecutive change cards.
                        padding(16f); borderRadius(22f); backgroundColor(Color.WHITE); marginBottom(
                        10f
                    )
                    }
                    // The change label is drawn at 15f in parentInk, with the trailing true passed
                    // to parentCopy.
                    parentCopy(change.optString("label"), 15f, Design.parentInk, true)
                    // Each pair maps a display label to the JSON key it reads. Only "after" gets
                    // the parentMintSoft background and the parent text color; "before" uses
                    // parentPaper and parentSoft.
                    listOf("\u4fee\u6539\u524d" to "before", "\u4fee\u6539\u540e" to "after").forEach { (l, k) ->
                        View {
                            attr {
                                // The 10f top margin separates the before and after boxes inside
                                // one card.
                                marginTop(10f); padding(12f); borderRadius(12f); backgroundColor(
                                if (k == "after") Design.parentMintSoft else Design.parentPaper
                            )
                            }
                            parentCopy(l, 12f, if (k == "after") Design.parent else Design.parentSoft, true)
                            // An empty before or after value, such as a field that was just added,
                            // shows a fixed placeholder instead of a blank box.
                            parentCopy(
                                change.optString(k).ifEmpty { "\uff08\u65e0\uff09" },
                                14f,
                                Design.parentInk
                            )
                        }
                    }
                }
            }
            // Actions on the draft itself, shown at the end of the preview page.
            editCaption("\u8fd9\u4efd\u8349\u7a3f")
            parentCoursePanel {
                // Trying the draft is gated on editable.
                parentCourseDetailLink(
                    "\u9884\u89c8\u4e0e\u8bd5\u505a",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                    "\u4ee5\u5b66\u5458\u89c6\u89d2\u6838\u5bf9\u5185\u5bb9\u548c\u7b54\u6848",
                    enabled = editing.editable
                ) { editing.openDraftTrial() }
                // The discard link is also gated on editable, passed as its last positional
                // argument. It calls discard with no arguments.
                parentCourseDetailLink(
                    "\u5220\u9664\u8fd9\u4efd\u8349\u7a3f",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC",
                    "\u8bfe\u7a0b\u5df2\u4fdd\u5b58\u7684\u5185\u5bb9\u4e0d\u53d7\u5f71\u54cd",
                    false,
                    true,
                    editing.editable
                ) { editing.discard() }
            }
        }

        "privateWords" -> {
            // The study items are read once and used both for the count caption and for the rows
            // below.
            val words = objects(course, "studyItems")
            // The add-word form appears only for vocabulary courses. Its two fields show newWord
            // and newMeaning and write through input rather than field.
            if (editing.vocabulary) {
                editCaption("\u6dfb\u52a0\u5355\u8bcd")
                parentPanel {
                    // The key "word" or "meaning" tells input which pending value to update,
                    // together with the captured identity.
                    editField("\u82f1\u6587\u5355\u8bcd", editing.newWord, editing.editable) { editing.input(identity, "word", it) }
                    editField(
                        "\u4e2d\u6587\u91ca\u4e49",
                        editing.newMeaning,
                        editing.editable
                    ) { editing.input(identity, "meaning", it) }
                }
                // The enabled check reads newWord and newMeaning, which change as the user types.
                // Binding to inputVersion rebuilds just this button, so that check is evaluated
                // again without rebuilding the rest of the body. Both values must be non-blank, so
                // whitespace alone keeps the button disabled.
                vbind({ inputVersion() }) {
                    parentAction(
                        "\u6dfb\u52a0\u5355\u8bcd",
                        enabled = editing.editable && editing.newWord.isNotBlank() && editing.newMeaning.isNotBlank()
                    ) {
                        // addWord takes no arguments and receives no identity.
                        editing.addWord()
                    }
                }
                // On this page in vocabulary mode the notice is drawn under the add button, and
                // the shared notice near the end of the method skips this case, so the text
                // appears only once.
                if (editing.notice.isNotEmpty()) parentCopy(editing.notice)
            }
            // Count caption. For vocabulary courses it adds a swipe-to-delete hint; otherwise it
            // uses a generic item suffix.
            editCaption(
                "\u5171 ${words.size}${if (editing.vocabulary) " \u4e2a\u5355\u8bcd \u00b7 \u5de6\u6ed1\u53ef\u5220\u9664" else " \u9879"}"
            )
            parentPanel {
                // Rows are drawn in array order, with a divider before every row except the first.
                words.forEachIndexed { index, word ->
                    val id = word.optString("id")
                    val title = word.optString("title")
                    val body = word.optString("content")
                    if (index > 0) arrangementDivider()
                    View {
                        // The outer row holds the tappable word area and, when revealed, the
                        // delete button side by side.
                        attr { flexDirectionRow(); alignItemsCenter(); paddingLeft(16f); paddingRight(16f) }
                        View {
                            // A new swipe tracker is created for each row every time the row is
                            // built, so a gesture's progress lasts only as long as this build.
                            val swipe = LearningCourseRowSwipe()
                            attr {
                                flex(1f); flexDirectionRow(); alignItemsCenter(); minHeight(52f)
                                // The accessibility text joins the non-empty parts of title and
                                // body with a full-width comma. A word with no content reads as
                                // just its title.
                                accessibility(listOf(title, body).filter { it.isNotEmpty() }.joinToString("\uff0c"))
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            View {
                                attr {
                                    flex(1f); paddingTop(10f); paddingBottom(10f)
                                }
                                parentCopy(title, 16f, Design.parentInk, true)
                                // The body is clipped to a single line at 13f in parentSoft, and
                                // it is omitted when empty.
                                if (body.isNotEmpty()) Text {
                                    attr {
                                        text(body); fontSize(13f); color(Design.parentSoft); lines(
                                        1
                                    )
                                    }
                                }
                            }
                            // The trailing symbol is hidden on the revealed row, where the delete
                            // button takes its place.
                            if (editing.swipedWordID != id) symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                                14f,
                                Design.parentFaint
                            )
                            event {
                                click {
                                    // The click opens the word only while the identity captured at
                                    // build time still equals the editing object's current
                                    // identity. A tap on a row built for an earlier course
                                    // therefore does nothing.
                                    if (identity == editing.identity) editing.show("privateWord", id)
                                }
                                // Swipe gestures reveal or hide this word's delete button.
                                if (editing.vocabulary) {
                                    // The touch handlers are attached only for vocabulary courses.
                                    // Each one forwards the pointer id, page coordinates and
                                    // current touch count to the tracker.
                                    touchDown {
                                        swipe.begin(
                                            it.pointerId,
                                            it.pageX,
                                            it.pageY,
                                            it.touches.size
                                        )
                                    }
                                    touchMove {
                                        swipe.move(
                                            it.pointerId,
                                            it.pageX,
                                            it.pageY,
                                            it.touches.size
                                        )
                                    }
                                    // A cancelled touch resets the tracker without changing which
                                    // row is revealed.
                                    touchCancel { swipe.cancel() }
                                    // end decides the result of the gesture. REVEAL passes this
                                    // row's id to revealWord, CLOSE passes an empty id instead,
                                    // and null leaves the current state unchanged.
                                    touchUp { event ->
                                        when (swipe.end(
                                            event.pointerId, event.pageX, event.pageY, event.touches.size
                                        )) {
                                            LearningCourseRowSwipe.Action.REVEAL ->
                                                editing.revealWord(id, identity)

                                            LearningCourseRowSwipe.Action.CLOSE ->
                                                editing.revealWord("", identity)

                                            null -> Unit
                                        }
                                    }
                                }
                            }
                        }
                        // The delete button is drawn only on the revealed row of a vocabulary
                        // course. Tapping it removes this row's word by id, using the captured
                        // identity.
                        if (editing.vocabulary && editing.swipedWordID == id) View {
                            attr {
                                // The 44f minimum height keeps the delete button at least as tall
                                // as the other touch targets in this file.
                                minHeight(44f); allCenter(); borderRadius(10f); backgroundColor(
                                Design.coralSoft
                            ); paddingLeft(12f); paddingRight(12f)
                                accessibility("\u5220\u9664\u5355\u8bcd $title")
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            parentCopy("\u5220\u9664", 14f, Design.coral, true)
                            event {
                                click {
                                    editing.removeWord(identity, id)
                                }
                            }
                        }
                    }
                }
            }
        }

        "privateWord" -> editing.item?.let { word ->
            editCaption("\u5185\u5bb9")
            // Word detail: the title and content are edited through field with the keys "title"
            // and "content".
            parentPanel {
                editField(
                    "\u6807\u9898\uff0f\u5355\u8bcd",
                    word.optString("title"),
                    editing.editable
                ) { editing.field(identity, "title", it) }
                editField(
                    "\u5185\u5bb9\uff0f\u91ca\u4e49",
                    word.optString("content"),
                    editing.editable,
                    multiline = true
                ) { editing.field(identity, "content", it) }
            }
            // Optional example sentence and its translation, each in a multiline field, written
            // under "example" and "exampleTranslation".
            editCaption("\u4f8b\u53e5\uff08\u53ef\u9009\uff0c\u539f\u6587\u548c\u8bd1\u6587\u4e00\u8d77\u586b\u5199\uff09")
            parentPanel {
                editField(
                    "\u4f8b\u53e5",
                    word.optString("example"),
                    editing.editable,
                    multiline = true
                ) { editing.field(identity, "example", it) }
                editField(
                    "\u8bd1\u6587",
                    word.optString("exampleTranslation"),
                    editing.editable,
                    multiline = true
                ) { editing.field(identity, "exampleTranslation", it) }
            }
            // The detail page's delete button is shown only for vocabulary courses. Unlike the row
            // button, removeWord here receives no word id.
            if (editing.vocabulary) parentAction(
                "\u5220\u9664\u5355\u8bcd",
                enabled = editing.editable,
                destructive = true
            ) {
                editing.removeWord(identity)
            }
        }
    }
    // Shared notice at the foot of the body. It is skipped on the preview page unless the preview
    // is of an old draft, because otherwise the save bar draws it. It is also skipped on the words
    // page in vocabulary mode, where it already appears under the add button.
    if (editing.notice.isNotEmpty() && (m.parent.page != "privatePreview" || editing.oldPreview != null) && (m.parent.page != "privateWords" || !editing.vocabulary)) parentCopy(
        editing.notice,
        color = Design.parent
    )
    // While working is true, a progress line and a cancel-wait action show regardless of page.
    // This overlaps with the loading copy drawn when course is null.
    if (editing.working) {
        parentCopy("\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019\u2026")
        parentAction("\u53d6\u6d88\u7b49\u5f85") { editing.cancelWait() }
    }
    // A pending confirmation is drawn inline only when its useInlineFallback flag is set. The
    // cancel button appears only when cancelButton is not null.
    editing.confirmation?.takeIf { it.useInlineFallback }?.let { confirmation ->
        parentPanel {
            View {
                attr { padding(16f) }
                parentTitle(confirmation.title)
                parentCopy(confirmation.message)
                // The confirm button takes danger styling from destructive and hands the same
                // confirmation object back to confirm.
                parentAction(
                    confirmation.button,
                    destructive = confirmation.destructive
                ) {
                    editing.confirm(confirmation)
                }
                confirmation.cancelButton?.let { cancel ->
                    parentAction(cancel) {
                        editing.cancel(
                            confirmation
                        )
                    }
                }
            }
        }
    }
    // The library status is always drawn last, after every other block and on every page.
    renderParentLibraryStatus(m)
}

/**
 * Draws the fixed save bar. It returns early unless a course is loaded and the page is privateEdit
 * or privatePreview, and it also returns when that page shows an old draft or an old preview. On
 * the edit page the button opens the preview through prepare, and it is disabled by needsLatest or
 * draftConflict as well as by editable being false. On the preview page the button saves the shown
 * preview through apply and is gated on canApply.
 */
fun ViewContainer<*, *>.renderPrivateEditorSaveBar(m: LearningController) {
    val editing = m.parentLibrary.editing
    val page = m.parent.page
    val preview = editing.preview
    if (editing.course == null || page !in listOf(
            "privateEdit",
            "privatePreview"
        ) || (page == "privateEdit" && editing.oldDraft != null) || (page == "privatePreview" && editing.oldPreview != null)
    ) return
    View {
        attr {
            // The bar's width comes from parentDetailBodyWidth applied to the pager's page width,
            // and the bar is centered so it lines up with the body above.
            width(parentDetailBodyWidth(pager.pageData.pageViewWidth)); alignSelfCenter(); backgroundColor(
                Design.parentPaper
            ); paddingBottom(12f)
        }
        if (page == "privateEdit") parentAction(
            "\u67e5\u770b\u4fee\u6539\u5e76\u4fdd\u5b58",
            primary = true,
            enabled = editing.editable && !editing.needsLatest && !editing.draftConflict
        ) { editing.prepare() } else preview?.let { value ->
            val identity = editing.identity
            // apply receives the preview value and identity read when this bar was built, so the
            // save refers to the diff the user was shown.
            parentAction(
                "\u6838\u5bf9\u5b8c\u6210\uff0c\u4fdd\u5b58\u65b0\u7248",
                primary = true,
                enabled = editing.canApply
            ) { editing.apply(value, identity) }
            // This notice is shown here only on the preview page, which is why the shared notice
            // in renderPrivateEditing skips that page when no old preview is set.
            if (editing.notice.isNotEmpty()) parentCopy(editing.notice, color = Design.parent)
        }
    }
}

/**
 * Draws a warning card: an icon-and-title row, a 13f detail line and a tappable action row. block
 * runs on every tap of the action row, because the row has no enabled state.
 */
private fun ViewContainer<*, *>.privateEditorNotice(
    title: String, detail: String, icon: String, action: String, block: () -> Unit
) {
    View {
        attr {
            padding(16f); borderRadius(22f); backgroundColor(Design.sunSoft); marginBottom(8f)
        }
        View {
            attr {
                flexDirectionRow(); alignItemsCenter(); marginBottom(6f)
            }
            // The icon is drawn at 16f in sunInk, matching the title color beside it.
            symbol(icon, 16f, Design.sunInk)
            Text {
                attr {
                    // flex(1f) lets a long title take the rest of the row and wrap beside the
                    // icon.
                    flex(1f)
                    marginLeft(8f)
                    text(title)
                    color(Design.sunInk)
                    fontSize(15f)
                    fontWeightBold()
                }
            }
        }
        parentCopy(detail, 13f, Design.parentInk)
        View {
            // The 44f minimum height gives the action a full touch target, and the action label
            // doubles as its accessibility text.
            attr { minHeight(44f); justifyContentCenter(); accessibility(action); accessibilityRole(AccessibilityRole.BUTTON) }
            Text { attr { text(action); fontSize(14f); fontWeight600(); color(Design.parent) } }
            event { click { block() } }
        }
    }
}

/**
 * Draws a small 13f section heading in parentSoft, with a 20f top margin that separates it from
 * the panel above.
 */
private fun ViewContainer<*, *>.editCaption(text: String) {
    Text {
        attr {
            this.text(text); fontSize(13f); color(Design.parentSoft); marginTop(20f); marginBottom(
            8f
        ); marginLeft(4f)
        }
    }
}

/**
 * Draws a labelled text field that calls action with the full text on every change; when enabled
 * is false, editing is turned off on the input. hint defaults to the label. compact shrinks the
 * vertical padding and the height. multiline chooses a TextArea over a single-line Input.
 */
private fun ViewContainer<*, *>.editField(
    label: String, value: String, enabled: Boolean, multiline: Boolean = false, hint: String = label,
    compact: Boolean = false, action: (String) -> Unit
) {
    View {
        // Padding is set to 16f all round, then compact overrides the top and bottom to 12f, so
        // the order of these two calls matters.
        attr { padding(16f); if (compact) {paddingTop(12f); paddingBottom(12f)} }
        parentCopy(label, 13f)
        if (multiline) TextArea {
            attr {
                text(value)
                placeholder(hint)
                fontSize(17f)
                color(Design.parentInk)
                // For example, a compact field holding 61 characters is 35f tall, one holding 62
                // is 96f tall, and a non-compact multiline field is always 96f.
                height(
                    if (compact && value.length < 62) 35f else 96f
                )
                editable(enabled)
                // Only non-compact text areas get the 6f gap under the label, since compact fields
                // are already tightened by their padding.
                if (!compact) marginTop(6f)
                accessibility(label)
            }
            // Every change event forwards the field's current text, with no debounce.
            event { textDidChange { action(it.text) } }
        } else Input {
            attr {
                text(value)
                placeholder(hint)
                fontSize(17f)
                color(Design.parentInk)
                // The single-line height is 32f when compact and 44f otherwise.
                height(
                    if (compact) 32f else 44f
                )
                editable(enabled)
                // A Done return key is set only on the single-line Input; the TextArea keeps its
                // default return key so it can take new lines.
                returnKeyTypeDone()
                accessibility(label)
            }
            event { textDidChange { action(it.text) } }
        }
    }
}
