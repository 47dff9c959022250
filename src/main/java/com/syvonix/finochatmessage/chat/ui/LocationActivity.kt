/*
 * Shows a single location on a map or lets the user pick one, depending on the mode string in the
 * launching intent. In view mode it draws a marker for the passed coordinates, offers navigation,
 * and opens an overflow sheet whose forward and favorite actions are gated by room and file rules.
 * In select mode, map taps, location updates and typed keywords all start POI searches that report
 * to onPoiSearched. Those results fill the list, and the adapter's "select" extra marks the chosen
 * row, which drives the camera and the single marker. The chosen Location is returned as a result,
 * and the MapView's lifecycle is forwarded from the activity's own callbacks.
 */
package com.syvonix.finochatmessage.chat.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.content.navigate
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.FavoriteOption
import com.syvonix.finochatmessage.chat.listener.ForwardOption
import com.syvonix.utility.utils.hideSoftInput
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import java.io.Serializable
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_location.*

import org.jetbrains.anko.toast
import org.gallarel.androidsdk.util.Log

/**
 * Implements the POI search listener so that every request made by poiSearch reports back to
 * onPoiSearched on this activity.
 */
class LocationActivity : BaseActivity(), PoiSearch.OnPoiSearchListener {

    private val eventId: String
        get() = intent.getStringExtra(EXTRA_EVENT_ID)

    /**
     * Only valid when the intent carries EXTRA_SPACE_FILE; showOptionMenu reads it only after
     * checking hasExtra.
     */
    private val file: SpaceFile
        get() = intent.getParcelableExtra(EXTRA_SPACE_FILE)

    /**
     * A new Location is built from the intent on each access; missing coordinates default to 0.0.
     */
    private val location: Location
        get() {
            val name: String = intent.getStringExtra(EXTRA_NAME)
            val address: String = intent.getStringExtra(EXTRA_ADDRESS)
            val latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0.0)
            val longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0)
            return Location(name, address, latitude, longitude)
        }

    /**
     * Falls back to VIEW when no mode extra is present; selectLocation() supplies SELECT, and any
     * other name makes Enum.valueOf throw.
     */
    private val mode: Mode
        get() {
            return Mode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: Mode.VIEW.name)
        }

    private val msgContent: String
        get() = intent.getStringExtra(EXTRA_MSG_CONTENT)

    private val msgType: String
        get() = intent.getStringExtra(EXTRA_MSG_TYPE)

    private val resourceId: String
        get() = intent.getStringExtra(EXTRA_RESOURCE_ID)

    private val roomId: String
        get() = intent.getStringExtra(EXTRA_ROOM_ID)

    private val userId: String
        get() = intent.getStringExtra(EXTRA_USER_ID)

    /**
     * The MapView is found on first access, so this must not be read before setContentView;
     * onCreate first touches it after the layout is set.
     */
    private val map: com.amap.api.maps2d.AMap by lazy {
        findViewById<MapView>(R.id.mapView).map
    }

    /**
     * Tracks only the select-mode marker, so setSelected can remove it before adding the next one;
     * the view-mode marker is never stored here.
     */
    private val markers = mutableListOf<Marker>()
    /**
     * Assigned only by initList, which runs in select mode; the complete menu item that reads it
     * is inflated only in that mode.
     */
    private lateinit var adapter: BaseAdapter<Location>
    /**
     * Stays null until a search returns at least one POI, then limits later keyword searches and
     * input tips to that POI's city.
     */
    private var myCity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mapView = findViewById<MapView>(R.id.mapView)
        // The MapView must receive onCreate with the saved state before the mode setup below adds
        // markers or moves the camera.
        mapView.onCreate(savedInstanceState)

        // Read once into a local, so the lambdas below compare against a single parsed value
        // instead of re-reading the intent.
        val mode = this.mode

        when (mode) {
            Mode.VIEW -> initLocationInfo(location)
            Mode.SELECT -> initLocationSelect()
        }
        setTitle(R.string.finosdkcommon_location)

        val uiSettings = map.uiSettings
        //不显示默认的定位按钮
        uiSettings.isMyLocationButtonEnabled = false
        //不显示默认的缩放按钮
        uiSettings.isZoomControlsEnabled = false

        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel))
        // The location style, refreshed every 2000 ms, is applied only after the phone-state and
        // location permissions are granted; view and select mode use different location types.
        checkPermissions(
            arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            {
                map.setMyLocationStyle(com.amap.api.maps2d.model.MyLocationStyle().apply {
                    interval(2000L)
                    myLocationType(if (mode == Mode.VIEW) 6 else 1)
                })
            }
        )
        // Does nothing but show a toast when neither GPS nor network location is on;
        // map.myLocation can be null before the first fix, in which case the tap only enables the
        // location layer.
        findViewById<ImageView>(R.id.locate).setOnClickListener {
            if (!isGPSOPen(this)) {
                toast(getString(R.string.gps_off))
                return@setOnClickListener
            }
            map.isMyLocationEnabled = true
            val myLocation = map.myLocation
            if (myLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(com.amap.api.maps2d.model.LatLng(myLocation.latitude, myLocation.longitude)))

                if (mode == Mode.SELECT) {
                    // A blank keyword with coordinates searches the area around the device, which
                    // refreshes the list and resets the selection to its first row.
                    poiSearch("", myCity, myLocation.latitude, myLocation.longitude)
                }
            }
        }
    }

    /**
     * View mode gets the overflow menu; select mode gets the complete item, relabelled with the
     * send string.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (mode == Mode.VIEW)
            menuInflater.inflate(R.menu.fc_menu_more, menu)
        else if (mode == Mode.SELECT) {
            menuInflater.inflate(R.menu.menu_complete, menu)
            menu.findItem(R.id.complete).title = getString(R.string.send)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.more) {
            showOptionMenu()
            return true
        }

        if (item.itemId == R.id.complete) {
            // Returns a result only when the selected index lies inside the list; for example,
            // with no results itemCount is 0 and 0 > 0 fails, so the activity stays open.
            if (adapter.run { itemCount > getSelected(this) }) {
                setResult(
                    RESULT_OK,
                    Intent().putExtra(EXTRA_LOCATION, adapter.getItem(getSelected(adapter)))
                )
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onPoiItemSearched(item: com.amap.api.services.core.PoiItem?, rcode: Int) {
    }

    /**
     * A code of 1000 converts each POI to a Location; any other code shows a toast and finishes
     * the activity, with 1804 getting a network-error message.
     */
    override fun onPoiSearched(result: PoiResult?, rcode: Int) {
        if (rcode == 1000) {
            val data: List<Location> = result!!.pois.map {
                Location(
                    name = it.title,
                    address = it.snippet,
                    latitude = it.latLonPoint.latitude,
                    longitude = it.latLonPoint.longitude
                )
            }

            if (result.pois.isNotEmpty()) {
                // The first POI's city becomes the scope for later keyword searches and tips.
                myCity = result.pois[0].cityName
            }

            // An empty result keeps the previous list and selection; a non-empty one replaces the
            // list and selects row 0, which moves the camera and the marker.
            if (data.isNotEmpty()) {
                adapter.setData(data)

                setSelected(adapter, 0)
            }
        } else {
            if (rcode == 1804) {
                toast("网络请求异常，请检查网络连接后重试")
            } else {
                toast("failed:$rcode")
            }
            finish()
        }
    }

    internal fun getSelected(adapter: BaseAdapter<Location>): Int {
        // A missing or non-Int "select" extra counts as row 0.
        return adapter.extras["select"] as? Int ?: 0
    }

    /**
     * Rebinds both the old and the new row so the check mark moves; for example, going from 2 to 0
     * notifies rows 2 and 0. It then recentres the camera and swaps the marker, leaving exactly
     * one entry in markers.
     */
    internal fun setSelected(adapter: BaseAdapter<Location>, position: Int) {
        val old = getSelected(adapter)
        adapter.extras["select"] = position
        adapter.notifyItemChanged(old)
        adapter.notifyItemChanged(position)
        val item = adapter.getItem(position)
        map.moveCamera(CameraUpdateFactory.newLatLng(item.latLng()))

        markers.forEach { it.remove() }
        markers.clear()
        map.addMarker(MarkerOptions().apply {
            position(item.latLng())
            title(item.name)
        }).apply {
            markers.add(this)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    /**
     * Builds the select-mode result list; the same adapter is set on the RecyclerView and stored
     * in the activity field so menu handling can reach it.
     */
    private fun initList() {
        search_list.apply {
            layoutManager = LinearLayoutManager(this@LocationActivity)
            setHasFixedSize(true)

            // Inside run, this@run is the new BaseAdapter; this assignment sets the RecyclerView's
            // adapter, not the activity field.
            adapter = BaseAdapter<Location>().run {
                item(
                    R.layout.item_location_search,
                    { LocationHolder(it, it) },
                    { data, position ->
                        name.text = data.name
                        address.text = data.address
                        // The check icon shows only on the row whose position equals the stored
                        // selection.
                        select.visibility = if (getSelected(this@run) == position) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    },
                    onClick = { _, position ->
                        setSelected(this@run, position)
                    })
                this
            }.apply { this@LocationActivity.adapter = this }

            addItemDecoration(dividerItemDecoration(context))
        }
    }

    /**
     * Fills the info panel and animates the camera to the location at zoomLevel with no tilt or
     * bearing; the marker cannot be dragged.
     */
    private fun initLocationInfo(location: Location) {
        viewer_loc.visibility = View.VISIBLE
        name.text = location.name
        address.text = location.address
        // 移动到合适比例的位置
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(location.latLng(), zoomLevel, 0f, 0f)))
        map.addMarker(MarkerOptions().apply {
            position(location.latLng())
            draggable(false)
            title(location.name)
        })

        navigation.setOnClickListener {
            navigate(location.latitude, location.longitude, location.name)
        }
    }

    /**
     * Reveals the search field and list. Map taps, device location changes and keyword searches
     * from initSearch all lead to poiSearch.
     */
    private fun initLocationSelect() {
        etSearch.visibility = View.VISIBLE
        search_list.visibility = View.VISIBLE

        map.isMyLocationEnabled = true

        initSearch()
        initList()

        map.setOnMapClickListener(object : com.amap.api.maps2d.AMap.OnMapClickListener {
            override fun onMapClick(position: com.amap.api.maps2d.model.LatLng) {
                hideSoftInput()
                poiSearch("", myCity, position.latitude, position.longitude)
            }
        })

        map.setOnMyLocationChangeListener(object : com.amap.api.maps2d.AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: android.location.Location) {
                // Each location update starts a fresh nearby search, and any non-empty result
                // moves the selection back to row 0.
                poiSearch("", myCity, location.latitude, location.longitude)
            }
        })
    }

    private fun initSearch() {
        // Shows the clear button only while the field has text.
        etSearch.textChanges()
            .map { it.isEmpty() }.subscribe {
                clear.visibility = if (it) View.GONE else View.VISIBLE
            }
        clear.setOnClickListener { etSearch.setText(null) }

        // Created without a query; a query scoped to myCity is attached before each tip request
        // below.
        val inputTips = com.amap.api.services.help.Inputtips(this, null as com.amap.api.services.help.InputtipsQuery?)
        inputTips.setInputtipsListener(object : com.amap.api.services.help.Inputtips.InputtipsListener {
            override fun onGetInputtips(result: MutableList<com.amap.api.services.help.Tip>?, rcode: Int) {
                if (rcode == 1000) {
                    // Tip names feed the autocomplete dropdown of the search field.
                    val tips = result!!.map { it.name }

                    Log.v(LOG_TAG, "initSearch:onTip result ${tips}")
                    val autoAdapter = ArrayAdapter<String>(
                        this@LocationActivity,
                        android.R.layout.simple_list_item_1, tips
                    )
                    etSearch.setAdapter(autoAdapter)
                    autoAdapter.notifyDataSetChanged()
                } else {
                    Log.e(LOG_TAG, "initSearch:onTip:${rcode}")
                }
            }
        })

        // Captured by the closures below; it holds the text of the most recent keyword search.
        var lastSearch = ""

        // Runs an unbounded keyword search scoped to myCity, records the text and hides the
        // keyboard.
        fun performSearch(text: String) {
            Log.d(LOG_TAG, "performSearch:${text}")
            lastSearch = text
            poiSearch(text, myCity)
            hideSoftInput()
        }

        etSearch.setOnItemClickListener { _, _, _, _ -> performSearch(etSearch.text.toString()) }
        // Text changes are debounced by 300 ms and handled on the main thread. Tips are requested
        // only when the field has enough text to filter and the text differs from the last search.
        // For example, picking a tip runs performSearch at once, so 300 ms later the text equals
        // lastSearch and no new tip request is sent.
        etSearch.textChanges()
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (etSearch.enoughToFilter()) {
                    if (lastSearch.isEmpty() || it.toString() != lastSearch) {
                        Log.d(LOG_TAG, "initSearch:textChange $it")
                        com.amap.api.services.help.InputtipsQuery(it.toString(), myCity).apply {
                            // cityLimit restricts the tips to myCity.
                            cityLimit = true
                        }.also { inputTips.query = it }
                        inputTips.requestInputtipsAsyn()
                    }
                }
            }
        // Only the search action triggers a search; returning false lets the default editor
        // handling continue.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> performSearch(etSearch.text.toString())
            }
            false
        }
    }

    private fun showOptionMenu() {
        // Each entry pairs a label resource with an action; the entry's index doubles as the sheet
        // item id used to find the action again on selection.
        val items = mutableListOf<Pair<Int, () -> Any>>()

        val isSpaceFile = intent.hasExtra(EXTRA_SPACE_FILE)
        if (isSpaceFile) {
            val session = ServiceFactory.getInstance().sessionManager.currentSession
            val room = session?.dataHandler?.store?.getRoom(roomId)
            val isE2ee = room?.isEncrypted ?: false
            val isSecret = room?.state?.is_secret ?: false
            val enableFavoriteE2ee = room?.state?.enable_favorite ?: false
            val enableForwardE2ee = room?.state?.enable_forward ?: false

            // A null room makes every flag false, so both actions are allowed. For an unencrypted
            // secret room with enable_forward false, allowToForward is false.
            val allowToForward = !isE2ee && (!isSecret || enableForwardE2ee)
            val allowToFavorite = !isE2ee && (isSecret && enableFavoriteE2ee || !isSecret)

            // The file owner is copied onto the security wall before its forward and favorite
            // flags are read; a file without a wall allows both.
            file.securityWall?.owner = file.owner
            val fileAllowToForward = file.securityWall?.isForwardable ?: true
            // A public file can be favorited per its wall unless the userId extra is the current
            // user and the chat is not a group; a non-public file can be favorited only in a
            // group.
            val fileAllowToFavorite = if (file.public) {
                if (userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId || isGroup()) {
                    file.securityWall?.isFavoriteable ?: true
                } else {
                    false
                }
            } else if (isGroup()) {
                file.securityWall?.isFavoriteable ?: true
            } else {
                false
            }

            if (ServiceFactory.getInstance().options.appConfig.chat.forward) {
                // The forward item is always listed when the app config enables forwarding; the
                // room and file checks only decide whether it navigates or shows a toast.
                items.add(R.string.forward to { ->
                    if (allowToForward && fileAllowToForward) {
                        val service = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/finonetdisk/spaceForwardActivity")
                        service.withParcelable("file", file)
                        service.withBoolean("isGroup", isGroup())
                        service.navigation(this@LocationActivity)
                    } else if (allowToForward) {
                        Toast.makeText(this@LocationActivity, SecurityWallReplace.replace(this@LocationActivity.getString(R.string.secret_wall_file_forward)), Toast.LENGTH_SHORT).show()
                    } else if (isE2ee) {
                        toast(R.string.fc_e2ee_room_forbid_forward)
                    } else {
                        toast(SecurityWallReplace.replace("此群是保密群，已设置禁止转发"))
                    }
                })
            }

            val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            // Unlike forward, favorite is hidden outright when the file rule forbids it; the room
            // rule is checked only when it is tapped.
            if (service.feature.isNetDisk
                && ServiceFactory.getInstance().options.appConfig.chat.favorite
                && fileAllowToFavorite
            ) {
                items.add(
                    R.string.favorite to { ->
                        if (allowToFavorite) {
                            NetdiskService.favorite(
                                this@LocationActivity,
                                FileReq(file.type, file.content!!, file.netdiskID, roomId)
                            )
                        } else if (isE2ee) {
                            toast(R.string.fc_e2ee_room_forbid_favorite)
                        } else if (isSecret) {
                            Toast.makeText(this@LocationActivity, SecurityWallReplace.replace(this@LocationActivity.getString(R.string.encrypted_group_favourite)), Toast.LENGTH_SHORT).show()
                        } else Unit
                    }
                )
            }
        } else {
            if (ServiceFactory.getInstance().options.appConfig.chat.forward) {
                items.add(R.string.forward to { -> ForwardOption.process(this, msgContent, roomId) })
            }
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk
                && ServiceFactory.getInstance().options.appConfig.chat.favorite
            ) {
                items.add(
                    R.string.favorite to { ->
                        val dataHandler = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
                        // The sender passed to FavoriteOption is null when the event is not in the
                        // local store.
                        val event = dataHandler.store.getEvent(eventId, roomId)
                        FavoriteOption.process(
                            this,
                            msgType,
                            msgContent,
                            resourceId,
                            event?.sender,
                            roomId
                        )
                    }
                )
            }
        }

        com.kennyc.bottomsheet.BottomSheet.Builder(this).apply {
            setMenuItems(items.mapIndexed { index, pair ->
                com.kennyc.bottomsheet.menu.BottomSheetMenuItem(
                    this@LocationActivity,
                    index,
                    getString(pair.first),
                    null
                )
            })
            setListener(SimpleBottomSheetListener(onSelect = { _, menuItem, _ ->
                items[menuItem.itemId].second.invoke()
            }))
        }.show()
    }

    /**
     * Returns true when either the GPS or the network provider is enabled, not only GPS.
     */
    private fun isGPSOPen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }

    private fun isGroup() = intent.getBooleanExtra(EXTRA_IS_GROUP, false)

    /**
     * Each call creates its own PoiSearch with a page size of 10 and no type filter. With
     * coordinates, it is bound to a circle of radius 500 around the point; without them, it is a
     * keyword search in the given city. Overlapping requests each replace the list when they
     * return.
     */
    private fun poiSearch(
        keyword: String,
        city: String?,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        val query = PoiSearch.Query(keyword, "", city)
        query.pageSize = 10

        val poiSearch = PoiSearch(this, query)
        if (latitude != null && longitude != null) {
            poiSearch.bound = PoiSearch.SearchBound(com.amap.api.services.core.LatLonPoint(latitude, longitude), 500)
        }
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    /**
     * Serializable so it can travel as the EXTRA_LOCATION result extra.
     */
    data class Location(
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double
    ) : Serializable {
        fun latLng() = com.amap.api.maps2d.model.LatLng(latitude, longitude)
    }

    companion object {
        const val LOG_TAG = "LocationActivity"

        private const val EXTRA_MODE = "mode"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_LATITUDE = "latitude"
        private const val EXTRA_LONGITUDE = "longitude"

        private const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"
        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        private const val EXTRA_SPACE_FILE = "EXTRA_SPACE_FILE"
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_IS_GROUP = "EXTRA_IS_GROUP"
        private const val EXTRA_MSG_CONTENT = "EXTRA_MSG_CONTENT"
        private const val EXTRA_MSG_TYPE = "EXTRA_MSG_TYPE"
        private const val EXTRA_RESOURCE_ID = "EXTRA_RESOURCE_ID"

        /**
         * Shared by all instances; used for the initial zoom and the view-mode camera.
         */
        private var zoomLevel = 17f

        const val EXTRA_LOCATION = "location"

        /**
         * A pair to add to the launching intent's extras to open select mode.
         */
        fun selectLocation() = EXTRA_MODE to Mode.SELECT.name

        /**
         * Builds the extras for view mode; this set carries no space file, user id or group flag,
         * so showOptionMenu takes its message branch unless other extras are added.
         */
        fun viewLocation(
            name: String,
            address: String,
            latitude: Double,
            longitude: Double,
            eventId: String,
            roomId: String,
            msgType: String,
            msgContent: String,
            resourceId: String = ""
        ) =
            arrayOf(
                EXTRA_MODE to Mode.VIEW.name,
                EXTRA_NAME to name,
                EXTRA_ADDRESS to address,
                EXTRA_LATITUDE to latitude,
                EXTRA_LONGITUDE to longitude,
                EXTRA_EVENT_ID to eventId,
                EXTRA_ROOM_ID to roomId,
                EXTRA_MSG_TYPE to msgType,
                EXTRA_MSG_CONTENT to msgContent,
                EXTRA_RESOURCE_ID to resourceId
            )
    }

    /**
     * Stored in the intent by name and parsed back through the mode property.
     */
    enum class Mode {
        VIEW,
        SELECT
    }
}
