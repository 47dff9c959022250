/*
 * Generic activity that shows one fragment, chosen by intent extras, under a toolbar that serves
 * as the action bar with an up button. The fragment is named either by class name
 * (EXTRA_FRAGMENT_NAME) or by an ARouter route (EXTRA_FRAGMENT_ROUTER), and the same string is its
 * transaction tag. onCreate adds the fragment through initFragment and onCreateFragment only when
 * no fragment with that tag exists yet, so a fragment the manager restores after recreation is not
 * added twice. The companion start helpers build the intent; subclasses override onCreateFragment
 * to supply their own fragment.
 */
package com.syvonix.finochat.modules.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdkcommon.R

open class FragmentContainerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_fragment_container)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        intent.getStringExtra(EXTRA_TITLE)?.let {
            title = it
        }

        // The class name takes precedence over the route here, matching the tag used in
        // initFragment.
        val existing = supportFragmentManager.findFragmentByTag(fragment ?: fragmentRoute)
        if (existing == null) {
            initFragment(savedInstanceState)
        }
    }

    /**
     * A class name is instantiated directly with the arguments; otherwise the route is resolved
     * through ARouter with the arguments attached and the result is cast to Fragment, so a route
     * that yields no Fragment throws.
     */
    open fun onCreateFragment(savedInstanceState: Bundle?, arguments: Bundle?): Fragment {
        return fragment?.let {
            Fragment.instantiate(this, it, arguments)
        } ?: ARouter.getInstance().build(fragmentRoute).apply {
            this.with(arguments)
        }.navigation() as Fragment
    }

    /**
     * The arguments come from the EXTRA_ARGS bundle and may be null.
     */
    open fun initFragment(savedInstanceState: Bundle?) {
        val fragment =
            onCreateFragment(savedInstanceState, intent.getBundleExtra(EXTRA_ARGS))
        supportFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, fragment, this.fragment ?: fragmentRoute)
            .commit()
    }

    protected val fragment: String?
        get() = intent.getStringExtra(EXTRA_FRAGMENT_NAME)

    protected val fragmentRoute: String?
        get() = intent.getStringExtra(EXTRA_FRAGMENT_ROUTER)

    companion object {
        const val EXTRA_FRAGMENT_NAME = "fragment"
        const val EXTRA_FRAGMENT_ROUTER = "fragmentRouter"
        const val EXTRA_TITLE = "title"
        const val EXTRA_ARGS = "args"

        // Launches in the caller's task without extra flags; the title and args extras are put
        // even when they are null.
        @JvmStatic
        fun start(context: Context, fragment: String, title: String? = null, args: Bundle? = null) {
            context.startActivity(Intent(context, FragmentContainerActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_NAME, fragment)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ARGS, args)
            )
        }

        @JvmStatic
        fun startForResult(context: Context,
                           fragment: String,
                           title: String? = null,
                           args: Bundle? = null,
                           requestCode: Int) {
            // The context must be an Activity, since the result is delivered to it.
            ActivityCompat.startActivityForResult(
                    context as Activity,
                    Intent(context, FragmentContainerActivity::class.java)
                            .putExtra(EXTRA_FRAGMENT_NAME, fragment)
                            .putExtra(EXTRA_TITLE, title)
                            .putExtra(EXTRA_ARGS, args),
                    requestCode,
                    null)
        }

        // Adds FLAG_ACTIVITY_NEW_TASK so the screen can be opened from a context that is not an
        // activity.
        @JvmStatic
        fun startRoute(context: Context, fragmentRouter: String, title: String? = null, args: Bundle? = null) {
            context.startActivity(Intent(context, FragmentContainerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_FRAGMENT_ROUTER, fragmentRouter)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ARGS, args)
            )
        }
    }
}
