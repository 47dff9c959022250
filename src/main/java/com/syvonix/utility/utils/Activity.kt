package com.syvonix.utility.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Closes the soft keyboard, whichever view of the activity has it.
 */
fun Activity.hideSoftInput() {
    val view = currentFocus ?: window.decorView
    val methodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    methodManager?.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideSoftInputOf")
fun hideSoftInput(activity: Activity) = activity.hideSoftInput()

/**
 * Makes the toolbar with that id the activity's action bar, then sets the action bar up with block.
 */
fun AppCompatActivity.setActionBar(@IdRes toolbarId: Int, block: ActionBar.() -> Unit = {}) {
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    supportActionBar?.block()
}

/**
 * Shows the fragment in the container, in place of the one there; returns the fragment.
 */
fun FragmentActivity.replaceFragment(@IdRes containerId: Int, fragment: Fragment): Fragment {
    supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    return fragment
}

/**
 * Adds the fragment to the container; returns the fragment.
 */
fun FragmentActivity.addFragment(@IdRes containerId: Int, fragment: Fragment): Fragment {
    supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
    return fragment
}
