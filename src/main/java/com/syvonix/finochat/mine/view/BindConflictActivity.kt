/*
 * Shows the two accounts of a bind conflict and lets the user bind anyway. A fragment opens the
 * screen through start, passing the conflict as JSON and a keycloak token. onCreate parses that
 * JSON into a BindConflict and fills the old and new avatar, name and phone views. The button
 * posts BindParam("cover", token) behind a loading dialog. On success it saves the returned id
 * into the session credentials and finishes with RESULT_OK. On failure it logs the error and stays
 * open.
 */
package com.syvonix.finochat.mine.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.mine.model.BindConflict
import com.syvonix.finochat.mine.model.BindParam
import com.syvonix.finochat.mine.model.BindResult
import com.syvonix.finochat.mine.rest.bindApi
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.views.LoadingDialog
import com.makeramen.roundedimageview.RoundedImageView

import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable

class BindConflictActivity : BaseActivity() {
    companion object {
        private const val ERR = "ERR"
        private const val KEY_CLOAK_TOKEN = "KEY_CLOAK_TOKEN"

        /**
         * Both extras must be present, because onCreate dereferences the parsed ERR JSON without a
         * null check. The caller only receives RESULT_OK for this requestCode after a successful
         * bind.
         */
        fun start(fragment: Fragment, errJson: String, keyCloakToken: String, requestCode: Int) {
            fragment.startActivityForResult(
                    Intent(fragment.context, BindConflictActivity::class.java)
                            .putExtra(ERR, errJson)
                            .putExtra(KEY_CLOAK_TOKEN, keyCloakToken), requestCode
            )
        }
    }

    /**
     * A null or blank id changes nothing. Otherwise the id is put into the payload map under
     * keycloakId, and the same homeServerConfig is then passed to replaceCredentials so that it is
     * stored. This needs a current session, because the `!!` throws if there is none.
     */
    private fun saveKeyCloakId(keycloakId: String?) {
        if (keycloakId.isNullOrBlank()) {
            return
        }
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val homeServerConfig = session.homeServerConfig
        val credentialsMap = homeServerConfig.credentials.payload

        credentialsMap["keycloakId"] = keycloakId

        ServiceFactory.getInstance().sessionManager.loginStorage.replaceCredentials(homeServerConfig)
    }

    /**
     * Built on first use, which is the first button press, and without locking.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(this, getString(R.string.logging_in)) }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_conflict)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)

        val conflict = gson.fromJson(intent.getStringExtra(ERR), BindConflict::class.java)

        ImageLoaders.userAvatarLoader().loadByUserId(this, conflict.old.fcid, findViewById<RoundedImageView>(R.id.avatarCurr))
        findViewById<TextView>(R.id.nameCurr).text = conflict.old.name
        // When the phone is blank, the description view keeps whatever text the layout gave it.
        if (conflict.old.phone.isNotBlank()) {
            findViewById<TextView>(R.id.description).text = "手机号：" + conflict.old.phone
        }

        ImageLoaders.userAvatarLoader().loadByUserId(this, conflict.new.fcid, findViewById<RoundedImageView>(R.id.avatarConflict))
        findViewById<TextView>(R.id.nameConflict).text = conflict.new.name
        if (conflict.new.phone.isNotBlank()) {
            findViewById<TextView>(R.id.descriptionConflict).text = "手机号：" + conflict.new.phone
        }

        findViewById<Button>(R.id.button).setOnClickListener {

            val keycloakToken = intent.getStringExtra(KEY_CLOAK_TOKEN)
            loadingDialog.show()
            val result: Observable<BindResult> = bindApi.bind(BindParam("cover", keycloakToken))
            // bindUntilEvent ends the stream at DESTROY, so neither callback runs on a destroyed
            // activity.
            result.bindUntilEvent(this@BindConflictActivity, ActivityEvent.DESTROY).asyncIO()
                    .subscribe({
                        loadingDialog.dismiss()
                        // The dialog is dismissed first, then the id is saved before the result is
                        // set and the activity finishes.
                        saveKeyCloakId(it.id)

                        Toast.makeText(this@BindConflictActivity, "绑定成功", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }, {
                        Log.e("BindConflictActivity", it, "bindApi.bind")
                        loadingDialog.dismiss()

                        Toast.makeText(this@BindConflictActivity, "绑定失败", Toast.LENGTH_SHORT).show()
                    })
        }

    }
}
