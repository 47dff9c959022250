/*
 * Lets the user pick members of one Tag, passed under EXTRA_DATA, with the ids under
 * EXTRA_DATA_SELECTED preselected. The list adapter shows the members and reports each check or
 * uncheck through EventCallback. The horizontal avatar adapter holds the selected ids, which drive
 * the confirm count, the select-all state and the result. Confirming returns RESULT_OK with the
 * tag name and those ids, which TagsMiddleActivity reads back under these same extra keys.
 */
package com.syvonix.finochat.netdisk.tagselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.model.contact.Tag
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.adapter.FileTagsAvatarAdapter
import com.syvonix.finochat.netdisk.tagselector.adapter.FileTagsSelectorAdapter
import com.jakewharton.rxbinding2.view.RxView
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class TagsSelectorActivity : BaseActivity(), FileTagsSelectorAdapter.EventCallback {

    companion object {

        const val EXTRA_DATA = "EXTRA_DATA"

        const val EXTRA_DATA_SELECTED = "EXTRA_DATA_SELECTED"

        const val EXTRA_TAG_NAME = "EXTRA_TAG_NAME"

        const val EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST"

    }

    /**
     * Read once on first use and cast to Tag, which initData and clickSubmitButton both depend on.
     */
    private val data by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra<Parcelable>(EXTRA_DATA) as Tag
    }

    private val preSelected by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringArrayListExtra(EXTRA_DATA_SELECTED)
    }

    /**
     * Member count of the tag, compared with the avatar count to decide whether select-all is
     * checked.
     */
    private var itemSize = 0

    private lateinit var selectorAdapter: FileTagsSelectorAdapter

    private val avatarAdapter by lazy(LazyThreadSafetyMode.NONE) {
        FileTagsAvatarAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fc_activity_tags_selector)
        initToolBar(findViewById<Toolbar>(R.id.toolbar))

        initView()

        // Both adapters must exist before initData fills them; selectorAdapter is lateinit and
        // would throw if it were read first.
        initSelectorAdapter()
        initAvatarView()

        initData()
    }

    private fun initData() {
        // Both adapters start from preSelected, so the confirm count and the select-all state
        // match the ids the caller passed in.
        val list = data.members as ArrayList<Friend>

        itemSize = list.size

        selectorAdapter.setData(list, preSelected)
        avatarAdapter.addAll(preSelected, false)

        refreshConfirmButton()
        setSelectAllCheckBox()
    }

    private fun initView() {
        RxView.clicks(findViewById<Button>(R.id.btnConfirm)).compose(bindToLifecycle())
                .throttleFirst(6, TimeUnit.SECONDS)
                .subscribe {
                    clickSubmitButton()
                }

        RxView.clicks(findViewById<RelativeLayout>(R.id.rlSelectAll)).compose(bindToLifecycle()).subscribe {
            clickSelectAllLayout()
        }
    }

    private fun clickSelectAllLayout() {
        // Toggles on the checkbox's current state. A checked box clears both adapters, and an
        // unchecked one selects every member and fills the avatar list with each member's toFcid.
        // Here the checkbox is set directly rather than through setSelectAllCheckBox.
        val checked = findViewById<CheckBox>(R.id.cbSelectAll).isChecked
        if (checked) {
            selectorAdapter.selectNothing()
            avatarAdapter.clear()
            findViewById<CheckBox>(R.id.cbSelectAll).isChecked = false
        } else if (!checked) {
            selectorAdapter.selectAll()
            selectorAdapter.getAll()?.let { all ->
                avatarAdapter.addAll(ArrayList<String>().also {
                    list -> all.forEach { friend -> list.add(friend.toFcid) }
                }, true)
            }
            findViewById<CheckBox>(R.id.cbSelectAll).isChecked = true
        }

        refreshConfirmButton()
    }

    private fun clickSubmitButton() {
        // The tag name and the avatar adapter's ids become the entry that TagsMiddleActivity
        // stores under that name.
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_TAG_NAME, data.tag)
                .putStringArrayListExtra(EXTRA_RESULT_LIST, avatarAdapter.get()))
        finish()
    }

    private fun initSelectorAdapter() {
        selectorAdapter = FileTagsSelectorAdapter(this)
        selectorAdapter.setHasStableIds(true)
        // This activity receives onItemSelected and onItemUnselected from the adapter.
        selectorAdapter.callback = this

        findViewById<RecyclerView>(R.id.rvSelect).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvSelect).adapter = selectorAdapter

    }

    private fun initAvatarView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        findViewById<RecyclerView>(R.id.rvSelectedChats).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvSelectedChats).adapter = avatarAdapter
    }

    override fun onItemSelected(userId: String): Boolean {
        avatarAdapter.add(userId)
        refreshConfirmButton()
        setSelectAllCheckBox()
        // Always returns true, so every selection is accepted; each change also refreshes the
        // button and the select-all state.
        return true
    }

    override fun onItemUnselected(userId: String) {
        avatarAdapter.remove(userId)
        refreshConfirmButton()
        setSelectAllCheckBox()
    }

    private fun refreshConfirmButton() {
        val button = findViewById<Button>(R.id.btnConfirm)
        val count = avatarAdapter.itemCount

        // Disabled at zero; the text fills confirm_with_count with the count, e.g. 2 for two ids.
        button.isEnabled = count > 0
        button.text = String.format(getString(R.string.confirm_with_count), count)
    }

    private fun setSelectAllCheckBox() {
        // Checked only when every member is selected, e.g. 4 of 4. A tag with no members and no
        // selections also shows as checked, since 0 equals 0.
        findViewById<CheckBox>(R.id.cbSelectAll).isChecked = avatarAdapter.itemCount == itemSize
    }
}
