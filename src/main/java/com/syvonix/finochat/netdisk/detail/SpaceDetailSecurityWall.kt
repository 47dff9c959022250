/*
 * Shows the screen for editing a space file's security wall and saves it. start puts the file and
 * a group flag into the intent. onCreate reads them back and attaches a SecurityWallFragment only
 * when the earlier checks pass. The toolbar's complete item calls putSecurityWall, which reads the
 * model from that fragment and checks that any password has six characters. It then sends the
 * model to the net disk API and, on success, posts a refresh event and closes the screen.
 */
package com.syvonix.finochat.netdisk.detail

import android.os.Parcelable
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.SecurityWallBody
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.netDiskApi
import com.syvonix.finochat.netdisk.securityWall.SecurityWallFragment
import com.syvonix.finochat.repository.eventbus.SpaceFileSecurityWallRefreshEvent
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace

class SpaceDetailSecurityWall : BaseActivity() {

    companion object {
        private const val ARG_SPACE_FILE = "ARG_SPACE_FILE"
        private const val ARG_SPACE_IS_GROUP = "ARG_SPACE_IS_GROUP"

        @JvmStatic
        fun start(context: Context, spaceFile: SpaceFile, isGroup: Boolean = false) {
            val intent = Intent(context, SpaceDetailSecurityWall::class.java)
                .putExtra(ARG_SPACE_FILE, spaceFile as Parcelable)
                .putExtra(ARG_SPACE_IS_GROUP, isGroup)
            context.startActivity(intent)
        }
    }

    /**
     * The intent is read once, on first access, which happens during onCreate.
     */
    val file by lazy { intent.getParcelableExtra<SpaceFile>(ARG_SPACE_FILE) }
    /**
     * This stays unset whenever onCreate returns early, and putSecurityWall checks for that before
     * using it.
     */
    private lateinit var mFragment: SecurityWallFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_space_detail_security_wall)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, SecurityWallReplace.replace(getString(R.string.secret_wall)))
        // The security wall can only be edited by the owner of a private, non-group file of a supported type
        if (!file.public) {
            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
            if (file.owner != session.myUserId) return
            if (file.type == "m.text" ||
                file.type == "m.url" ||
                file.type == "m.audio" ||
                file.type == "m.location"
            ) return
            if (intent.getBooleanExtra(ARG_SPACE_IS_GROUP, false)) return
            // After the activity is recreated, the fragment manager has already restored the
            // fragment under this tag, so it is reused instead of a second copy being added to the
            // container.
            val restored = supportFragmentManager.findFragmentByTag(SecurityWallFragment::class.java.name)
            if (restored is SecurityWallFragment) {
                mFragment = restored
                return
            }
            mFragment = SecurityWallFragment().setSpaceFile(file)
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragmentContainer, mFragment, SecurityWallFragment::class.java.name)
            }.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.complete -> putSecurityWall()
        }
        // Returning true for every item marks any selection as handled, including ones not listed.
        return true
    }

    private fun putSecurityWall() {
        // Without a fragment there is no model to read, so pressing complete does nothing.
        if (!::mFragment.isInitialized) return
        val securityWallModel = mFragment.getSecurityWallModel()
        if (securityWallModel != null) {
            // An empty or null password skips the length rule. For example, "12345" shows the
            // toast and stops, while "123456" goes on to the request.
            if (!TextUtils.isEmpty(securityWallModel.password)) {
                val password = securityWallModel.password
                if (password?.length != 6) {
                    Toast.makeText(this, "请输入6位访问密码", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        netDiskApi.putSecurityWall(
            file.netdiskID,
            SecurityWallBody(securityWallModel, file.owner)
        )
            .asyncIO()
            .subscribe({
                Toast.makeText(this, R.string.fc_set_succeed, Toast.LENGTH_SHORT).show()
                // The event carries the netdiskID and the new model, so listeners can update that
                // file.
                SpaceFileSecurityWallRefreshEvent(file.netdiskID, securityWallModel).post()
                finish()
            }, {
                // On failure the screen stays open with its edits, so the user can try again.
                Toast.makeText(this, R.string.fc_set_failed, Toast.LENGTH_SHORT).show()
            })
    }
}
