/*
 * Stand-in for Tencent Kuikly's accessibility roles, which no package registry here serves.
 * Written for this project from its callers; the role's value is the prop the renderer gets.
 */
package com.tencent.kuikly.core.base.attr

enum class AccessibilityRole(val value: String) {
    NONE("none"), BUTTON("button"), CHECKBOX("checkbox"), HEADER("header")
}
