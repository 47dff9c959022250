/*
 * Shows the paged history of operations recorded for one net-disk file, which the launching intent
 * supplies. onCreate binds each TraceRecord to a row with three parts: a rounded bar colored by
 * the record's Operation, a sentence naming the room or the forward target in bold, and the
 * operator's name with a timestamp. Pages come from baseNetDiskApi.getTrace through asyncIO. Page
 * 0 replaces the adapter data and resets the scroll listener, and later pages are appended as the
 * user scrolls.
 */
package com.syvonix.finochat.netdisk.detail

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.graphics.gradient
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.text.SpannableContext
import com.syvonix.finochat.components.text.or
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.TraceRecord
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import java.text.SimpleDateFormat
import java.util.Locale
import org.jetbrains.anko.dip

class SpaceDetailOperationMonitorViewActivity : BaseActivity() {

    companion object {
        const val EXTRA_DATA_SPACE_FILE = "EXTRA_DATA_SPACE_FILE"
        const val TAG = "SpaceDetailOperati"
    }

    /**
     * Read lazily, so the intent extra is first touched when loadRecord requests page 0.
     */
    private val file by lazy {
        intent.getParcelableExtra<SpaceFile>(EXTRA_DATA_SPACE_FILE)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_space_detail_operation_monitor_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Created once and shared by every row binding; it yields date and 24-hour time joined by
        // a comma.
        val format = SimpleDateFormat("yyyy/MM/dd,HH:mm", Locale.getDefault())
        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        val adapter = BaseAdapter<TraceRecord>()
        adapter.item(R.layout.item_trace_record, { data, _ ->
            itemView.findViewById<View>(R.id.leading).background = gradient {
                shape = 0
                cornerRadius = recyclerview.context.dip(4).toFloat()
                // Operation.valueOf throws IllegalArgumentException when data.operation is not the
                // exact name of an Operation constant.
                setColor(Color.parseColor(Operation.valueOf(data.operation).color))
            }

            // Resolves a room id to its display name, or null if the room is unknown
            val operateRoomName: (String?) -> String? = { roomId ->
                ServiceFactory.getInstance().sessionManager
                    .currentSession!!.dataHandler.getRoom(roomId, false)?.let {
                        RoomUtils.getRoomDisplayName(this@SpaceDetailOperationMonitorViewActivity, ServiceFactory.getInstance().sessionManager.currentSession, it)
                    }
            }
            val currentUsername = operateRoomName(data.roomId).or(getString(R.string.security_disk))
            // Only the first forward target is resolved; takeIf keeps get(0) from running on an
            // empty list.
            val forwardUsername = operateRoomName(data.forwardSpaceId?.takeIf { it.isNotEmpty() }?.get(0))

            itemView.findViewById<TextView>(R.id.record).text = with(SpannableContext()) {
                // The forward sentence needs both a FORWARD operation and a non-empty resolved
                // target name. For example, three forward ids show the first room's name plus the
                // extra-rooms suffix. Otherwise the generic sentence with the operation's desc is
                // used.
                if (data.operation == Operation.FORWARD.name && !forwardUsername.isNullOrEmpty()) {
                    +"文件从 " + span(StyleSpan(Typeface.BOLD), currentUsername) +
                            " 转发到 " + span(StyleSpan(Typeface.BOLD), +forwardUsername + if ((data.forwardSpaceId?.size
                                    ?: 0) > 1
                            ) "等房间" else "")
                } else {
                    +"在 " + span(StyleSpan(Typeface.BOLD), currentUsername) + " " + Operation.valueOf(data.operation).desc + "文件"
                }
            }
            // The operator is looked up in the current session, and the lookup may return null.
            itemView.findViewById<TextView>(R.id.info).text = StringBuilder()
                .append(ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getUser(data.operator)?.displayname)
                .append("  ").append(format.format(data.ts)).toString()
        })
        recyclerview.adapter = adapter
        // lateinit lets loadRecord's callback use the listener, which is built below; the callback
        // runs only after the request completes, by which time endless is assigned.
        lateinit var endless: EndlessRecyclerViewScrollListener
        val loadRecord: (Int) -> Unit = { page ->
            baseNetDiskApi.getTrace(file.netdiskID, page).asyncIO().subscribe({
                // The response's own page number, not the requested one, decides whether to
                // replace or append.
                if (it.page == 0) {
                    adapter.setData(it.data ?: emptyList())
                    endless.resetState()
                } else {
                    adapter.add(it.data ?: emptyList())
                    // An empty or null page tells the listener to stop requesting more.
                    endless.setHasMoreData(!it.data.isNullOrEmpty())
                }
            }) {
                Log.e(TAG, "getTrace", it)
            }
        }
        // The listener's page count is offset by one because page 0 is loaded directly below, so
        // listener page 0 fetches server page 1.
        endless = EndlessRecyclerViewScrollListener(recyclerview.layoutManager!!) { page, _, _ ->
            loadRecord(page + 1)
        }
        recyclerview.addOnScrollListener(endless)
        loadRecord(0)
    }
}
