/*
 * Stand-in for Tencent Kuikly's JSON types, which no package registry here serves. Written for this
 * project from its callers, which use them as ordinary JSON objects and arrays: they are the
 * org.json classes that Android ships.
 */
package com.tencent.kuikly.core.nvi.serialization.json

typealias JSONObject = org.json.JSONObject
typealias JSONArray = org.json.JSONArray
typealias JSONException = org.json.JSONException
