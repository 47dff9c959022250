/*
 * Lets the signed-in user change their display name, pre-filling an editable field with the
 * current name. The toolbar's complete item reads the trimmed input and rejects an empty value. It
 * closes without a request when the input matches the old name. Otherwise setDisplayName shows a
 * loading dialog and passes the name to the account manager. The callback hides the dialog, shows
 * a toast, and closes the screen only on success.
 */
package com.syvonix.finochat.mine.view

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.FinoCallBack
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.views.ClearableEditText
import com.syvonix.utility.views.LoadingDialog

class DisplayNameActivity : BaseActivity() {
    /**
     * Resolved once, when the activity object is constructed; the two !! operators throw if there
     * is no current session or no user on it.
     */
    private val user = ServiceFactory.getInstance().sessionManager.currentSession!!.myUser!!

    /**
     * Snapshot of the name taken in onCreate, used later to detect an unchanged submission.
     */
    private var userName: String? = null

    /**
     * Built on first show, after the activity exists as a context; NONE skips locking, so it
     * should only be touched from one thread.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(
            this,
            getString(R.string.setting_up)
        )
    }

    /**
     * The dialog stays up until one of the callbacks dismisses it; only onSuccess finishes the
     * screen, so after an error the user can edit and retry.
     */
    private fun setDisplayName(name: String) {
        loadingDialog.show()
        ServiceFactory.getInstance().accountManager.setDisplayName(name,
            object : FinoCallBack<Void> {
                override fun onError(errCode: Int, errMsg: String?) {
                    Toast.makeText(
                        this@DisplayNameActivity,
                        getString(R.string.nickname_modified_failed), Toast.LENGTH_SHORT
                    ).show()
                    loadingDialog.dismiss()
                }

                override fun onProgress(progress: Int, msg: String?) {
                }

                override fun onSuccess(data: Void?) {
                    Toast.makeText(
                        this@DisplayNameActivity,
                        getString(R.string.nickname_modified_successfully), Toast.LENGTH_SHORT
                    ).show()
                    loadingDialog.dismiss()
                    finish()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_displayname)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.finomine_change_display_name)
        userName = user.displayname
        val displayName = findViewById<ClearableEditText>(R.id.displayName)
        displayName.setText(userName)
        // The unset hint is applied only for a null name; an empty string name leaves the layout's
        // default hint.
        if (userName == null) displayName.hint = getString(R.string.finomine_un_set)
        // Puts the cursor after the existing name, or at 0 when the field is empty and shows the unset hint.
        displayName.setSelection(userName?.length ?: 0)

        // Returns true only for hardware Enter key events, so they are consumed; soft keyboard
        // actions usually arrive with a null event and fall through to default handling.
        displayName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.complete) {
            invalidateOptionsMenu()
            val displayName = findViewById<ClearableEditText>(R.id.displayName)
            // Trimming makes whitespace-only input count as empty, so "   " triggers the
            // empty-name toast.
            val name = displayName.text!!.trim().toString()
            if (name.isEmpty()) {
                Toast.makeText(
                    this@DisplayNameActivity,
                    getString(R.string.nickname_empty), Toast.LENGTH_SHORT
                ).show()
            } else {
                // Both sides are trimmed, so an old name " Ann" and input "Ann " count as the same
                // and no request is sent; a null old name never matches, so any non-empty input is
                // submitted.
                if (userName?.trim() == name) {
                    Toast.makeText(
                        this@DisplayNameActivity,
                        getString(R.string.same_old_nickname), Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    setDisplayName(name)
                }
            }
        }
        // The superclass result is returned for every item, including complete.
        return super.onOptionsItemSelected(item)
    }
}
