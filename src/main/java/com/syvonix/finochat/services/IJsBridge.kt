package com.syvonix.finochat.services

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.template.c

interface IJsBridge : c {

    /**
     * Called with the web activity that hosts the page, plus a callback.
     */
    fun inject(webActivity: AppCompatActivity, callback: j.f.a.a.c)

}
