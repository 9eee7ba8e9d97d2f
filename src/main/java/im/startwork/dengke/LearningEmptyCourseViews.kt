/*
 * Builds two home-screen widgets: an empty-state card shown when no course exists, and a tappable
 * row that opens learning data. Both are extension functions on ViewContainer, so they add their
 * views to whatever container calls them and read the page width from pager.pageData. The card
 * switches its whole palette, width cap and wording on the parent flag, and its button forwards
 * taps to the caller's action only when enabled is true. The data row holds no state of its own;
 * on a tap it checks the controller's busy flag before calling learningData.open().
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Draws a centred white card with an icon tile, a title, a subtitle and one pill button. The
 * parent flag picks the colours, the width cap and the texts. enabled only dims the button and
 * blocks its tap. The card is still drawn and still read out as a button while disabled.
 */
internal fun ViewContainer<*, *>.courseLibraryEmptyCard(
    parent: Boolean,
    enabled: Boolean = true,
    action: () -> Unit
) {
    // All five colours are chosen once here, so every child below uses the same palette: the
    // parent set when parent is true, the default set otherwise.
    val accent = if (parent) Design.parent else Design.forest
    val deep = if (parent) Design.parentDeep else Design.deep
    val ink = if (parent) Design.parentInk else Design.ink
    val soft = if (parent) Design.parentSoft else Design.soft
    val mint = if (parent) Design.parentMint else Design.mint
    View {
        attr {
            // Width is the page width minus an inset on both sides, capped by coerceAtMost. For
            // example, if the page is 800 wide, the inset is 24 and parent is false, then 800 − 48
            // = 752 is capped to 600. On a narrow page the uncapped value is used.
            width(
                (pager.pageData.pageViewWidth - 2 * homeInset(pager.pageData.pageViewWidth)).coerceAtMost(
                    if (parent) parentRootBodyWidth(pager.pageData.pageViewWidth) else 600f
                )
            )
            // alignSelfCenter centres the card inside its parent. alignItemsCenter centres the
            // icon, title, subtitle and button along the card's own axis.
            alignSelfCenter()
            alignItemsCenter()
            paddingTop(36f)
            paddingBottom(36f)
            paddingLeft(24f)
            paddingRight(24f)
            borderRadius(28f)
            backgroundColor(Color.WHITE)
        }
        // A 64×64 rounded tile in the mint colour, with allCenter keeping the icon in its middle.
        View {
            attr {
                size(64f, 64f)
                borderRadius(22f)
                backgroundColor(mint)
                allCenter()
            }
            // The embedded image is drawn at 32 and tinted with the accent colour, so it follows
            // the parent palette.
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHaElEQVR4nO2a0XEayRqF///tvgkiuBCBUATXjkAQgVEEQhFcOwJLEVyIQBDBoghEBnf2bd80jmD267XYhe7TwEg9Kj/wVZ06ruKc7n+6mGLGttuZg5wP6AjnAzrC+YCOcD6gI5wP6AgnHVDTNF+wqZmNUA+VoEYbNHf3Bb4He/awazRGI1TZTz2Q3+AfgqMsr0M+ok/WLWszm3DhNXte8+ep/TyYHF/JfsM7x1EWhv0N+2Qfwx/oX6iHTuGbu3+1jskeEIczNbP/oV+ZKw5pg3fGoQNam9l/0K/MigMa451x6IBesB761elzSDXeCYcOqMESGEZ2iBfJR/xAS3SP1mZ2gWJu3H1uHSGHDzC/vACGkR3iRfKvrNCS6txeIT43sy8oZk3uM94JjiQM1GAJDCM7xIvkYUJlie9BfIw9IsXQ3SvrADl8gIHkBTCI7BAvkocHKjM8gUplZv9GMXd07vHiyOEDDNNgCQwiO8SL5KGm0scTqIRDuEUxFZ0hXhxHEoaRF8AgskO8SP6VCbUlvgeVEfaMFFd0NnhR5PABhpEXwBCyQ7xI/pWFu09NQC0cwiWKeaAzw4sihw8wiLwAhpAd4kXyr9Ro6OL5htoM+45isrfme5DDBxhEXgBDyA7xIvkdbnznZ34LtYGZ/R8pJnSWeDHk8AEGabAEBpAd4kXyO6yojvEEqkvsGsUsPHNrvhU5fIAh5AUwgOwQL5KPGLp4vqE6tfyLdJ9OjRdBDh9giAZLYHPZIV4kH3FH/R7fg2oPq+wDXj3k8AGGkBfA5rJDvEg+YkP9Ck+gPjf96rGiM8aLIIcPMECDJbC57BAvkhdcscQG34P6GHtEiqGLW/MtyOEDDCAvgI1lh3iRvOCBJWZ4AktU1vGrhxw+wOYNlsDGskO8SF5QscQQT2CJcAi3KCZ7a7bFkYTN5QWwsewQL5LPMGGZJb4HS4ywZ6S4orPB34UcPsDm8gLYVHaIF8lnWHjm+YZlKtO32QOdGf4u5PABNm6wBDaVHeJF8hlqlunjCSwTDuE7iqnoDPF34UjCxvIC2FR2iBfJH+DGxfMNywysw1cPOXyAjRssgQ1lh3iRPCzQFxSzYqkxnsBSa9P/ArPwzK15Ko4kbNpgCWwoO8SL5GGCHpGiz3I1vgdLTU2/eoTs0EXnVOTwATZtsAQ2kx3ixfJ8FC7oAsXc8fE9vgf5HvaCFDcubs1TkcMH2DR7AVgC8WJ5Ppqbvs02fHyFJxzorOiM8Tchhw+wYYMlsJnsEC+W56MRf3xGiqGL1wg6Y+wRKfp0arw1cvgAG2YvAEsgXjTPx5W1fL6hU2MXKOaOzj3emr+GUbBZgyWwkewQL5rn469m9l8UUxEZ4gl0wiHcopjsrXkMRxI2a7AENpId4kXzfDyw/PPNZ3dfWwSdEfaMFEMXt+Yx/hpGwWYNlsAmskO8eJ7IBrtEMQvPPN/QqazlrXmIv4eJYaMGS2AT2SFePE9kapnnG2J9PIHOV2t5ax7CkYSNGiyBTWSHePE8kR72ghQTokt8DzoDa3lrHuLvYWLYqMES2EB2iHeSJxYO4RrFrIiO8QQ6G+wSxSw8c2vm2BtmFzY56QK2EO8kT2yMPSJFn3iN70Fnai1vzRx7w+zCJg2WwAayQ7yzPNFwCBco5sbFawT5HvaCFDcuOjmSYbawyckXECDeWZ7o3PRrxIb4FZ5AZ4ldo5gVnTF+EskwW9igwRJYXHaId5Yn+snMfkOKoYvnGzrhEB6Rok+nxo+SDLOFDRosgYVlh3jX+cr08803z/x/aTrhEC5QzB2de/wocpgAizdYAgvLDvGu8+GCblFMRWWIJ9CZW8tbM8aRhMUbLIGFZYd41/mB5Z9vrqht8D3ojLBnpBi6uDVj5DABFm+wBBaVHeKd5gNUNtglill45vmGTmUtb81dDg3TYAksKjvEO80HqMyw7yimptbHE+jcY7copqIzxA/iSMLCrS6AeKf5AJUe9oIUE6pLfA86A2t5a+5yaJgGS2BB2SHeaX4LtSV2jWJWVMd4Ap0NdoliFp65Nbdkh2HRVhdAvNP8FmpT068RgT71Gt+Dzgz7jmKyt+aW7DAs2mAJLCg7xDvN70K1xi5QzI2L1wjyPewFKYZ+4NcsOwyLtroA4p3md6E6N/18s6b+GU+g84yNUMyEzhKXOJKwYIMlsJjsEO80vwvVMfaIFEN//UaQG9jPX7CQH5jmsx/4OyJHEhZvdQHEO83HUK8s83yDXtDU9DdmD7ZzLEv2QwaosQv0kfxg3h5+FOa7x27Re3hgvxme5dABrU3/h4AueXL3T3YCzDfCntFb+R2N2K/GsziSMMDU8j+nXXHj4lcoBzMusWvUlic0Za/KjuAoCwOs7eO+RU9+4rdnC/MNjDdzdIFO4QnN2WduJ+IoCwP0sCXq+pCe0JjBa7wVzDjC5qaflAO/o7kh1q+sJY6OwhBT4ytp3LPoApXgB9qgMPjc3gkzzrAxGhgvovbP2sHfjKMzBzgf0BHOB3SE8wEd4XxARzgf0BH+BK+bO4VOssCfAAAAAElFTkSuQmCC",
                32f,
                accent
            )
        }
        // This wrapper view supplies the 20 spacing above the title.
        View {
            attr {
                marginTop(20f)
            }
            systemText(
                "还没有课程",
                20f,
                ink,
                true
            )
        }
        Text {
            attr {
                // The subtitle wording depends only on parent. It is the same whether or not the
                // button is enabled.
                text(
                    if (parent) "添加后，学员就能在首页开始学习。"
                    else "添加一门课程，就可以开始学习啦。"
                )
                fontSize(14f)
                color(soft)
                textAlignCenter()
                lineSpacing(4f)
                // maxWidth 256 makes longer subtitle text wrap onto centred lines instead of
                // stretching the card.
                maxWidth(256f)
                marginTop(6f)
            }
        }
        // The button is a horizontal row holding an icon and a label. minHeight 48 sets its
        // smallest touch height, and borderRadius 24 (half of 48) gives it rounded ends at that
        // height.
        View {
            attr {
                flexDirectionRow()
                allCenter()
                minHeight(48f)
                paddingLeft(24f)
                paddingRight(24f)
                marginTop(24f)
                borderRadius(24f)
                backgroundColor(deep)
                // A disabled button is drawn at half opacity as the only visual hint that a tap
                // will do nothing.
                opacity(if (enabled) 1f else 0.5f)
                accessibilityRole(AccessibilityRole.BUTTON)
                // The accessibility label uses the same two strings as the visible label below, so
                // screen readers announce exactly what is shown.
                accessibility(if (parent) "添加第一门课程" else "请家长添加课程")
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                18f,
                Color.WHITE
            )
            View {
                attr {
                    marginLeft(4f)
                }
                systemText(
                    if (parent) "添加第一门课程" else "请家长添加课程",
                    16f,
                    Color.WHITE,
                    true
                )
            }
            event {
                // The enabled check happens at tap time. A tap on a disabled button is swallowed
                // silently and action is never called.
                click { if (enabled) action() }
            }
        }
    }
}

/** 首页学习数据入口。 */
internal fun ViewContainer<*, *>.homeLearningDataEntry(m: LearningController) {
    // A full-width row with a leading icon, a title and a trailing arrow-style symbol. The whole
    // row acts as one button.
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(52f)
            marginTop(28f)
            // Width comes from homeLayoutWidth rather than the inset formula used by the empty
            // card, so this row lines up with the rest of the home content.
            width(homeLayoutWidth(pager.pageData.pageViewWidth))
            alignSelfCenter()
            paddingLeft(16f)
            paddingRight(16f)
            borderRadius(18f)
            // 70% opaque white lets the page background show through slightly.
            backgroundColor(Color.WHITE.opacity(0.7f))
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("学习数据")
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACY0lEQVR4nO2Zy3EUQRBEuyxgPUB4JA+QBwgLkCxg8WDkmWQB68HwKuCm2c45ZDPR2noRFX2peLmVB32jFV2qIEEVJKiCBFWQoAoSVEGCKkhQBQmqIEEVJKiCBFWQoAoSVEGCwwpa1/XE85N5aH2W1tr3iLjw/neOLGhprX1l9vASEQ/tAI4saOXZDQUd8lkPCU3opwrqQT9VUA/6qYJ60E8V1IN+qqAe9FMF9aAfe0EoTzzWHz5l6Cg4ZkRBSzP/8ClDR8ExK89uOEZ+VpR2p1wYBbfYj0Fpd8qFUXCL/RiUdqdcGAW32I9BaXfKhVFwi/0YlHanXBgFt9iPQWl3yoVRcIv9GJR2p1wYBbfYj0Fpd8qFUXCL/RiUdqdcGAW32I9BaXfKhYTcE4/1dxyc9mNQ2p1yISF3aebfcXCuPLvBKT8rSrtTLiTk2oNRTuGUCwm59mCUUzjlQkKuPRjlFE65kJBrD0Y5hVMuJOTag1FO4ZQLCbn2YJRTOOVCQq49GOUUTrmQkGsPRjmFUy4k5NqDUU7hlAsJufZglFM45UJCrj0Y5RROuZCQaw9GOYVTLiTk2oNRTuGUCwm59mCUUzjlQkLu0vx/7ljaBM69BZ14zowKf2EeCb7wdpnFGUzRoQoSVEGCKkhQBQmqIMHVgv59y/zB3DN37WPy2vhfHt/un3k3CWYTCjrzfGNugV+U9Mj7jl5Bv3lOzC3wSkFfeN8RzCYUdOH5xNwCbxFx1zYIZhMKemp/vwbdAs8R8dQ2uFpQQklnnnvmM/MReWOWa+UkwRQdqiBBFSSoggRVkKAKEvwBFx+OWPnij9AAAAAASUVORK5CYII=",
            16f,
            Design.forest
        )
        // flex(1f) makes the title take up all free space, which pushes the trailing symbol to the
        // right edge whatever the row width.
        View {
            attr {
                flex(1f)
                marginLeft(10f)
                marginRight(10f)
            }
            systemText("学习数据", 15f, Design.ink, weight = 600)
        }
        // The trailing symbol is smaller (13) and uses the muted soft colour, so it reads as
        // secondary to the leading icon.
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            13f,
            Design.soft
        )
        // Taps are ignored while m.busy is true, so learningData.open() is never triggered during
        // a busy state. Otherwise every tap calls open() directly.
        event { click { if (!m.busy) m.learningData.open() } }
    }
}
