/*
 * Lets the user pick several chat rooms and forward a payload to all of them. The room list
 * adapter and the selected-rooms strip share the same mSelectedList. The list reports picks and
 * removals through OnChangeListener, and this activity mirrors them into the strip and refreshes
 * the send button against mRoomsTotal. Summaries load on an IO thread during onCreate. A search
 * screen can return room ids that rebuild the selection.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.ForwardMultipleAdapter
import com.syvonix.finochat.finocontacts.contact.forward.adapter.ForwardSelectedRoomsAdapter
import com.syvonix.finochat.finocontacts.contact.forward.adapter.OnChangeListener
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_activity_forward_multiple.*

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

class ForwardMultipleActivity : BaseActivity(), OnChangeListener {

    companion object {
        private const val FORWARD_KEY_BASE_MODEL = "FORWARD_KEY_BASE_MODEL"
        private const val REQ_SEARCH_RESULT = 256

        /**
         * With a request code the activity starts for a result; without one it starts plainly. A
         * null activity does nothing.
         */
        fun start(activity: Activity?, payload: BaseForwardModel, integer: Int?) {
            if (activity == null) {
                return
            }
            val intent = Intent(activity, ForwardMultipleActivity::class.java)
            intent.putExtra(FORWARD_KEY_BASE_MODEL, payload)
            integer?.let {
                activity.startActivityForResult(intent, integer)
            } ?: activity.startActivity(intent)
        }
    }

    private lateinit var mSelectedAdapter: ForwardSelectedRoomsAdapter
    private var mRoomsTotal = 0
    private val mStore: IMXStore
    private val mSelectedList = ArrayList<RoomSummary>()
    /**
     * Created on first use with this activity as both context and change listener. It receives the
     * shared mSelectedList, so the list's checked state and the strip read the same selection.
     */
    private val mRoomsListAdapter: ForwardMultipleAdapter by lazy(LazyThreadSafetyMode.NONE) { ForwardMultipleAdapter(this, this, mSelectedList) }

    /**
     * Read once when the activity is constructed. The non-null assertion throws if no session is
     * open at that point.
     */
    init {
        mStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // A search result clears the strip and looks up each returned room id in the store. It
        // drops ids with no stored summary and summaries already selected, then adds the rest. For
        // example, if ids A, B and C come back and B has no summary, only A and C are added.
        if (requestCode == REQ_SEARCH_RESULT) {
            data?.let {
                mSelectedAdapter.clear()
                val array = it.getStringArrayListExtra("FORWARD_MULTI_SEARCH_RESULT_USERNAME")
                array
                    .mapNotNull { roomId ->
                        mStore.getSummary(roomId)
                    }
                    .filter { summary ->
                        !mSelectedList.contains(summary)
                    }
                    .forEach { summary ->
                        onAdded(summary)
                    }
                // Redraws the room list so its checked rows match the rebuilt selection.
                mRoomsListAdapter.notifyDataSetChanged()
            } ?: run {
                // An OK result without data makes this activity report OK to its own caller and
                // close.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onAdded(summary: RoomSummary) {
        mSelectedAdapter.addSummary(summary)
        // Keeps the newest pick visible in the strip and updates the button's count.
        candidateContainer.smoothScrollToLast(list = mSelectedList)
        candidateContainer.refreshButtonView(mSelectedList, total = mRoomsTotal)
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_forward_multiple)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.select_multiple_chats)
        roomsList.layoutManager = LinearLayoutManager(this)
        roomsList.adapter = mRoomsListAdapter
        roomsList.setWillNotDraw(false)

        mSelectedAdapter = ForwardSelectedRoomsAdapter(context = this, selectedList = mSelectedList)
        // Tapping a chip does not remove it from the strip directly. It unselects the room in the
        // list adapter instead.
        mSelectedAdapter.listener = (object : ForwardSelectedRoomsAdapter.OnItemClickListener {
            override fun onItemClick(roomSummary: RoomSummary, position: Int) {
                mRoomsListAdapter.unSelect(roomSummary)
            }
        })

        candidateContainer.setAdapter(mSelectedAdapter)
        candidateContainer.setButtonListener(View.OnClickListener {
            // Room ids are taken in selection order and written into the payload this activity was
            // started with. The confirmation fragment then opens in multi mode.
            val items = ArrayList(mSelectedList.map { it.roomId })
            val model = intent.getParcelableExtra<Parcelable>(FORWARD_KEY_BASE_MODEL)!! as BaseForwardModel
            model.setRooms(items)
            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, model, null)
        })
        searcher.setOnClickListener {
            val model = intent.getParcelableExtra<Parcelable>(FORWARD_KEY_BASE_MODEL)!! as BaseForwardModel
            // Passes the current selection so the search screen starts from it.
            ForwardMultipleSearchActivity.startForResult(this, REQ_SEARCH_RESULT, model, mSelectedList)
        }

        // Loads favourite and common non-archived summaries off the main thread. Binding to the
        // lifecycle drops the result once the activity is gone. Errors are only printed.
        Observable
            .fromCallable {
                val roomsSummaryLoader = RoomSummaryUtils.loadRoomSummaries(
                    ServiceFactory.getInstance().sessionManager.currentSession!!
                )
                roomsSummaryLoader.getFavouriteAndCommonSummariesNoneArchived()
            }
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { summaries ->
                mRoomsListAdapter.setData(summaries, itemMoved = true)
                // mRoomsTotal is set only here, so until loading finishes the button is refreshed
                // against a total of 0.
                mRoomsTotal = summaries.size
                candidateContainer.refreshButtonView(mSelectedList, total = mRoomsTotal)
            }, Consumer {
                (it as java.lang.Throwable).printStackTrace()
            })
    }

    override fun onRemoved(summary: RoomSummary) {
        mSelectedAdapter.removeSummary(summary)
        candidateContainer.refreshButtonView(mSelectedList, total = mRoomsTotal)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes again on return, for example after the confirmation fragment or search screen.
        candidateContainer.refreshButtonView(mSelectedList, total = mRoomsTotal)
    }

}
