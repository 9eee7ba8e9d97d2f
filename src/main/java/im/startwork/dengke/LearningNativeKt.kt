/*
 * Process-wide values: an atomic in-progress flag, plus patterns for focus identifiers, router
 * host names, device IDs and local router API paths.
 */
package im.startwork.dengke

import java.util.concurrent.atomic.AtomicBoolean

internal val alipayInProgress = AtomicBoolean(false)

internal val routerAppFocusID = Regex("""router-app-[a-z0-9_-]{1,32}""")

/**
 * Accepts only one digit from 0 to 6, as in router-day-row-3.
 */
internal val routerDayRowFocusID = Regex("""router-day-row-[0-6]""")

internal val parentCourseCardFocusID =
    Regex("""parent-course-card-[a-z][a-z0-9-]{0,79}""")

internal val parentCourseConfigurationFocusID =
    Regex("""parent-course-configuration-(lesson|lessonQuestions|reviewQuestions|delay)""")

internal val readingSizeFocusID =
    Regex("""reading-size-[a-z][a-z0-9-]{0,79}""")

internal val routerSetupHost = Regex("""ddt-[a-z0-9-]{4,40}\.local""")

internal val routerFixtureDeviceID = Regex("""[A-Za-z0-9-]{4,40}""")

/**
 * Only the wifi and discovery paths may carry a query, and only the exact query shown for each.
 */
internal val routerLocalPath =
    Regex(
        """/local/v1/(status|setup|me|wifi(?:\?reconfigure=1)?|uplink|pair|discovery(?:\?wifi=1)?|identify)""",
    )
