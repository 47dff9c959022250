/*
 * Lets the user choose the app language (system default, simplified Chinese or English) and saves
 * the choice as "language_select" in the "pref_persist" preferences. On create, the saved value
 * decides which switch starts checked. All three switches share one listener that keeps exactly
 * one of them checked. Tapping a row toggles its switch. Confirming shows a dialog, and accepting
 * it saves the choice, relaunches the app and ends the current process.
 */
package com.syvonix.finochat.mine.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.modules.base.BaseActivity
import kotlinx.android.synthetic.main.activity_language_manage.*

class LanguageSettingsActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    companion object {
        private const val TAG =
            "LanguageSettingsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_manage)
        setSupportActionBar(toolbar as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The listeners are attached before the initial state is set, so the assignments below
        // already go through onCheckedChanged. Each branch leaves one switch on, so the listener
        // ends up with the same state.
        system_select.setOnCheckedChangeListener(this)
        sp_china_select.setOnCheckedChangeListener(this)
        english_select.setOnCheckedChangeListener(this)
        val sharedPreferences = getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
        // A missing key returns "", and any value other than "en" or "zh_simple" falls through to
        // the system option.
        val language = sharedPreferences.getString("language_select", "")
        if (language == "en") {
            english_select.isChecked = true
            system_select.isChecked = false
            sp_china_select.isChecked = false
        } else if (language == "zh_simple") {
            sp_china_select.isChecked = true
            system_select.isChecked = false
            english_select.isChecked = false
        } else {
            system_select.isChecked = true
            sp_china_select.isChecked = false
            english_select.isChecked = false
        }
        confirm_language_select.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val lg : String
                // The choice is read at click time and captured in the dialog's handler. The
                // mapping is: system gives "", Chinese gives "zh_simple", and anything else gives
                // "en".
                lg = if (system_select.isChecked) {
                    ""
                } else if (sp_china_select.isChecked) {
                    "zh_simple"
                } else {
                    "en"
                }
                val dialog = AlertDialog.Builder(this@LanguageSettingsActivity)
                dialog.setMessage(R.string.application_restart_advisory)
                dialog.setTitle(getString(R.string.switch_language_reminders))
                dialog.setPositiveButton(getString(R.string.confirm), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        val editor = getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit()
                        editor.putString("language_select", lg)
                        // commit writes synchronously, which matters because the process is killed
                        // a few lines later. With apply, the write could still be pending when the
                        // process ends.
                        editor.commit()
                        // Relaunch the app and kill this process so the new language is applied
                        val intent = packageManager.getLaunchIntentForPackage(packageName)
                        // The !! throws if the package has no launcher activity.
                        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        Process.killProcess(Process.myPid())
                    }
                })
                dialog.setNegativeButton(getString(R.string.fc_cancel), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }

                })

                dialog.show()
            }
        })
        system_language.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Tapping the row of the switch that is already checked unchecks it. The listener
                // then finds no other switch checked and rechecks it, so the selection stays put.
                system_select.isChecked = !system_select.isChecked
            }
        })
        simplified_chinese.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                sp_china_select.isChecked = !sp_china_select.isChecked
            }
        })
        english_settings.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                english_select.isChecked = !english_select.isChecked
            }

        })
    }

    // Keeps exactly one language option checked
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The listener ignores events that carry no source view.
        if (buttonView == null) {
            return
        }
        // Example: checking English while system is on runs the English branch, which unchecks
        // system. That change re-enters here through the system branch with system unchecked;
        // English is already checked, so nothing more changes.
        if (buttonView.id == system_select.id) {
            if (system_select.isChecked) {
                sp_china_select.isChecked = false
                english_select.isChecked = false
            } else {
                // Unchecking the only checked option forces it back on, so the user can only
                // change the selection by picking another option.
                if (!sp_china_select.isChecked && !english_select.isChecked) {
                    system_select.isChecked = true
                }
            }
        } else if (buttonView.id == sp_china_select.id) {
            if (sp_china_select.isChecked) {
                system_select.isChecked = false
                english_select.isChecked = false
            } else {
                if (!system_select.isChecked && !english_select.isChecked) {
                    // This is the same re-check rule as for the system switch, applied to
                    // simplified Chinese.
                    sp_china_select.isChecked = true
                }
            }
        } else if (buttonView.id == english_select.id) {
            if (english_select.isChecked) {
                system_select.isChecked = false
                sp_china_select.isChecked = false
            } else {
                if (!system_select.isChecked && !sp_china_select.isChecked) {
                    // This is the same re-check rule, applied to English.
                    english_select.isChecked = true
                }
            }
        }
    }

}
