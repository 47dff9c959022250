/*
 * Declares an empty fragment whose behavior all comes from BaseFragment.
 */
package com.syvonix.finochat.finosearch.ui

import com.syvonix.finochat.modules.base.BaseFragment

class NetDiskSearchFragment : BaseFragment() {
}
