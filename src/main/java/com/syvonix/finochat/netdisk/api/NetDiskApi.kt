package com.syvonix.finochat.netdisk.api

import com.alibaba.android.arouter.facade.template.c

import k.b.b0

interface NetDiskApi : c {
    /**
     * Star-projected result type: callers must cast elements before using them.
     */
    fun getPrivateFiles(): b0<*>
}
