/*
 * Runs the parent area of the learning app. It picks which parent page and tab are shown, keeps
 * entry behind a numeric parent password or a phone code, and tells the controller's other parent
 * sections to load, pause or reset whenever the page changes, the app moves to or from the
 * background, or the parent leaves. Access is never stored as a flag: hasAccess is worked out each
 * time from the screen, foreground, openAccess, an empty gate and valid(). valid() accepts a
 * server proof, a locally verified password revision or an unset password, and keeps them good for
 * 30 seconds after leaving. Async replies record generation, stateRevision or surfaceRevision when
 * they start and are dropped if that counter has moved since. Every visible change ends with
 * changed().
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.TimeSource

/**
 * Holds all parent navigation and verification state for one controller. now defaults to
 * milliseconds on a monotonic clock counted from construction, so it only works for differences
 * such as the 30-second grace in valid(), the 60-second version throttle and the resend countdown,
 * never as a wall-clock time.
 */
internal class LearningParent(
  private val model: LearningController,
  port: NativePort,
  private val now: () -> Long = TimeSource.Monotonic.markNow().let { start ->
    { start.elapsedNow().inWholeMilliseconds }
  },
) {
  // These sub-screens share the same controller; this class resets or refreshes them on
  // navigation, backgrounding, gating and leaving instead of letting them track those events on
  // their own.
  val childDetail = LearningParentChildDetail(model)
  val childMenu = LearningParentChildMenu(model)
  val pointHistory = LearningFamilyPointHistory(model)
  val purchases = LearningFamilyPurchases(model)
  // Current parent page id. Inside this class most changes go through setPage, which tears down
  // the old page's state first; enter, back, editChild, saveChild, reset and leaveParentArea write
  // it directly and skip that teardown.
  var page = "parentOverview"
  // Selected top-level tab; rootPage maps it back to a page id, and any value it does not list
  // maps to home.
  var root = "overview"
    private set
  // Page reached from an overview attention card on a narrow layout. When back from that page
  // would land on the tab's root page, setBackPage returns to the overview instead. Cleared as
  // soon as any root page is shown.
  private var phoneOverviewAttentionPage = ""
  // Empty means no verification overlay; otherwise loading, password, phone or setup. Any
  // non-empty value makes hasAccess false.
  var gate = ""
    private set
  var notice = ""
    private set
  var inputError = false
    private set
  // Digits typed on the active keypad, cut by edit to the length the current gate needs.
  var input = ""
    private set
  // First entry of a new password during setup; a second, matching entry is required before
  // savePassword runs.
  private var first = ""
  // Length picked for a new password, limited to 4..6 by chooseLength.
  var setupLength = 4
    private set
  var setupTitle = "设置家长密码"
    private set
  var name = ""
  // Free text the parent types to confirm account deletion; it is cleared whenever the deletion
  // page is left or gated.
  var deletionPhrase = ""
    private set
  var deletionDueDay = ""
    private set
  // Id of the child being renamed; empty means saveChild creates a new child.
  var editingChild = ""
    private set
  // Page that back and a successful save return to from childEdit, either account or children.
  private var childEditReturnPage = "children"
  // True while the current child, which still has a placeholder name, is named before a new child
  // is added.
  var namingCurrent = false
    private set
  // Screen to return to after naming a child for a report; a non-empty value is what
  // namingForReport reports.
  private var reportNameReturn = ""
  // Server id for a child being created, fetched once from parentUUID so a retried create sends
  // the same id.
  private var childOperationID = ""
  var targetChild = ""
    private set
  var childrenLoading = false
    private set
  // generation and surfaceRevision of the account read in flight, used to skip a duplicate read
  // for the same surface.
  private var accountReadIdentity = ""
  var challengeMethod = "phone"
    private set
  // Set once the parent picks a challenge method by hand, after which refreshState no longer
  // switches the method by itself.
  private var challengeMethodChosen = false
  private var phoneChallenge = ""
  // familyID the phone challenge was issued for; phoneReady rejects the challenge after the family
  // changes.
  private var phoneOwner = ""
  var phoneDelivery = ""
    private set
  // Time of the last code sent, keyed by sendKey, used for the 60-second resend countdown.
  private val sends = mutableMapOf<String, Long>()

  // 充值页的来源页，返回时回到这里；空串即未在充值页。
  private var pointTopUpReturn = ""
  // Work to resume once a first password has been set through requestFirstPassword; savePassword
  // runs it instead of prepareEntry.
  private var firstPassword: (() -> Unit)? = null
  private var membershipReturn = ""
  private var purchasesReturn = ""
  // Main cancellation token: bumped by reset, leave, mode switches and gate changes, and checked
  // by almost every async reply.
  private var generation = 0
  // Bumped whenever password state is applied or reset, so refreshState and version replies
  // started earlier are dropped.
  private var stateRevision = 0
  private val passcode = LearningLocalParentPasscode(port)
  private var locallyVerifiedRevision = ""
  // Password revision the server proof belongs to; empty accepts the proof for any revision.
  private var proofRevision = ""
  // Password that matched the local record, kept so onlineProof can exchange it for a server proof
  // when one is needed.
  private var passwordForProof = ""
  // Revision that the local record reported as locked; it only counts while it equals the current
  // revision.
  private var lockedRevision = ""
  private var lastPhoneAttempt = ""
  // Last submitted attempt key, so the same digits are not sent twice in a row; cleared whenever
  // the input gets shorter again.
  private var lastPasswordAttempt = ""
  // Bumped whenever the visible surface changes, so replies aimed at an earlier surface are
  // ignored.
  private var surfaceRevision = 0
  // True while the parent is inside the parent area on purpose; together with foreground it keeps
  // valid() alive without the grace timer.
  private var openAccess = false
  private var proof = ""
  // Time access was last left while still valid; valid() honours it for 30 seconds.
  private var leftAt: Long? = null
  private var foreground = true
  var guardianVerification = false
    private set
  var busy = false
    private set
  private var requestPath = ""
  var errorAlert: LearningNotice? = null
    private set
  // Counter, time and in-flight flag for the throttled sync/versions read in
  // refreshVersionIfNeeded.
  private var versionRead = 0
  private var versionReadAt: Long? = null
  private var versionReading = false
  // Lets savePassword run; set only after a phone login, a change request backed by a proof, or a
  // first-password request.
  private var resetAllowed = false
  var showsAllAttentions = false
    private set

  // Pages where back leaves the parent area instead of moving inside it.
  val atRoot: Boolean
    get() = page == "parentOverview" ||
      page == "parentHistory"
  // While an alert shows the message, the inline notice is hidden unless the alert asks for an
  // inline fallback.
  val inlineNotice: String
    get() = notice.takeIf { errorAlert == null || errorAlert?.useInlineFallback == true }.orEmpty()
  val rootPagingRevision: Int get() = surfaceRevision
  // True while any parent save is running on the parent screen with access; back does nothing
  // while this holds.
  val saving: Boolean
    get() = model.screen == "parent" &&
      hasAccess &&
      (
      model.parentLibrary.courseMaintenance.busy ||
        childDetail.busy ||
        model.parentLibrary.assignments.busy ||
        (busy && page == "childEdit") ||
        model.parentLibrary.saving ||
        model.parentRewards.saving ||
        model.parentLibrary.author.publishing
      )
  // Pages that count as tab roots; back from one that is not in atRoot goes to the overview tab.
  val hasRootPages: Boolean
    get() = page == "parentOverview" ||
      page == "parentLibrary" ||
      page == "parentRewards" ||
      page == "parentDevices" ||
      page == "home"

  // Tab switching is allowed only with access and while no section is busy, naming for a report or
  // showing child details.
  val canPageRoot: Boolean
    get() = hasAccess &&
      !namingForReport &&
      !childDetail.visible &&
      !busy &&
      !model.busy &&
      !model.parentLibrary.busy &&
      !model.parentRewards.busy &&
      !model.routerCenter.busy &&
      !model.parentDevices.connections.busy &&
      !model.parentTrial.preparing
  val namingForReport: Boolean get() = reportNameReturn.isNotEmpty()

  // Confirmed only when the trimmed phrase equals the fixed confirmation text exactly.
  val deletionConfirmed: Boolean get() = deletionPhrase.trim() == "注销账号"
  val editingPasscodeSettings: Boolean get() = page == "parentPasscode" && gate == "setup"
  val sendingCode: Boolean get() = busy && requestPath == "auth/codes"
  // Server password length, or null when it is missing or outside 4..6; a stored 7 gives null and
  // is treated as no password.
  val length: Int?
    get() {
      val value = model.profile.optJSONObject("parentPassword")?.optInt("length") ?: return null
      return value.takeIf { it in 4..6 }
    }
  private val currentPasswordRevision: String
    get() = model.profile.optJSONObject("parentPassword")?.optString("revision").orEmpty()
  // A local lock is ignored once the server moves to a new revision, for example after a reset by
  // phone.
  private val localLocked: Boolean
    get() =
      lockedRevision.isNotEmpty() &&
        lockedRevision == currentPasswordRevision
  val serverLocked: Boolean
    get() = model.profile.optJSONObject("parentPassword")?.optBoolean("locked") == true
  val locked: Boolean
    get() = localLocked || serverLocked
  val hasMetadata: Boolean get() = model.profile.optJSONObject("parentPassword") != null
  // True only when password metadata exists but holds no usable length; with no metadata at all it
  // is false, so the gate still loads.
  val passwordUnset: Boolean
    get() = hasMetadata && length == null
  val settingFirstPassword: Boolean
    get() = gate == "setup" && firstPassword != null
  // Switching children from the courses screen needs at least two children and no trial or busy
  // state.
  val canOpenSwitcher: Boolean
    get() =
      !model.isParentTrial &&
        model.screen == "courses" &&
        !model.busy &&
        !busy &&
        objects(model.profile, "children").size >= 2
  // Single access check used by nearly every action and async reply in this class.
  internal val hasAccess: Boolean
    get() = model.screen == "parent" && foreground && openAccess && valid() && gate.isEmpty()

  // Gives the challenge id only while it still belongs to the current family.
  fun phoneChallengeID(): String =
    phoneChallenge.takeIf { phoneReady() }.orEmpty()

  // Any new notice also dismisses the alert; accountFailure and presentError set an alert again
  // after calling this.
  private fun setNotice(value: String) {
    notice = value
    errorAlert = null
  }

  private fun changed() {
    model.parentChanged()
  }

  // Guest families always pass, and an unset password passes while the area is open. Otherwise a
  // proof or local verification for the current revision is needed, plus either open foreground
  // access or a leave less than 30 seconds ago: leftAt 10_000 and now 35_000 gives 25_000, still
  // valid, while now 41_000 is not.
  private fun valid(): Boolean =
    model.isGuestFamily() ||
      (passwordUnset && openAccess && foreground) ||
      (
        (
          (
            proof.isNotEmpty() &&
              (proofRevision.isEmpty() || proofRevision == currentPasswordRevision)
          ) ||
            (
              locallyVerifiedRevision.isNotEmpty() &&
                locallyVerifiedRevision == currentPasswordRevision
            )
        ) &&
          (
            (openAccess && foreground) ||
              leftAt?.let { now() - it < 30_000 } == true
          )
      )

  // Drops every form of proof together, so valid() then depends only on the guest and
  // unset-password cases.
  private fun clearProof() {
    proof = ""
    proofRevision = ""
    locallyVerifiedRevision = ""
    passwordForProof = ""
  }

  fun discardLocalPasscode() {
    passcode.clear(model.parentPasscodeOwner)
  }

  // Tears down the old page's state while page still holds the old value, then notifies sections
  // and only after that assigns the new page. Reordering these steps would make the teardown
  // checks look at the new page.
  internal fun setPage(value: String) {
    if (
      value == "routerBind" ||
      value == "parentPasscode" ||
      value == "parentImport" ||
      value == "accountDelete"
    ) {
      // Pages that need a signed-in family are refused while the controller still wants a guest
      // login.
      if (model.needsGuestLogin()) return
    }
    // 是否在充值页与其来源页之间往返；往返时不通知资料库导航变化。
    val enteringTopUp = value == "parentPointTopUp" && page == pointTopUpReturn
    val leavingTopUp = page == "parentPointTopUp" && value == pointTopUpReturn
    // Leaving top-up for a page other than the one it came from resets an import that started it,
    // because the import cannot pick up again from there.
    if (page == "parentPointTopUp" && value != page) {
      // 离开充值页却没回到导入来源页时，重置导入流程。
      if (!leavingTopUp && pointTopUpReturn == "parentImport") {
        model.parentLibrary.importing.reset()
      }
      pointTopUpReturn = ""
    }
    if (page == "parentPointHistory" && value != page) pointHistory.reset()
    // Moving between purchase pages only cancels the pending read; leaving the purchase pages
    // altogether resets them.
    if (LearningFamilyPurchases.contains(page) && value != page) {
      if (LearningFamilyPurchases.contains(value)) purchases.cancelRead()
      else purchases.reset()
    }
    if (page == "parentAbout" && value != page) {
      model.clearAboutLegalDocument()
    }
    if (page == "accountDelete" && value != page) deletionPhrase = ""
    if (page == "parentMembership" && value != page) {
      model.parentMembership.suspendConfirmations()
      membershipReturn = ""
    }
    // Configuration and child detail belong to a single page, so any real page change closes them.
    if (value != page) model.parentLibrary.configuration.suspend()
    if (value != page) childDetail.reset()
    if (page != value) {
      surfaceRevision += 1
      showsAllAttentions = false
    }
    // Speech is stopped whenever a content page is entered or left.
    if (
      value != page &&
      (
        model.parentLibrary.contents.pages.contains(page) ||
          model.parentLibrary.contents.pages.contains(value)
      )
    ) model.stopSpeech()
    if (value != "parentCourseMaintenance") model.parentLibrary.cleanup.suspend()
    if (value != "parentCourseInfo") model.parentLibrary.suspendSourceOpen()
    // Sections hear about the new page before page is assigned; the library is skipped on a top-up
    // round trip so its own navigation state survives.
    model.syncDiagnostics.navigationChanged(value)
    model.parentRewards.navigationChanged(value)
    model.parentDevices.navigationChanged(value)
    model.parentLibrary.update.navigationChanged(value)
    if (!enteringTopUp && !leavingTopUp) model.parentLibrary.navigationChanged(value)
    page = value
    // Reaching a tab root ends the attention detour used by setBackPage.
    if (hasRootPages) phoneOverviewAttentionPage = ""
    if (value == "routerRules") model.routerCenter.refreshIfStale()
    // Only root pages move the tab; other pages keep the current root, so back can find the tab
    // they belong to.
    when (value) {
      "parentOverview" -> root = "overview"
      "home" -> root = "settings"
      "parentLibrary" -> root = "library"
      "parentHistory" -> root = "history"
      "parentRewards" -> root = "rewards"
      "parentDevices" -> root = "devices"
    }
    // Every navigation clears the notice and error flag, then asks for a redraw.
    setNotice("")
    inputError = false
    changed()
  }

  // Besides answering, this brings up the gate on the parent screen when access has lapsed, so
  // callers only need to return on false.
  fun allowed(): Boolean {
    if (valid() && gate.isEmpty()) return true
    if (model.screen == "parent" && gate.isEmpty()) showGate()
    return false
  }

  // Full teardown, for example at login. Bumping generation, stateRevision, surfaceRevision and
  // versionRead makes every reply still in flight drop itself. purchasesReturn is the only
  // navigation return field this does not clear.
  fun reset() {
    firstPassword = null
    pointTopUpReturn = ""
    membershipReturn = ""
    pointHistory.reset()
    purchases.reset()
    childMenu.reset()
    childDetail.reset()
    guardianVerification = false
    surfaceRevision += 1
    childMenu.reset()
    model.parentTrial.end()
    model.parentRewards.reset()
    model.parentDevices.reset()
    model.parentLibrary.reset()
    model.parentHistory.reset()
    model.learningData.reset()
    model.parentStorage.reset()
    model.syncDiagnostics.reset()
    model.parentMembership.reset()
    model.parentPointTopUp.reset()
    generation += 1
    stateRevision += 1
    clearProof()
    resetAllowed = false
    openAccess = false
    leftAt = null
    lockedRevision = ""
    versionRead += 1
    versionReadAt = null
    versionReading = false
    page = "parentOverview"
    root = "overview"
    gate = ""
    input = ""
    first = ""
    name = ""
    targetChild = ""
    editingChild = ""
    phoneOverviewAttentionPage = ""
    namingCurrent = false
    childOperationID = ""
    reportNameReturn = ""
    deletionPhrase = ""
    busy = false
    childrenLoading = false
    setNotice("")
    inputError = false
    phoneChallenge = ""
    phoneOwner = ""
    lastPhoneAttempt = ""
    lastPasswordAttempt = ""
    challengeMethodChosen = false
  }

  // Answers 403 right away without access, in a trial, or for a child other than the current one.
  // It captures generation and rewardOwner and passes a currentness check built from them along
  // with the request.
  internal fun assignmentRequest(
    courseID: String,
    preview: Boolean,
    input: JSONObject,
    done: (JSONObject) -> Unit,
  ) {
    if (!hasAccess || model.isParentTrial || input.optString("childID") != model.childID) {
      done(obj("status" to 403))
      return
    }
    val currentGeneration = generation
    val currentRewardOwner = model.rewardOwner
    onlineProof { proof ->
      val authorization = proof.optString("authorization")
      // A failure from onlineProof has no authorization key and is handed back as the result. For
      // an unset password the key is present with an empty value, so the request still goes out.
      if (!proof.has("authorization")) {
        done(proof)
        return@onlineProof
      }
      val payload = copyJSON(input)
      payload.put("authorization", authorization)
      model.parentHTTP(
        "courses/$courseID/parent-assignments${if (preview) "/preview" else ""}",
        payload,
        {
          currentGeneration == generation &&
            currentRewardOwner == model.rewardOwner &&
            hasAccess
        },
      ) { done(it) }
    }
  }

  // Gives the stored proof only while foreground, valid and ungated; otherwise an empty string,
  // which makes onlineProof try other routes.
  internal fun legalAuthorization(): String =
    if (foreground && valid() && gate.isEmpty()) proof else ""

  // Starts parent verification from the guardian consent screen. openAccess is cleared so only a
  // fresh proof counts, and refreshState then decides between password entry and finishing at once
  // when no password exists.
  fun verifyGuardian() {
    if (
      model.screen != "guardian" ||
      busy ||
      model.busy ||
      guardianVerification
    ) return
    generation += 1
    guardianVerification = true
    openAccess = false
    showGate()
    refreshState()
    changed()
  }

  fun cancelGuardianVerification() {
    if (!guardianVerification) return
    model.dismissParentKeyboard()
    generation += 1
    guardianVerification = false
    busy = false
    gate = ""
    clearProof()
    openAccess = false
    leftAt = null
    resetAllowed = false
    input = ""
    first = ""
    phoneChallenge = ""
    phoneOwner = ""
    setNotice("")
    inputError = false
    lastPhoneAttempt = ""
    lastPasswordAttempt = ""
    changed()
  }

  // Returns true so prepareEntry stops there. Setting leftAt instead of openAccess lets a proof
  // gained here stay valid for just the 30-second grace.
  private fun finishGuardianVerification(): Boolean {
    if (!guardianVerification) return false
    guardianVerification = false
    openAccess = false
    leftAt = now()
    gate = ""
    model.confirmGuardianConsent()
    return true
  }

  // The login response carries a password proof; it is tied to the current revision, and leftAt
  // starts the grace window, so opening the parent area shortly after login needs no password.
  fun loggedIn(value: JSONObject) {
    reset()
    proof = value.optString("parentPasswordAuthorization")
    proofRevision = currentPasswordRevision
    leftAt = now()
  }

  // Normalises the server's password state before handing it to the controller. No length means no
  // revision; a length without a revision keeps the old one. When a known revision changes, the
  // local passcode and lock are dropped, and an open area is gated again if the old proof no
  // longer holds.
  private fun state(value: JSONObject) {
    val oldRevision = currentPasswordRevision
    val length = value.opt("length")
    val revision = when {
      length == null -> ""
      value.optString("revision").isEmpty() -> oldRevision
      else -> value.optString("revision")
    }
    stateRevision += 1
    model.applyParentState(obj(
      "length" to length,
      "locked" to value.optBoolean("locked"),
      "revision" to revision,
    ))
    if (oldRevision.isNotEmpty() && oldRevision != revision) {
      discardLocalPasscode()
      lockedRevision = ""
      if (openAccess && foreground && gate.isEmpty() && !valid()) showGate()
    }
  }

  // Guards the area: pages with pending work are suspended, every proof is cleared and the keypad
  // is reset. The gate waits in loading until refreshState knows the length.
  private fun showGate() {
    // 访客家庭没有家长密码门。
    if (model.isGuestFamily()) {
      gate = ""
      return
    }
    pointHistory.reset()
    deletionPhrase = ""
    purchases.reset(true)
    childDetail.reset()
    model.parentDevices.suspend(page == "routerBind")
    surfaceRevision += 1
    model.syncDiagnostics.reset()
    model.parentLibrary.importing.suspend()
    model.parentLibrary.author.suspend()
    model.parentLibrary.sharing.suspend()
    model.parentLibrary.suspendRevision()
    model.parentLibrary.suspendDeletionConnectivity()
    model.parentLibrary.assignments.suspend()
    model.parentLibrary.courseMaintenance.suspend()
    model.parentLibrary.suspendStatusChoice()
    clearProof()
    leftAt = null
    firstPassword = null
    input = ""
    first = ""
    resetAllowed = false
    setNotice("")
    inputError = false
    lastPasswordAttempt = ""
    gate = if (length == null) "loading" else "password"
    // Checks the local lock for the password gate; it has no effect on the loading gate.
    refreshLocalLock()
    changed()
  }

  // Enters the parent area only to name the current child for a report share; it does nothing if a
  // name is already known or neither report surface is showing.
  fun enterForReportName() {
    if (model.busy || busy || model.reports.currentChildName != null) return
    if (model.childID.isEmpty()) return
    if (model.screen != "reportShare" && !model.reports.period.visible) return
    reportNameReturn = model.screen
    enter()
  }

  // Opens the parent area on a start page chosen by the flags. Membership wins over report naming,
  // router binding and add-course; otherwise the current root page is used.
  fun enter(
    startsInLibrary: Boolean = false,
    startsInAddCourse: Boolean = false,
    startsInRouterBind: Boolean = false,
    startsInMembership: Boolean = false,
  ) {
    if (model.busy || busy) return
    model.appConfiguration.refresh()
    // Worked out before openAccess is set, so a lapsed proof is gated; an unset password is never
    // gated here.
    val requiresGate = !passwordUnset && !valid()
    generation += 1
    root =
      when {
        startsInRouterBind -> "devices"
        startsInLibrary || startsInAddCourse -> "library"
        else -> "overview"
      }
    page =
      when {
        startsInMembership -> "parentMembership"
        namingForReport -> "childEdit"
        startsInRouterBind -> "routerBind"
        startsInAddCourse -> "parentAddCourse"
        else -> rootPage()
      }
    if (startsInRouterBind) model.parentDevices.prepareLinkedBinding()
    name = ""
    editingChild = if (namingForReport) model.childID else ""
    input = ""
    setNotice("")
    inputError = false
    openAccess = true
    if (!requiresGate) {
      gate = ""
      leftAt = null
    } else {
      showGate()
    }
    // Navigates first so the screen is parent when refreshState and prepareEntry check access.
    model.parentNavigate("parent")
    refreshState()
    prepareEntry()
    changed()
  }

  // Returns whether the router binding link was taken. With access it opens binding inside the
  // devices tab; otherwise it moves to routerBind, which the gate will then cover.
  internal fun followRouterBindingLink(): Boolean {
    if (model.screen != "parent" || !openAccess || guardianVerification) return false
    if (page == "routerBind") return true
    if (hasAccess) {
      if (!canPageRoot) return false
      root = "devices"
      model.parentDevices.openLinkedBinding()
      return true
    }
    if (busy || model.busy) return false
    setPage("routerBind")
    root = "devices"
    model.parentDevices.prepareLinkedBinding()
    return true
  }

  // Loads whatever the current page needs once access has just been granted; guardian verification
  // and report naming stop early because they never show these pages.
  private fun prepareEntry() {
    if (finishGuardianVerification()) return
    if (!hasAccess || namingForReport) return
    // Membership access is refreshed here unless the home or membership page will refresh
    // membership in full further down.
    if (page !in listOf("home", "parentMembership") || !model.appConfiguration.membershipVisible) {
      model.parentMembership.refreshAccess()
    }
    model.parentTrial.foregrounded()
    when (page) {
      in model.parentLibrary.sharing.pages -> model.parentLibrary.sharing.load()
      in model.parentLibrary.author.pages ->
        {
          model.parentLibrary.prepareSettings()
          model.parentLibrary.author.resume()
        }
      in model.parentLibrary.contents.pages -> model.parentLibrary.resumeInspection()
      "parentOverview" ->
        {
          model.parentLibrary.prepareSettings()
          refreshOverview()
        }
      "parentLibrary" -> model.parentLibrary.open()
      "parentDevices" -> model.parentDevices.open()
      "routerBind" -> model.parentDevices.resumeBinding()
      "routerRules" -> model.routerCenter.refreshIfStale()
      "parentCatalog" ->
        model.parentLibrary.open(
          catalog = true,
          published = model.parentLibrary.publishedOnly,
        )
      "parentStorage" -> model.parentStorage.refresh()
      "parentMembership" -> model.parentMembership.refresh()
      "parentPointTopUp" -> model.parentPointTopUp.refresh()
      "parentPointHistory" -> pointHistory.refresh()
      "parentPurchases", "parentPurchaseDetail" -> purchases.refresh()
      "parentCourseMaintenance" ->
        {
          model.parentLibrary.cleanup.open()
          model.parentLibrary.courseMaintenance.restore()
        }
      "parentMaintenanceConfirm" -> model.parentLibrary.courseMaintenance.resume()
      "parentHistoryResult", "parentHistoryOriginal" -> model.parentHistory.timeline.result.load()
      else ->
        {
          model.parentLibrary.prepareSettings()
          model.parentMembership.refresh()
        }
    }
  }

  // Suspends everything that could act while hidden and cancels guardian verification. A visible
  // child menu is kept only when it is the student-side menu.
  fun backgrounded() {
    pointHistory.reset()
    purchases.reset(true)
    model.parentMembership.suspendConfirmations()
    model.clearAboutLegalDocument()
    if (childMenu.menu?.student != true) {
      childMenu.reset()
    }
    childDetail.backgrounded()
    cancelGuardianVerification()
    model.parentDevices.backgrounded()
    surfaceRevision += 1
    if (errorAlert != null) setNotice("")
    model.parentTrial.backgrounded()
    model.parentLibrary.importing.suspend()
    model.parentLibrary.author.suspend()
    model.parentLibrary.sharing.suspend(false)
    model.parentLibrary.suspendRevision()
    model.parentLibrary.suspendDeletionConnectivity()
    model.parentLibrary.assignments.suspend()
    model.parentLibrary.courseMaintenance.suspend()
    model.parentLibrary.invalidateNavigation()
    model.parentLibrary.suspendStatusChoice()
    model.parentLibrary.suspendCatalogRead()
    model.parentLibrary.cleanup.suspend()
    model.parentLibrary.suspendSourceOpen()
    model.parentLibrary.update.suspend()
    model.parentLibrary.editing.suspend()
    model.parentRewards.cancelConfirmation()
    model.parentRewards.dismissPicker()
    model.parentStorage.suspend()
    model.syncDiagnostics.reset()
    model.parentHistory.timeline.result.suspend()
    // Starts the 30-second grace only if access was valid when leaving; after that foreground is
    // cleared, which makes hasAccess false.
    if (openAccess && foreground && valid()) leftAt = now()
    foreground = false
    // With a gate or a code screen showing, the pending request is cancelled and typed digits are
    // wiped.
    if (gate.isNotEmpty() || model.screen in listOf("childSwitch", "verify")) {
      generation += 1
      busy = false
      childrenLoading = false
      input = ""
      model.challengeCode = ""
    }
  }

  // wasValid is read while foreground is still false, so it reflects the grace timer: left at
  // 100_000, back at 125_000 is still valid, while back at 135_000 brings the gate.
  fun foregrounded() {
    val wasValid = valid()
    val requiresGate = !passwordUnset && !wasValid
    foreground = true
    if (model.screen == "childSwitch") {
      refreshState()
      refreshSwitchChildren()
    }
    if (openAccess) {
      if (requiresGate) {
        generation += 1
        busy = false
        showGate()
      } else {
        leftAt = null
      }
    }
    // Each reload below runs only when access holds after coming back, and only for the page that
    // needs it.
    if (hasAccess && page in model.parentLibrary.sharing.pages) {
      model.parentLibrary.sharing.load()
    }
    if (hasAccess && page == "privateEdit") model.parentLibrary.editing.refreshDraft()
    if (hasAccess && page in model.parentLibrary.author.pages) {
      model.parentLibrary.author.resume()
    }
    if (hasAccess && (page == "parentLibrary" || page == "parentCatalog" && model.parentLibrary.publishedOnly)) {
      model.parentLibrary.author.refreshOwnedDrafts()
    }
    if (hasAccess && page == "parentCourseMaintenance") {
      model.parentLibrary.cleanup.open()
    }
    if (hasAccess && page == "parentMaintenanceConfirm") {
      model.parentLibrary.courseMaintenance.resume()
    }
    if (hasAccess && page == "parentStorage") model.parentStorage.refresh()
    if (hasAccess) {
      if (page == "parentMembership") model.parentMembership.refresh()
      else model.parentMembership.refreshAccess()
    }
    if (hasAccess && page == "parentPointTopUp") {
      model.parentPointTopUp.refresh()
    }
    if (hasAccess && page == "parentPointHistory") {
      pointHistory.refresh()
    }
    if (hasAccess && LearningFamilyPurchases.contains(page)) {
      purchases.refresh()
    }
    if (hasAccess && page == "routerBind") {
      model.parentDevices.resumeBinding()
    }
    if (hasAccess && page == "routerRules") {
      model.routerCenter.refreshIfStale()
    }
    if (hasAccess && page in setOf(
        "parentHistoryResult",
        "parentHistoryOriginal",
      )
    ) {
      model.parentHistory.timeline.result.load()
    }
    if (hasAccess) model.parentTrial.foregrounded()
  }

  fun requestReturnToLearning() {
    leave()
  }

  fun leave() {
    leaveParentArea()
  }

  // The return screen is read before reportNameReturn is cleared; an empty value returns to
  // courses. Sections are told the area is closing, all proofs and inputs are cleared, and the
  // page resets to the overview before navigating away.
  private fun leaveParentArea(shareWithName: Boolean = false) {
    firstPassword = null
    val returnDestination = reportNameReturn.ifEmpty { "courses" }
    reportNameReturn = ""
    pointTopUpReturn = ""
    membershipReturn = ""
    pointHistory.reset()
    purchases.reset()
    childMenu.reset()
    childDetail.reset()
    model.parentDevices.suspend()
    surfaceRevision += 1
    // The keyboard can only be up with a gate or while naming for a report, so it is dismissed
    // only then.
    if (gate.isNotEmpty() || returnDestination != "courses") model.dismissParentKeyboard()
    model.parentTrial.end()
    model.parentRewards.leaving()
    model.parentLibrary.leaving()
    model.parentHistory.leaving()
    model.parentStorage.reset()
    model.syncDiagnostics.reset()
    model.parentMembership.reset()
    model.parentPointTopUp.reset()
    generation += 1
    busy = false
    input = ""
    first = ""
    resetAllowed = false
    phoneChallenge = ""
    setNotice("")
    inputError = false
    openAccess = false
    lastPasswordAttempt = ""
    clearProof()
    leftAt = null
    deletionPhrase = ""
    gate = ""
    name = ""
    page = "parentOverview"
    root = "overview"
    model.parentNavigate(returnDestination)
    phoneOverviewAttentionPage = ""
    // After a report naming save, the report picks up the new child name.
    if (shareWithName) model.reports.takeChildNameAfterEdit()
  }

  // Works from the innermost layer outward: child menu, first-password setup, open dialogs and
  // editors, the child switcher, passcode setup and gates come first. Only then does it walk the
  // page hierarchy, and each step returns as soon as one layer handles back.
  fun back() {
    if (childMenu.back()) return
    if (settingFirstPassword) {
      if (busy) return
      firstPassword = null
      resetAllowed = false
      gate = ""
      setNotice("")
      input = ""
      first = ""
      inputError = false
      model.dismissParentKeyboard()
      changed()
      return
    }
    model.parentLibrary.configuration.confirmation?.let {
      model.parentLibrary.configuration.cancelSave(it)
      return
    }
    // While saving, back is ignored instead of leaving a save half done.
    if (saving) return
    model.parentLibrary.configuration.numberEditor.let {
      if (it.visible) {
        it.close(it.identity)
        return
      }
    }
    if (childDetail.visible) {
      childDetail.close(childDetail.identity)
      return
    }
    model.parentLibrary.choiceMenu?.let {
      model.parentLibrary.dismissChoiceMenu(it)
      return
    }
    model.parentLibrary.removalConfirmation?.let {
      model.parentLibrary.cancelStatusRemoval(it)
      return
    }
    if (model.screen == "childSwitch") {
      model.dismissParentKeyboard()
      generation += 1
      busy = false
      childrenLoading = false
      input = ""
      targetChild = ""
      model.parentNavigate("courses")
      return
    }
    if (editingPasscodeSettings) {
      if (busy) return
      model.dismissParentKeyboard()
      generation += 1
      input = ""
      first = ""
      resetAllowed = false
      gate = ""
      setNotice("")
      inputError = false
      setPage("home")
      return
    }
    if (gate.isNotEmpty()) {
      leave()
      return
    }
    // allowed may bring up the gate here, which counts as handling back.
    if (busy || model.busy || !allowed()) return
    surfaceRevision += 1
    if (model.parentDevices.confirmation != null) {
      model.parentDevices.back()
      return
    }
    if (atRoot) {
      requestReturnToLearning()
    } else if (hasRootPages) {
      selectRoot("overview")
    } else if (page == "parentSyncDiagnostics") {
      model.syncDiagnostics.reset()
      setPage("home")
    } else if (page == "parentStorage") {
      model.parentStorage.reset()
      model.syncDiagnostics.reset()
      setPage("home")
    } else if (page == "parentPointTopUp") {
      // Top-up returns to the page it came from, or home if none was recorded.
      val returnPage = pointTopUpReturn.ifEmpty { "home" }
      setPage(returnPage)
      if (returnPage == "parentPointHistory") {
        pointHistory.refresh()
      }
      // 回到导入页时刷新扫描余额。
      if (returnPage == "parentImport") model.parentLibrary.importing.refreshScanBalance()
    } else if (page == "parentPasscode" || page == "parentPointHistory") {
      setPage("home")
    } else if (page == "parentPurchaseDetail") {
      purchases.returnToList()
    } else if (page == "parentPurchases") {
      setPage("parentMembership")
      // membershipReturn is restored after setPage, because leaving the membership page earlier
      // cleared it, so back from membership still reaches its original source.
      membershipReturn = purchasesReturn
      purchasesReturn = ""
      model.parentMembership.refresh()
    } else if (
      page == "parentMembership" &&
      membershipReturn == "parentCourseAuthor"
    ) {
      setPage(membershipReturn)
      model.parentLibrary.author.refresh()
    } else if (page == "parentAbout" || page == "parentMembership" || ParentLegalList.forPage(page) != null) {
      setBackPage("home")
    } else if (
      !model.parentDevices.back() &&
      !model.parentLibrary.back() &&
      !model.parentHistory.back() &&
      !model.parentRewards.back()
    ) {
      when (page) {
        "childEdit" -> {
          if (namingForReport) {
            leave()
            return
          }
          model.dismissParentKeyboard()
          name = ""
          // Written directly, skipping setPage's teardown, so the list page keeps its loaded
          // state.
          page = childEditReturnPage
        }
        "accountLogout",
        "accountDelete",
        -> {
          if (page == "accountDelete") model.dismissParentKeyboard()
          setPage("account")
          return
        }
        "account" -> page = "home"
        "children" -> page = if (root != "settings") rootPage() else "account"
        else -> {
          leave()
          return
        }
      }
      setNotice("")
      inputError = false
      changed()
    }
  }

  // Back from an attention detour lands on the overview, not on the tab root the detour opened.
  internal fun setBackPage(destination: String) {
    if (page == phoneOverviewAttentionPage && destination == rootPage()) {
      selectRoot("overview")
    } else {
      setPage(destination)
    }
  }

  // Default tab page for each root; settings and any unknown root map to home.
  private fun rootPage(): String =
    when (root) {
      "library" -> "parentLibrary"
      "overview" -> "parentOverview"
      "history" -> "parentHistory"
      "rewards" -> "parentRewards"
      "devices" -> "parentDevices"
      else -> "home"
    }

  fun openSyncDiagnostics() {
    if (!hasAccess || busy || model.busy) return
    model.syncDiagnostics.reset()
    setPage("parentSyncDiagnostics")
  }

  fun openStorage() {
    if (!hasAccess || busy || model.busy) return
    model.parentStorage.reset()
    model.syncDiagnostics.reset()
    setPage("parentStorage")
    model.parentStorage.refresh()
  }

  fun openMembership(returnTo: String = "") {
    if (!hasAccess || busy || model.busy) return
    setPage("parentMembership")
    membershipReturn = returnTo
    model.appConfiguration.refresh()
    model.parentMembership.refresh()
  }

  fun openPurchases() {
    if (!hasAccess || busy || model.busy || model.isParentTrial || page != "parentMembership") {
      return
    }
    val returnTo = membershipReturn
    setPage("parentPurchases")
    purchasesReturn = returnTo
    purchases.refresh()
  }

  fun openPointHistory() {
    if (
      !hasAccess ||
      busy ||
      model.busy ||
      !model.appConfiguration.commerceEnabled ||
      model.isParentTrial
    ) {
      return
    }
    setPage("parentPointHistory")
    pointHistory.refresh()
  }

  // 只从允许充值的来源页进入充值页，并记下来源页供返回。
  fun openPointTopUp() {
    if (!hasAccess || busy || model.busy ||
      !model.appConfiguration.commerceEnabled || model.isParentTrial
    )
      return
    when (page) {
      "parentCatalogProduct" -> {
        if (model.parentLibrary.catalogSelection == null) return
        if (model.parentLibrary.pending != null) return
      }
      "parentPointHistory" -> {
        if (pointHistory.wallet?.optBoolean("enabled") != true) return
      }
      "parentImport" -> {
        if (!model.parentLibrary.importing.editable || model.parentLibrary.importing.pages.isEmpty()) return
      }
      "parentAddCourse", "parentCatalog" -> {
        if (!model.parentLibrary.usesCatalogList() ||
          model.parentLibrary.publishedOnly ||
          model.parentLibrary.pending != null
        )
          return
      }
      else -> return
    }
    // Recorded before setPage so the top-up round trip is seen in setPage and the library's
    // navigation is kept.
    pointTopUpReturn = page
    setPage("parentPointTopUp")
    model.parentPointTopUp.refresh()
  }

  fun openAbout() {
    if (!hasAccess || busy || model.busy) return
    setPage("parentAbout")
    model.readAppInfo()
  }

  fun openLegalList(document: ParentLegalList) {
    if (!hasAccess || busy || model.busy || page != "home") return
    setPage(document.page)
  }

  // Changes tab after a possible gate check; overview and settings set their page here, and the
  // other tabs let their section open its own page.
  fun selectRoot(value: String) {
    if (!allowed() || busy || model.busy || value !in listOf("overview", "library", "history", "rewards", "devices", "settings")) return
    root = value
    when (value) {
      "overview" -> {
        setPage("parentOverview")
        model.parentLibrary.prepareSettings()
        refreshOverview()
      }
      "library" -> model.parentLibrary.open()
      "history" -> model.parentHistory.open()
      "rewards" -> model.parentRewards.open()
      "devices" -> model.parentDevices.open()
      else -> {
        setPage("home")
        model.parentLibrary.prepareSettings()
        model.parentMembership.refresh()
      }
    }
  }

  fun selectRootPage(value: String) {
    // Re-picking the current tab while on a root page is ignored.
    if (!canPageRoot || value !in parentRootPages || value == root && hasRootPages) return
    selectRoot(value)
  }

  // Does nothing unless the overview is the page showing with access; it reloads every source the
  // overview summarises, and the app lock and router only where they apply.
  fun refreshOverview() {
    if (hasAccess && page == "parentOverview") {
      model.parentLibrary.refresh()
      model.parentLibrary.author.refreshOwnedDrafts()
      model.parentRewards.readOfflineRewardAcknowledgements()
      model.parentRewards.refresh()
      if (!model.isParentTrial) model.appLock.refresh()
      if (model.routerConfigured) model.routerCenter.refresh { }
      model.parentMembership.refreshAccess()
    }
  }

  fun showAllAttentions() {
    if (!hasAccess || page != "parentOverview") return
    showsAllAttentions = true
    changed()
  }

  fun openOverviewSection(section: ParentOverviewPresentation.Section) {
    if (page != "parentOverview") return
    selectRootPage(section.root)
  }

  // Quick actions from an overview section: courses opens the add flow, rewards opens the add
  // sheet when the parent can manage rewards, and devices switches tab.
  fun performOverviewStep(section: ParentOverviewPresentation.Section) {
    if (!hasAccess || page != "parentOverview" || !canPageRoot || model.needsGuestLogin()) return
    when (section) {
      ParentOverviewPresentation.Section.COURSES -> {
        setPage("parentLibrary")
        model.parentLibrary.author.openAdd()
      }
      ParentOverviewPresentation.Section.REWARDS -> {
        if (model.parentRewards.canManage) {
          setPage("parentRewards")
          model.parentRewards.add()
        } else {
          selectRoot("rewards")
        }
      }
      ParentOverviewPresentation.Section.DEVICES -> selectRoot("devices")
    }
  }

  // Opens the target of an overview attention card. On a narrow layout without a sidebar, a target
  // that is not a root page is remembered so back returns to the overview.
  fun openOverviewAttention(
    attention: ParentOverviewPresentation.Attention,
    usesSidebar: Boolean,
  ) {
    if (!hasAccess || page != "parentOverview" || !canPageRoot) return
    when (attention.kind) {
      ParentOverviewPresentation.AttentionKind.DEVICE -> {
        val device =
          parentDeviceSummaries(model).firstOrNull {
            "device-${it.id}" == attention.id
          }
        selectRoot("devices")
        device?.let { model.parentDevices.openAttention(it) }
      }
      ParentOverviewPresentation.AttentionKind.MEMBERSHIP -> {
        root = "settings"
        openMembership()
      }
      ParentOverviewPresentation.AttentionKind.DRAFTS -> {
        setPage("parentLibrary")
        model.parentLibrary.author.openDrafts()
      }
      ParentOverviewPresentation.AttentionKind.COURSE_UPDATE -> {
        model.parentLibrary.attentionUpdates.firstOrNull()?.let {
          setPage("parentLibrary")
          model.parentLibrary.show(it.optString("id"))
        }
      }
      ParentOverviewPresentation.AttentionKind.APP_LOCK -> selectRoot("rewards")
      ParentOverviewPresentation.AttentionKind.REWARD_REDEEMED -> {
        model.parentRewards.acknowledgeOfflineRewards()
      }
    }
    if (!usesSidebar && !hasRootPages) phoneOverviewAttentionPage = page
  }

  // Only the switch reward kind can be added from devices, and only when the reward state says
  // switch redemption is supported.
  fun addDeviceReward(kind: String) {
    if (
      !hasAccess ||
      page != "parentDevices" ||
      !canPageRoot ||
      !model.parentRewards.canManage ||
      kind != "switch" ||
      model.parentRewards.state?.optBoolean("supportsSwitchRedemption") != true
    ) {
      return
    }
    root = "rewards"
    setPage("parentRewards")
    model.parentRewards.add(kind)
  }

  // Switches which child the parent manages. The current child just returns to the tab page;
  // another child resets the per-child sections and bumps generation before activation, then
  // reopens account or the current tab.
  fun switchManagedChild(id: String) {
    if (
      !hasAccess ||
      busy ||
      childDetail.busy ||
      model.busy ||
      model.parentLibrary.busy ||
      model.parentRewards.busy ||
      objects(model.profile, "children").none { it.optString("id") == id }
    ) return
    val fromAccount = page == "account"
    if (id == model.childID) {
      if (!fromAccount) setPage(rootPage())
      return
    }
    model.parentLibrary.reset()
    model.parentRewards.reset()
    model.parentHistory.reset()
    generation += 1
    name = ""
    editingChild = ""
    model.activateManagedChild(id) {
      model.parentMembership.refreshAccess()
      if (fromAccount) {
        setPage("account")
      } else {
        setPage(rootPage())
        selectRoot(root)
      }
    }
  }

  fun askLogout() {
    if (!allowed() || busy) return
    setPage("accountLogout")
  }

  // Asks for the deletion due day first and shows the confirmation page only if nothing changed
  // while waiting.
  fun askDeleteAccount() {
    if (!hasAccess || busy || model.busy || page != "account") return
    val currentGeneration = generation
    model.accountDeletionRequestDay {
      if (
        currentGeneration != generation ||
        !hasAccess ||
        busy ||
        model.busy ||
        page != "account"
      ) return@accountDeletionRequestDay
      deletionPhrase = ""
      deletionDueDay = it
      setPage("accountDelete")
    }
  }

  fun editDeletionPhrase(value: String) {
    if (!hasAccess || busy || model.busy || page != "accountDelete") return
    deletionPhrase = value
  }

  // Reads the server password state and moves the gate along. Loading turns into finished guardian
  // verification, open access for an unset password, or phone or password entry. An open area that
  // lost validity is gated, and an untouched phone or password gate follows a password appearing
  // or disappearing.
  fun refreshState() {
    if (model.isGuestFamily()) return
    val initialStateRevision = stateRevision
    val currentGeneration = generation
    model.parentHTTP("parent-password", null) { value ->
      if (currentGeneration != generation || initialStateRevision != stateRevision) return@parentHTTP
      val data = data(value)
      val status = value.optInt("status")
      // Failures are shown only while the gate is loading or no metadata exists, because otherwise
      // the state already known is still usable.
      if (status !in 200..299) {
        if (gate == "loading" || !hasMetadata) {
          setNotice(error(value))
          changed()
        }
        return@parentHTTP
      }
      // Kept so a password that first appears during this read can move an empty phone gate to
      // password entry.
      val previousLength = length
      state(data)
      if (gate == "loading" && passwordUnset && guardianVerification) {
        finishGuardianVerification()
      } else if (gate == "loading" && passwordUnset && openAccess) openParentAfterVerification()
      else if (gate == "loading") gate = if (length == null) "phone" else "password"
      else if (gate.isEmpty() && openAccess && foreground && !valid()) showGate()
      else if (input.isEmpty() &&
        phoneChallenge.isEmpty() &&
        gate == "phone" &&
        previousLength == null &&
        length != null
      ) gate = "password"
      else if (input.isEmpty() && gate == "password" && length == null) gate = "phone"
      // Until the parent picks a method, the entry challenge uses the password whenever one exists
      // and the phone otherwise.
      if (model.screen == "verify" && !challengeMethodChosen && input.isEmpty() && model.challengeCode.isEmpty())
        challengeMethod = if (length != null) "password" else "phone"
      refreshLocalLock()
      changed()
    }
  }

  // Reads the local passcode record for the current owner and revision and updates lockedRevision.
  // The result is applied only while the password gate is still showing for the same generation,
  // owner and revision, and the record could be read.
  private fun refreshLocalLock() {
    if (gate != "password" || !foreground || busy) return
    val owner = model.parentPasscodeOwner
    val revision = currentPasswordRevision
    val currentGenerationBefore = generation
    passcode.read(owner, revision) { record, readable ->
      var nextLock: String? = revision
      if (
        readable &&
        gate == "password" &&
        !busy &&
        currentGenerationBefore == generation &&
        owner == model.parentPasscodeOwner &&
        revision == currentPasswordRevision
        )
      {
        if (record?.locked != true) nextLock = null
        val replacement = nextLock.orEmpty()
        if (replacement != lockedRevision) {
          lockedRevision = replacement
          changed()
        }
      }
    }
  }

  // Checks whether the server password revision moved, at most once per 60 seconds: read at
  // 10_000, a call at 50_000 returns early, while one at 71_000 reads again. A moved revision
  // triggers refreshState.
  fun refreshVersionIfNeeded() {
    if (versionReading) return
    val readAt = versionReadAt
    if (readAt != null && now() - readAt < 60_000) return
    val owner = model.parentPasscodeOwner
    if (owner.isEmpty()) return
    // Incrementing versionRead lets reset make this reply stale.
    val attempt = ++versionRead
    val currentStateRevision = stateRevision
    versionReading = true
    versionReadAt = now()
    model.parentHTTP("sync/versions", null) { response ->
      if (attempt != versionRead || owner != model.parentPasscodeOwner) return@parentHTTP
      versionReading = false
      if (currentStateRevision != stateRevision) return@parentHTTP
      val status = response.optInt("status")
      if (status !in 200..299) return@parentHTTP
      val data = data(response)
      val versions = data.optJSONObject("versions")
      val revision = versions?.optString("parentPassword").orEmpty()
      // An unset marker from the server is ignored when this side already shows no password, so it
      // does not cause reload loops.
      if (
        data.optInt("schemaVersion") == 1 &&
        revision.isNotEmpty() &&
        revision != currentPasswordRevision &&
        (revision != "unset" || length != null || !hasMetadata)
      ) refreshState()
    }
  }

  // Same guard and proof steps as assignmentRequest, for the trial preview.
  internal fun trialPreview(input: JSONObject, done: (JSONObject) -> Unit) {
    if (!hasAccess || model.isParentTrial) {
      done(obj("status" to 403))
      return
    }
    val currentGeneration = generation
    val currentRewardOwner = model.rewardOwner
    onlineProof { proof ->
      val authorization = proof.optString("authorization")
      if (!proof.has("authorization")) {
        done(proof)
        return@onlineProof
      }
      val payload = copyJSON(input)
      payload.put("authorization", authorization)
      model.parentHTTP(
        "parent-trial/preview",
        payload,
        { currentGeneration == generation && currentRewardOwner == model.rewardOwner && hasAccess },
      ) { done(it) }
    }
  }

  // Produces an authorization for a server call. An unset password gives an empty one, a valid
  // proof is used as it is, and a password matched only locally is exchanged with the server.
  // Anything else gets a 403-style failure.
  internal fun onlineProof(done: (JSONObject) -> Unit) {
    if (hasAccess && passwordUnset) {
      done(obj("authorization" to ""))
      return
    }
    val legalProof = legalAuthorization()
    if (legalProof.isNotEmpty()) {
      done(obj("authorization" to legalProof))
    } else {
      val failure =
        obj(
          "status" to 403,
          "body" to obj("error" to "请重新验证家长身份后继续。").toString(),
        )
      // A local match keeps the password; without it no fresh proof can be obtained here.
      val password = passwordForProof
      if (!hasAccess || password.isEmpty()) {
        done(failure)
        return
      }
      val expectedOwner = model.parentPasscodeOwner
      val expectedGeneration = generation
      model.parentHTTP(
        "parent-password/verify",
        obj("password" to password, "purpose" to "parent"),
        { onlineProofStillCurrent(expectedGeneration, expectedOwner) },
      ) { response ->
        if (!onlineProofStillCurrent(expectedGeneration, expectedOwner)) {
          done(failure)
          return@parentHTTP
        }

        val status = response.optInt("status")
        if (status !in 200..299) {
          done(response)
          return@parentHTTP
        }
        val data = data(response)
        // The verify reply carries password state, which is applied even if the proof is then
        // turned down.
        state(data)

        val authorization = data.optString("parentPasswordAuthorization")
        if (
          !onlineProofStillCurrent(expectedGeneration, expectedOwner) ||
          !data.optBoolean("verified") ||
          authorization.isEmpty()
        ) {
          done(failure)
          return@parentHTTP
        }

        // A successful exchange stores the proof and forgets the password.
        proof = authorization
        proofRevision = currentPasswordRevision
        passwordForProof = ""
        done(obj("authorization" to authorization))
      }
    }
  }

  private fun onlineProofStillCurrent(expectedGeneration: Int, expectedOwner: String): Boolean =
    hasAccess &&
      generation == expectedGeneration &&
      model.parentPasscodeOwner == expectedOwner

  // The response body is a JSON string; a missing or malformed body becomes an empty object.
  private fun data(response: JSONObject): JSONObject =
    runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }

  // Status 0 means no reply arrived, and it gets the offline message; otherwise the server's error
  // text is used, or a generic retry message.
  private fun error(response: JSONObject): String =
    if (response.optInt("status") == 0) "网络暂不可用，请联网后重试。"
    else
      data(response)
        .optString("error")
        .ifEmpty { "验证暂未完成，请重试。" }

  // Shared request helper. It refuses while anything is busy, marks busy and the request path, and
  // on success passes the parsed body to done. On failure it clears the input and reports the
  // error.
  private fun call(
    path: String,
    body: JSONObject?,
    done: (JSONObject) -> Unit,
  ) {
    if (busy || model.busy) return
    val currentGeneration = generation
    val currentSurfaceRevision = surfaceRevision
    requestPath = path
    busy = true
    setNotice("")
    inputError = false
    changed()
    model.parentHTTP(path, body) { value ->
      if (generation != currentGeneration) return@parentHTTP
      busy = false
      val status = value.optInt("status")
      if (status in 200..299) done(data(value))
      else {
        // 手机验证码登录失败时保留已输入的验证码。
        if (path != "auth/phone") input = ""
        // Network and server failures clear the attempt key so the same password can be retried; a
        // wrong-password reply keeps it so the same digits are not sent again.
        if (
          path == "parent-password/verify" &&
          (status == 0 || status in 500..599)
        ) lastPasswordAttempt = ""
        when {
          // 学员相关请求的失败只在编辑学员页上提示。
          path == "children" ||
            path.startsWith("children/") -> {
            if (hasAccess && page == "childEdit" && surfaceRevision == currentSurfaceRevision) {
              accountFailure(error(value))
            }
          }
          else ->
            {
              setNotice(error(value))
              inputError = true
            }
        }
      }
      changed()
    }
  }

  // The inline notice is always set; an alert is added only on the account, children and child
  // edit pages.
  private fun accountFailure(message: String) {
    setNotice(message)
    if (hasAccess && page in listOf("account", "children", "childEdit")) {
      errorAlert = LearningNotice(message)
    }
  }

  internal fun presentError(message: String) {
    if (!hasAccess) return
    setNotice(message)
    errorAlert = LearningNotice(message)
    changed()
  }

  // Clears only the alert that was acknowledged, so a newer one survives.
  fun acknowledgeError(expected: LearningNotice) {
    if (errorAlert != expected) return
    setNotice("")
    changed()
  }

  // Keeps only digits, up to the gate's length: phone 6, setup the chosen length, otherwise the
  // server length or 4. Input of that full length is acted on at once: switching children,
  // password check, phone code check, or the two-step setup.
  fun edit(value: String) {
    if (busy || model.busy) return
    val requiredLength =
      when {
        gate == "phone" -> 6
        gate == "setup" -> setupLength
        else -> length ?: 4
      }
    val nextInput = value.filter(Char::isDigit).take(requiredLength)
    // Repeated identical phone input does nothing, so a full code is not re-sent.
    if (gate == "phone" && nextInput == input) return
    input = nextInput
    if (input.length < requiredLength) lastPasswordAttempt = ""
    if (input.isNotEmpty() || gate == "phone") {
      setNotice("")
      inputError = false
    }
    if (input.length != requiredLength) return
    if (model.screen == "childSwitch") {
      verifySwitch()
      return
    }
    if (gate == "password") {
      verifyPassword()
      return
    }
    if (gate == "phone") {
      verifyPhone()
      return
    }
    if (gate != "setup") return
    // The first full entry is stored and the keypad cleared for the second; a mismatch starts
    // again from the first entry.
    if (first.isEmpty()) {
      first = input
      input = ""
      setNotice("请再输入一遍刚才的密码")
      changed()
    } else if (first != input) {
      first = ""
      input = ""
      setNotice("两次输入不一致，请从第一遍重新输入")
      inputError = true
      changed()
      return
    } else {
      savePassword()
    }
  }

  fun confirmingPassword(): Boolean = first.isNotEmpty()

  // The length can only change before the first entry.
  fun chooseLength(value: Int) {
    if (busy || gate != "setup" || first.isNotEmpty() || value !in 4..6) return
    setupLength = value
    first = ""
    input = ""
    setNotice("")
    inputError = false
    changed()
  }

  // Tries the local passcode first and falls back to the server. Locked state, an unknown length
  // or a repeat of the same digits stop it.
  private fun verifyPassword() {
    if (locked || length == null) return
    val enteredPassword = input
    val attempt = "parent|$enteredPassword"
    if (lastPasswordAttempt == attempt) return
    lastPasswordAttempt = attempt
    val owner = model.parentPasscodeOwner
    val revision = currentPasswordRevision
    // Guardian verification and an unknown revision always go to the server, since a local check
    // needs a revision.
    if (guardianVerification || revision.isEmpty()) {
      verifyPasswordOnline(enteredPassword, owner)
      return
    }
    val currentGeneration = generation
    busy = true
    setNotice("")
    inputError = false
    changed()
    passcode.read(owner, revision) { record, readable ->
      if (!verifyPasswordStillCurrent(currentGeneration, owner, revision)) {
        if (generation == currentGeneration) {
          busy = false
          input = ""
          changed()
        }
        return@read
      }
      // Without a readable local record the server decides.
      if (!readable || record == null) {
        busy = false
        verifyPasswordOnline(enteredPassword, owner)
        return@read
      }
      if (record.locked) {
        lockedRevision = revision
        verifyPasswordFail(
          "已连续输错 5 次，请通过手机验证码重设家长密码。",
        )
        return@read
      }
      passcode.matches(record, enteredPassword) { matches ->
        if (!verifyPasswordStillCurrent(currentGeneration, owner, revision)) {
          if (generation == currentGeneration) {
            busy = false
            input = ""
            changed()
          }
          return@matches
        }
        if (matches == null) {
          verifyPasswordFail("暂时无法读取本机家长验证，请重新打开后重试。")
          return@matches
        }
        // A miss adds a failure and a match resets it to zero, for example 2 failures then a miss
        // gives 3. If the count does not change, for a match with 0 failures, nothing is written.
        val next = record.copy(failures = if (matches) 0 else record.failures + 1)
        if (record.failures == next.failures) {
          finishPasswordVerify(currentGeneration, next, revision, matches, enteredPassword, owner, true)
        } else {
          passcode.write(owner, next) { written ->
            finishPasswordVerify(currentGeneration, next, revision, matches, enteredPassword, owner, written)
          }
        }
      }
    }
  }

  // Server check through call; a verified reply stores the proof, saves the password locally for
  // next time and opens the area.
  private fun verifyPasswordOnline(password: String, owner: String) {
    call("parent-password/verify", obj("password" to password, "purpose" to "parent")) { data ->
      state(data)
      input = ""
      if (data.optBoolean("verified") && data.optString("parentPasswordAuthorization").isNotEmpty()) {
        proof = data.optString("parentPasswordAuthorization")
        proofRevision = currentPasswordRevision
        rememberVerifiedPassword(owner, password)
        openParentAfterVerification()
      } else {
        setNotice(data.optString("message").ifEmpty { "密码不对，再试一次" })
        inputError = true
      }
    }
  }

  // An attempt is still current only for the same generation, owner and revision, and while in the
  // foreground.
  private fun verifyPasswordStillCurrent(currentGeneration: Int, owner: String, revision: String): Boolean =
    currentGeneration == generation && owner == model.parentPasscodeOwner && revision == currentPasswordRevision && foreground

  private fun verifyPasswordFail(message: String) {
    busy = false
    input = ""
    setNotice(message)
    inputError = true
    changed()
  }

  // Finishes a local check. A failed write is treated as failure so the failure count cannot be
  // skipped; a match records the local revision and keeps the password for later exchange before
  // opening.
  private fun finishPasswordVerify(
    currentGeneration: Int,
    record: LearningLocalParentPasscode.Record,
    revision: String,
    matches: Boolean,
    enteredPassword: String,
    owner: String,
    written: Boolean,
  ) {
    if (!verifyPasswordStillCurrent(currentGeneration, owner, revision)) {
      if (generation == currentGeneration) {
        busy = false
        input = ""
        changed()
      }
      return
    }
    if (!written) {
      verifyPasswordFail("暂时无法保存本机验证结果，请重试。")
      return
    }
    // If the stored record reports locked, the lock is tied to this revision.
    if (record.locked) lockedRevision = revision
    if (!matches) {
      verifyPasswordFail(
        if (record.locked) "已连续输错 5 次，请通过手机验证码重设家长密码。"
        else "密码不对，再试一次",
      )
      return
    }
    busy = false
    input = ""
    locallyVerifiedRevision = revision
    passwordForProof = enteredPassword
    openParentAfterVerification()
    changed()
  }

  // Creates a local record for the current revision and writes it only if owner and revision are
  // unchanged once it is ready.
  private fun rememberVerifiedPassword(owner: String, password: String) {
    val revision = currentPasswordRevision
    passcode.create(password, revision) { record ->
      if (
        record != null &&
        owner == model.parentPasscodeOwner &&
        revision == currentPasswordRevision
      ) {
        passcode.write(owner, record) {}
      }
    }
  }

  // Ends the gate and loads the page the parent is on.
  private fun openParentAfterVerification() {
    model.dismissParentKeyboard()
    openAccess = true
    leftAt = null
    gate = ""
    prepareEntry()
  }

  // Switches the gate to phone verification and drops any previous challenge, so a new code must
  // be sent.
  fun phoneMode() {
    if (busy) return
    model.dismissParentKeyboard()
    generation += 1
    input = ""
    first = ""
    setNotice("")
    inputError = false
    phoneChallenge = ""
    lastPhoneAttempt = ""
    gate = "phone"
    changed()
  }

  fun passwordMode() {
    if (busy) return
    generation += 1
    gate = "password"
    input = ""
    setNotice("")
    inputError = false
    phoneChallenge = ""
    lastPasswordAttempt = ""
    changed()
  }

  // Strips formatting and a leading 86 country code from a 13-digit number, for example
  // 8612345678901 becomes 12345678901; other lengths stay as they are.
  private fun accountPhone(): String {
    val digits = model.profile.optString("phone").filter(Char::isDigit)
    return if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits
  }

  // An 11-digit number shows its first 3 and last 4 digits; anything else shows a generic label.
  fun maskedPhone(): String {
    val phone = accountPhone()
    return if (phone.length == 11) {
      "+86 ${phone.take(3)} •••• ${phone.takeLast(4)}"
    } else {
      "当前家长手机号"
    }
  }

  // The cooldown is per server, family, phone and purpose, so login and challenge codes count
  // separately.
  private fun sendKey(purpose: String): String =
    "${model.baseURL}|${model.profile.optString("familyID")}|${accountPhone()}|$purpose"

  // Seconds left in the 60-second cooldown, rounded up: sent 20_500 ms ago gives (39_500 + 999) /
  // 1_000 = 40. Never sent gives 0.
  fun resendSeconds(challenge: Boolean = false): Int {
    val last = sends[sendKey(if (challenge) "challenge" else "login")] ?: return 0
    return ((60_000L - (now() - last) + 999L) / 1_000L).coerceIn(0, 60).toInt()
  }

  fun phoneReady(): Boolean =
    phoneChallenge.isNotEmpty() && phoneOwner == model.profile.optString("familyID")

  // Sends a login code to the account phone; the reply's challenge is bound to the familyID
  // captured before the request.
  fun sendPhone() {
    if (busy || model.busy || gate != "phone" || resendSeconds() > 0) return
    model.dismissParentKeyboard()
    val owner = model.profile.optString("familyID")
    call("auth/codes", obj("purpose" to "login", "phone" to accountPhone())) { data ->
      phoneChallenge = data.optString("challengeID")
      phoneOwner = owner
      sends[sendKey("login")] = now()
      input = ""
      lastPhoneAttempt = ""
      setNotice("")
      phoneDelivery = data.optString("delivery")
    }
  }

  // Logs in with the code; the same challenge and code are never sent twice in a row.
  private fun verifyPhone() {
    if (!phoneReady()) return
    val attempt = "$phoneChallenge|$input"
    if (attempt == lastPhoneAttempt) return
    lastPhoneAttempt = attempt
    model.dismissParentKeyboard()
    call("auth/phone", obj("challengeID" to phoneChallenge, "code" to input, "rememberSession" to true)) { data ->
      input = ""
      // A login to another family is refused even though the code was correct.
      if (data.optJSONObject("profile")?.optString("familyID") != model.profile.optString("familyID")) {
        setNotice("请使用当前家长手机号的验证码。")
        return@call
      }
      val authorization = data.optString("parentPasswordAuthorization")
      if (authorization.isEmpty()) {
        setNotice("当前服务暂不支持设置家长密码，请更新服务后重试。")
        return@call
      }
      // A phone login grants a proof and opens password setup, which is how a forgotten password
      // is reset.
      model.acceptParentLogin(data)
      phoneChallenge = ""
      stateRevision += 1
      proof = authorization
      resetAllowed = true
      beginPasswordSetup()
    }
  }

  // A manual submit clears the attempt key so the same code can be sent again.
  fun submitPhone() {
    if (busy || input.length != 6) return
    lastPhoneAttempt = ""
    verifyPhone()
  }

  // Needs permission from a phone login or a change request, and a proof unless no password exists
  // yet.
  private fun savePassword() {
    if (!resetAllowed || (proof.isEmpty() && !passwordUnset)) return
    val enteredPassword = input
    call("parent-password", obj("password" to enteredPassword, "authorization" to proof)) { data ->
      state(data)
      input = ""
      first = ""
      if (data.optBoolean("verified")) {
        model.dismissParentKeyboard()
        proof = data.optString("parentPasswordAuthorization")
        proofRevision = currentPasswordRevision
        rememberVerifiedPassword(model.parentPasscodeOwner, enteredPassword)
        // A pending first-password continuation runs instead of prepareEntry, but only if access
        // holds after the save.
        val completion = firstPassword
        firstPassword = null
        resetAllowed = false
        openAccess = true
        leftAt = null
        gate = ""
        setNotice("")
        if (completion == null) prepareEntry()
        else if (hasAccess) completion()
      } else {
        setNotice(data.optString("message").ifEmpty { "设置未完成，请重新验证。" })
        inputError = true
      }
    }
  }

  // Returns true when it started first-password setup; the caller then stops, and resume runs
  // after the password is saved.
  internal fun requestFirstPassword(resume: () -> Unit): Boolean {
    if (!hasAccess || !passwordUnset || busy || model.busy) return false
    model.dismissParentKeyboard()
    firstPassword = resume
    beginPasswordSetup()
    setupTitle = "先设一个家长密码"
    resetAllowed = true
    changed()
    return true
  }

  // Picks the title from the page and from whether a password exists, then clears the keypad for a
  // fresh setup.
  private fun beginPasswordSetup() {
    setupTitle = if (page == "parentPasscode") {
      if (length == null) "设置密码" else "修改密码"
    } else {
      if (length == null) "设置家长密码" else "重设密码"
    }
    gate = "setup"
    input = ""
    first = ""
    setNotice("")
    inputError = false
  }

  fun passcodeSettings() {
    if (allowed() && !busy) setPage("parentPasscode")
  }

  // With no password this turns into first-password setup; otherwise it gets a proof online before
  // allowing a change.
  fun changePassword() {
    if (!allowed() || busy || requestFirstPassword { setPage("parentPasscode") }) return
    busy = true
    // busy is set by hand because onlineProof does not go through call.
    onlineProof { authorization ->
      busy = false
      if (!hasAccess) return@onlineProof
      if (authorization.optString("authorization").isNotEmpty()) {
        beginPasswordSetup()
        resetAllowed = true
      } else {
        setNotice(error(authorization))
        inputError = true
      }
      changed()
    }
  }

  // Reloads the account profile once per generation and surface pair. The reply is applied only if
  // the account page is still current and the local profile did not change while waiting.
  fun account() {
    if (!allowed() || busy || model.busy || childDetail.busy) return
    if (page != "account") setPage("account")
    val readGeneration = generation
    val readSurfaceRevision = surfaceRevision
    val readIdentity = "$readGeneration|$readSurfaceRevision"
    if (accountReadIdentity == readIdentity) return
    accountReadIdentity = readIdentity
    val initialProfile = model.profile.toString()
    model.parentHTTP(
      "me",
      null,
      { isAccountCurrent(readGeneration, readSurfaceRevision) },
    ) { value ->
      if (accountReadIdentity != readIdentity) return@parentHTTP
      accountReadIdentity = ""
      if (!isAccountCurrent(readGeneration, readSurfaceRevision) ||
        model.profile.toString() != initialProfile
      ) return@parentHTTP
      val data = data(value)
      val status = value.optInt("status")
      // A reply for another family, or one without a children list, counts as a failure.
      if (status !in 200..299 ||
        data.optString("familyID") != model.profile.optString("familyID") ||
        data.optJSONArray("children") == null
      )
        accountFailure(error(value))
      else model.applyParentProfile(data)
      changed()
    }
  }

  private fun isAccountCurrent(expectedGeneration: Int, expectedSurfaceRevision: Int): Boolean =
    expectedGeneration == generation &&
      expectedSurfaceRevision == surfaceRevision &&
      hasAccess &&
      page == "account"

  // Shows the children list and reloads the profile; the reply is used only while the same list is
  // still showing.
  fun openChildren() {
    if (!allowed() || busy) return
    setPage("children")
    val current = surfaceRevision
    val currentGeneration = generation
    model.parentHTTP("me", null) { value ->
      if (
        currentGeneration != generation ||
        current != surfaceRevision ||
        !hasAccess ||
        page != "children"
      ) return@parentHTTP
      val status = value.optInt("status")
      if (status !in 200..299) accountFailure(error(value))
      else model.applyParentProfile(data(value))
      changed()
    }
  }

  // Opens child editing. With no id, if the current child still has an empty or placeholder name,
  // that child is named first and a new child is added afterwards.
  fun editChild(id: String = "") {
    if (!allowed() || busy) return
    val profile = model.profile
    val children = objects(profile, "children")
    if (id.isNotEmpty() && children.none { it.optString("id") == id }) return
    namingCurrent =
      id.isEmpty() &&
        children
          .firstOrNull { it.optString("id") == model.childID }
          ?.optString("name") in listOf("", "孩子", "学员")
    editingChild = if (namingCurrent) model.childID else id
    name =
      if (namingCurrent) ""
      else children.firstOrNull { it.optString("id") == id }
        ?.optString("name")
        .orEmpty()
    childOperationID = ""
    childEditReturnPage = if (page == "account") "account" else "children"
    surfaceRevision += 1
    page = "childEdit"
    setNotice("")
    inputError = false
    changed()
  }

  // Checks that the name is non-blank and at most 40 code points when trimmed, and when naming for
  // a report that reportChildName accepts it, then saves a rename or creates a child.
  fun saveChild() {
    if (!allowed() || busy) return
    if (name.isBlank()) {
      setNotice("请输入学员名字。")
      changed()
      return
    }
    if (name.trim().codePointCount() > 40 || (namingForReport && reportChildName(name) == null)) {
      setNotice("请输入 1 至 40 个字的名字或小名。")
      changed()
      return
    }
    model.dismissParentKeyboard()

    val editingId = editingChild
    if (namingForReport) {
      if (editingId.isEmpty() || editingId != model.childID) return
    }
    // A new child first needs an operation id; once it arrives, saveChild runs again and now takes
    // the create path.
    if (editingId.isEmpty() && childOperationID.isEmpty()) {
      val currentGeneration = generation
      val currentSurfaceRevision = surfaceRevision
      busy = true
      changed()
      model.parentUUID { value ->
        if (currentGeneration != generation) return@parentUUID
        busy = false
        if (currentSurfaceRevision != surfaceRevision || !hasAccess || page != "childEdit") {
          changed()
          return@parentUUID
        }
        if (value.isEmpty()) {
          accountFailure("暂时无法准备学员档案，请重试。")
          changed()
        } else {
          childOperationID = value
          saveChild()
        }
      }
      return
    }
    val body = obj("name" to name.trim())
    // Only creates send the id; renames put the child id in the path.
    if (editingId.isEmpty()) body.put("id", childOperationID)
    val wasNaming = namingForReport
    call(
      if (editingId.isEmpty()) "children" else "children/$editingId/name",
      body,
    ) { data ->
      if (wasNaming && (!hasAccess || page != "childEdit" || model.childID != editingId)) return@call
      model.applyParentProfile(data)
      if (wasNaming) {
        leaveParentArea(shareWithName = true)
        return@call
      }
      // After the current child is named, the same page stays open with empty fields for adding
      // the new child.
      if (namingCurrent) {
        namingCurrent = false
        editingChild = ""
        name = ""
        setNotice("现在请填写新学员的名字。")
      } else {
        page = childEditReturnPage
        name = ""
        setNotice("已保存。")
        childOperationID = ""
      }
    }
  }

  // Opens the child switcher, optionally aimed at one child. Without a password, a named target is
  // activated at once.
  fun openSwitcher(initialTarget: String = "") {
    if (!canOpenSwitcher) return
    if (initialTarget.isNotEmpty()) {
      if (initialTarget == model.childID) return
      if (objects(model.profile, "children").none {
          it.optString("id") == initialTarget
        }
      ) return
    }
    if (passwordUnset && initialTarget.isNotEmpty()) {
      model.activateParentChild(initialTarget)
      return
    }
    generation += 1
    targetChild = initialTarget
    input = ""
    setNotice("")
    inputError = false
    childrenLoading = true
    lastPasswordAttempt = ""
    model.parentNavigate("childSwitch")
    refreshState()
    refreshSwitchChildren()
  }

  // Reloads the children for the switcher and clears a target that no longer exists.
  private fun refreshSwitchChildren() {
    if (model.screen != "childSwitch") return
    childrenLoading = true
    changed()
    val currentGeneration = generation
    model.parentHTTP("me", null) { value ->
      if (currentGeneration != generation || model.screen != "childSwitch") return@parentHTTP
      childrenLoading = false
      val status = value.optInt("status")
      if (status !in 200..299)
        setNotice(
          error(value),
        )
      else
        model.applyParentProfile(
          data(value),
        )
      if (objects(model.profile, "children").none {
          it.optString("id") == targetChild
        }
      ) targetChild = ""
      changed()
    }
  }

  // Picking the current child acts like back; without a password the pick activates at once,
  // otherwise it waits for password entry.
  fun chooseChild(id: String) {
    if (
      busy ||
      model.busy ||
      childrenLoading ||
      model.screen != "childSwitch"
    ) return
    if (objects(model.profile, "children").none { it.optString("id") == id }) return
    if (id == model.childID) {
      back()
      return
    }
    if (passwordUnset) {
      generation += 1
      targetChild = ""
      model.activateParentChild(id)
      return
    }
    targetChild = id
    input = ""
    setNotice("")
    inputError = false
    changed()
  }

  fun reselectChild() {
    if (busy) return
    model.dismissParentKeyboard()
    targetChild = ""
    input = ""
    setNotice("")
    inputError = false
    changed()
  }

  // Verifies the password for a child switch; only the server lock blocks it here, and the target
  // is activated after the reply passes.
  private fun verifySwitch() {
    if (model.screen != "childSwitch" || childrenLoading) return
    if (targetChild.isEmpty()) return
    if (serverLocked || length == null) return
    val target = targetChild
    val attempt = "switch|$target|$input"
    if (lastPasswordAttempt == attempt) return
    lastPasswordAttempt = attempt
    call("parent-password/verify", obj("password" to input, "purpose" to "switch")) { data ->
      state(data)
      input = ""
      if (data.optBoolean("verified")) {
        model.dismissParentKeyboard()
        generation += 1
        targetChild = ""
        model.activateParentChild(target)
      } else {
        if (serverLocked) model.dismissParentKeyboard()
        setNotice(
          data.optString("message").ifEmpty { "密码不对，再试一次" },
        )
        inputError = true
      }
    }
  }

  // Resets the entry challenge and picks the password method when a password exists, otherwise
  // phone, before reloading state.
  fun prepareChallenge() {
    generation += 1
    input = ""
    setNotice("")
    inputError = false
    lastPasswordAttempt = ""
    lastPhoneAttempt = ""
    challengeMethodChosen = false
    challengeMethod = if (length == null) "phone" else "password"
    refreshState()
  }

  fun cancelChallenge() {
    generation += 1
    busy = false
    input = ""
    lastPasswordAttempt = ""
    lastPhoneAttempt = ""
    setNotice("")
    inputError = false
    model.challengeCode = ""
    model.setEntryChallenge("")
    model.clearEntryAction()
  }

  // Only the two known methods are accepted; switching clears both inputs and attempt keys.
  fun chooseChallengeMethod(value: String) {
    if (model.screen != "verify" || busy || value !in listOf("password", "phone")) return
    challengeMethodChosen = true
    input = ""
    model.challengeCode = ""
    challengeMethod = value
    lastPasswordAttempt = ""
    lastPhoneAttempt = ""
    setNotice("")
    inputError = false
    changed()
  }

  // The challenge code needs no phone in the request; the reply's challenge id is stored by the
  // controller.
  fun sendChallengeCode() {
    if (busy || model.busy || model.screen != "verify" || resendSeconds(true) > 0) return
    model.dismissParentKeyboard()
    call("auth/codes", obj("purpose" to "challenge")) { data ->
      model.setEntryChallenge(data.optString("challengeID"))
      sends[sendKey("challenge")] = now()
      model.challengeCode = ""
      setNotice("")
    }
  }

  // Phone codes go to model.challengeCode, passwords to input; a full-length entry is submitted
  // automatically.
  fun editChallenge(value: String) {
    if (model.screen != "verify" || busy) return
    if (challengeMethod == "phone") {
      val digits = value.filter(Char::isDigit).take(6)
      if (digits == model.challengeCode) return
      setNotice("")
      inputError = false
      model.challengeCode = digits
      if (model.challengeCode.length == 6) verifyChallenge(automatically = true)
    } else {
      if (value.isNotEmpty()) {
        setNotice("")
        inputError = false
      }
      input = value.filter(Char::isDigit).take(length ?: 4)
      if (input.length < (length ?: 4)) lastPasswordAttempt = ""
      if (!serverLocked && length != null && input.length == length)
        verifyChallenge(automatically = true)
    }
  }

  fun canSubmitChallenge(): Boolean =
    model.screen == "verify" &&
      !busy &&
      !model.busy &&
      (
        if (challengeMethod == "password") {
          !serverLocked && length != null && input.length == length
        } else {
          model.entryCodeReady() && model.challengeCode.length == 6
        }
      )

  // Builds the body for the chosen method. Automatic submits skip a repeat of the last attempt,
  // while a manual submit always sends.
  fun verifyChallenge(automatically: Boolean = false) {
    if (!canSubmitChallenge()) return
    val body = if (challengeMethod == "password") {
      if (serverLocked || length == null || input.length != length) return
      val attempt = "challenge|$input"
      if (automatically && lastPasswordAttempt == attempt) return
      lastPasswordAttempt = attempt
      obj("method" to "parentPassword", "password" to input)
    } else {
      if (!model.entryCodeReady() || model.challengeCode.length != 6) return
      val attempt = "challenge|${model.entryChallengeID()}|${model.challengeCode}"
      if (automatically && lastPhoneAttempt == attempt) return
      lastPhoneAttempt = attempt
      obj(
        "challengeID" to model.entryChallengeID(),
        "code" to model.challengeCode,
      )
    }
    model.dismissParentKeyboard()
    call("challenge-access", body) { data ->
      input = ""
      model.challengeCode = ""
      // Password state is applied when the reply carries a length, or always for a password
      // attempt.
      if (data.opt("length") != null || challengeMethod == "password") state(data)
      if (data.optBoolean("verified")) {
        model.finishEntryVerification()
        refreshState()
      } else {
        setNotice(data.optString("message").ifEmpty { "验证未通过，请重试。" })
        inputError = true
      }
    }
  }
}

/*
 * Message shown when the parent passcode is locked after five wrong entries.
 */
internal const val parentPasscodeLockedMessage = "已连续输错 5 次，请通过手机验证码重设家长密码。"
