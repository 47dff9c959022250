/*
 * The user section of a StatisticsReq: the reporting user's id.
 */
package com.syvonix.finochat.model.statistics

class UserInfo(val user_id: String)
