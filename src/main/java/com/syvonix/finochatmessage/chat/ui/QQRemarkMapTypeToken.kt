/*
 * Carries the full HashMap<String, QQRemark> type so that Gson can parse JSON into such a map.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.model.contact.profile.QQRemark
import com.google.gson.reflect.TypeToken

import java.util.HashMap

class QQRemarkMapTypeToken : TypeToken<HashMap<String, QQRemark>>()
