/*
 * Common activity base that fixes portrait orientation, applies the chosen language and theme, and
 * plays slide-in and slide-out transitions unless a subclass disables slide-back. Lifecycle
 * callbacks forward to a SlideManager created in onCreate. Back presses go first to visible
 * BaseFragments, and the home button goes through the same path. Stop and destroy disposers are
 * set up in onCreate for subclasses to bind work to.
 */
package com.syvonix.finochat.modules.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.syvonix.finochat.repository.ThemeKit
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.utils.KtAppUtils
import com.syvonix.utility.utils.hideSoftInput
import io.sellmair.disposer.onDestroy
import io.sellmair.disposer.onStop

@Suppress("INACCESSIBLE_TYPE")
open class BaseActivity : com.trello.rxlifecycle3.components.support.RxAppCompatActivity(), com.phantomvk.slideback.support.SlideManager.Conductor {

    companion object {
        /**
         * Runs once when the class is loaded, before any activity instance creates its views.
         */
        init {
            // 开启矢量图渲染
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * Created in onCreate after super; a subclass must call setContentView only after
     * super.onCreate, or onContentChanged will reach it before it is set.
     */
    private lateinit var slideManager: com.phantomvk.slideback.support.SlideManager

    /**
     * Both disposers are valid only after onCreate has run.
     */
    lateinit var onStopDisposer: io.sellmair.disposer.Disposer
    lateinit var onDestroyDisposer: io.sellmair.disposer.Disposer

    /**
     * Turns on the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home; a null
     * title leaves the current one in place.
     */
    fun initToolBar(toolbar: Toolbar, title: String? = null) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        title?.let {
            supportActionBar?.title = it
        }
    }

    @SuppressLint("PrivateApi")
    private fun isTranslucentOrFloating(): Boolean {
        var result = false
        try {
            val styleableRClass = Class.forName("com.android.internal.R\$styleable")
            val windowStyleableField = styleableRClass.getField("Window")
            val windowStyleable = windowStyleableField.get(null) as IntArray
            val a = obtainStyledAttributes(windowStyleable)
            try {
                val m = ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
                m.isAccessible = true
                result = m.invoke(null, a) as Boolean
                m.isAccessible = false
            } finally {
                a.recycle()
            }
        } catch (e: Exception) {

        }
        return result
    }

    /**
     * Subclasses override this to return true, which skips both the enter and exit slide
     * animations.
     */
    override fun slideBackDisable(): Boolean {
        return false
    }

    /**
     * On API 24 and above the context is wrapped by switchLanguage before it is attached; older
     * versions attach it unchanged.
     */
    override fun attachBaseContext(base: Context) {
        base.run {
            //设置语言
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.attachBaseContext(KtAppUtils.switchLanguage(this))
            } else {
                super.attachBaseContext(this)
            }
        }
    }

    /**
     * 重写父类的finish方法
     * 目的是更改默认的出栈动画
     */
    override fun finish() {
        // The override runs after super.finish so the exit animation replaces the default one.
        super.finish()
        if (!slideBackDisable()) {
            overridePendingTransition(0, R.anim.slide_out_right)
        }
    }

    /**
     * The value is forced non-null, so a null emission throws inside the observer; use observeOpt
     * for nullable data.
     */
    inline fun <reified T> LiveData<T>.observe(crossinline block: (T) -> Unit) {
        observe(this@BaseActivity, Observer { block(it!!) })
    }

    inline fun <reified T> LiveData<T?>.observeOpt(crossinline block: (T?) -> Unit) {
        observe(this@BaseActivity, Observer { block(it) })
    }

    /**
     * The extension observe compiles to the same JVM signature, so this one is renamed to avoid
     * the clash.
     */
    @JvmName("observeLiveData")
    fun <T> observe(liveData: LiveData<T>, block: (T) -> Unit) {
        liveData.observe(this, Observer { block(it) })
    }

    /**
     * Visible BaseFragments are asked in list order, and firstOrNull stops at the first one that
     * returns true, so later fragments are not asked. The keyboard is hidden either way, and the
     * activity's own handling runs only when no fragment consumes the press.
     */
    override fun onBackPressed() {
        val fmList = ArrayList<Fragment>()
        supportFragmentManager.fragments.forEach { item ->
            if (item.isVisible && item is BaseFragment) {
                fmList.add(item)
            }
        }
        val handller = fmList.firstOrNull { item ->
            item as BaseFragment
            item.onBackPressed()
        }
        var handled = handller != null
        this.hideSoftInput()
        if ( !handled ) {
            // try super
            super.onBackPressed()
        }
    }

    override fun onContentChanged() {
        super.onContentChanged()
        slideManager.onContentChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate; on API 26 this goes through the override below, which may
        // ignore it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        slideManager = com.phantomvk.slideback.support.SlideManager(this)
        if (!slideBackDisable()) {
            overridePendingTransition(R.anim.slide_in_right, 0)
        }
        onStopDisposer = this.onStop
        onDestroyDisposer = this.onDestroy
        ThemeKit.apply(this)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        slideManager.onEnterAnimationComplete()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation reuses onBackPressed so fragments get the same chance to intercept it.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        slideManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        slideManager.onResume()
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // On API 26 exactly, any orientation request is dropped when the window theme is
        // translucent or floating.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return
        }
        super.setRequestedOrientation(requestedOrientation)
    }

}
