/*
 * Puts wrappers in order of descending user.rank. For ranks 3 and 7, compare returns 1, so the
 * rank-7 user sorts first. Equal ranks return 0, so a stable sort keeps their existing order.
 */
package com.syvonix.finochat.finocontacts.contact.organization.adapter

import com.syvonix.finochat.model.db.OrganizationUserWrapper

/**
 * 自定义排序-通讯录：按照rank由大到小排列
 */
object UserRankComparator : Comparator<OrganizationUserWrapper> {
    override fun compare(o1: OrganizationUserWrapper, o2: OrganizationUserWrapper): Int {
        return when {
            o1.user.rank < o2.user.rank -> 1
            o1.user.rank > o2.user.rank -> -1
            else -> 0
        }
    }
}
