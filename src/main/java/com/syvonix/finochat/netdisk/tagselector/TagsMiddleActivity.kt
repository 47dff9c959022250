/*
 * Shows contacts grouped by the keys found in their rooms' account data, and collects the member
 * ids chosen in TagsSelectorActivity for each tag. onCreate seeds selectedTagSet from an optional
 * TagsModel cache and hands that map to TagsListAdapter. It then loads the groups and registers a
 * listener that reloads them on every room tag event. Each RESULT_OK for EXTRA_REQ_CODE_TO_TAGS
 * stores the returned id list under its tag name and passes the new count to the adapter. On back,
 * a non-empty selectedTagSet is returned wrapped in a TagsModel, while an empty one just closes
 * the screen.
 */
package com.syvonix.finochat.netdisk.tagselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.adapter.TagsListAdapter
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.listeners.MXEventListener

class TagsMiddleActivity : BaseActivity() {

    companion object {

        /**
         * Key of the optional TagsModel that onCreate reads to restore earlier choices.
         */
        const val EXTRA_TAG_CACHE = "EXTRA_TAG_CACHE"

        /**
         * Key under which onBackPressed returns the TagsModel holding every choice.
         */
        const val EXTRA_RESULT_LIST_MODEL = "EXTRA_RESULT_LIST_MODEL"

        const val EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST"

        /**
         * Only results carrying this request code are handled in onActivityResult; other codes are
         * ignored.
         */
        const val EXTRA_REQ_CODE_TO_TAGS = 0x100

    }

    private lateinit var mAdapter: TagsListAdapter

    private val mDataHandler = ServiceFactory.getInstance().sessionManager.currentSession.dataHandler

    /**
     * Maps a tag name to its selected member ids; choosing the same tag again replaces its list
     * instead of merging into it.
     */
    private var selectedTagSet: HashMap<String, ArrayList<String>> = hashMapOf()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                EXTRA_REQ_CODE_TO_TAGS -> {
                    val tagName =
                            data.getStringExtra(TagsSelectorActivity.EXTRA_TAG_NAME)//EXTRA_TAG_NAME
                    val list = data.getStringArrayListExtra(TagsSelectorActivity.EXTRA_RESULT_LIST)
                    // The adapter receives only the count, e.g. 3 for three ids, while the full
                    // list overwrites any earlier entry for this tag name.
                    mAdapter.refresh(tagName, list.size)
                    selectedTagSet[tagName] = list
                }
            }
        }
    }

    override fun onBackPressed() {
        // With nothing chosen and nothing cached, no result is set, so the caller gets Android's
        // default RESULT_CANCELED.
        if (selectedTagSet.size == 0) {
            super.onBackPressed()
        } else {
            setResult(
                    Activity.RESULT_OK, Intent().putExtra(
                    EXTRA_RESULT_LIST_MODEL,
                    TagsModel(selectedTagSet)
            )
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_tags_middle_page)
        initToolBar(findViewById<Toolbar>(R.id.toolbar))

        // This must run before the adapter is built, because the adapter receives this map
        // reference and a later reassignment would leave it holding the old map. A cache whose map
        // is null falls back to an empty map.
        intent.getParcelableExtra<TagsModel>(EXTRA_TAG_CACHE)?.apply {
            selectedTagSet = map ?: hashMapOf()
        }

        mAdapter = TagsListAdapter(this, selectedTagSet)
        val rvTags = findViewById<RecyclerView>(R.id.rvTags)
        rvTags.layoutManager = LinearLayoutManager(this)
        rvTags.adapter = mAdapter

        refreshGroupByTag()

        // Paired with removeListener in onDestroy, so the listener is unregistered when the
        // activity goes away.
        mDataHandler.addListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDataHandler.removeListener(listener)
    }

    /**
     * Any room tag event reloads every group, not just the room named by roomId.
     */
    private val listener = object : MXEventListener() {
        override fun onRoomTagEvent(roomId: String?) {
            refreshGroupByTag()
        }
    }

    /**
     * Reads local contacts on the io scheduler, and doOnNext on that same thread files each friend
     * under every key of its room's accountData. A friend whose room has keys "a" and "b" lands in
     * both lists, and a friend whose room is not found is skipped. The map reaches the adapter
     * only in onComplete after observeOn, so it is read on the main thread once building has
     * finished. Errors only print a stack trace and leave the adapter unchanged.
     */
    fun refreshGroupByTag() {
        val friendsByTag = hashMapOf<String, MutableList<Friend>>()

        Observable.fromCallable { DbService.getLocalContacts() }
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    it.forEach { friend ->
                        mDataHandler.getRoom(friend.roomId, false)?.accountData?.keys?.forEach { key ->
                            if (friendsByTag[key] != null) {
                                friendsByTag[key]?.add(friend)
                            } else {
                                friendsByTag[key] = mutableListOf(friend)
                            }
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // nothing
                }, {
                    (it as java.lang.Throwable).printStackTrace()
                }, {
                    // Passes a new HashMap typed with read-only List values, together with the
                    // current selections.
                    mAdapter.setData(HashMap<String, List<Friend>>(friendsByTag), selectedTagSet)
                })

    }

}
