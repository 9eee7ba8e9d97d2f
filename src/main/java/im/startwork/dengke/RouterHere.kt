package im.startwork.dengke

/**
 * 路由器页上下文：设备句柄，[offline] 表示是否离线进入。
 */
internal data class RouterHere(
  val deviceID: String,
  val offline: Boolean = false,
  /** 进页时的初始文案，默认为空。 */
  val reason: String = "",
  /** 进页时记录的版本，默认为 null。 */
  val appliedVersion: Long? = null,
)
