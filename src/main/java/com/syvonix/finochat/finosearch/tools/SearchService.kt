/*
 * Builds the search screen's result lists. Each get...Observable runs one source off the caller's
 * flow: a fetch pipeline, the local room store, the local space-file table or the applet service.
 * It then turns the rows into a flat ArrayList of BaseSearchResult. Every map helper shapes its
 * section the same way: a Catalog header at index 0, then the kept rows, then a trailing
 * MoreCatalog when the filter type is "none" and rows were cut at reachCountLimit's three-row cap.
 * getAllObservable merges one combined fetch with the local chat and netdisk lookups. Every
 * pipeline except getChatObservable logs its errors and emits an empty list instead.
 */
package com.syvonix.finochat.finosearch.tools

import android.content.Context

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.AppletSearchResult
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.Catalog
import com.syvonix.finochat.finosearch.model.ChannelSearchResult
import com.syvonix.finochat.finosearch.model.ContactSearchResult
import com.syvonix.finochat.finosearch.model.ConversationSearchResult
import com.syvonix.finochat.finosearch.model.KnowledgeResult
import com.syvonix.finochat.finosearch.model.MessageSearchResult
import com.syvonix.finochat.finosearch.model.MoreCatalog
import com.syvonix.finochat.finosearch.model.NetdiskSearchResult
import com.syvonix.finochat.finosearch.model.SearchFilter
import com.syvonix.finochat.finosearch.model.ShareDiskSearchResult
import com.syvonix.finochat.finosearch.model.TagSearchResult
import com.syvonix.finochat.finosearch.rest.model.SearchChannelInfo
import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo
import com.syvonix.finochat.finosearch.rest.model.SearchDataResp
import com.syvonix.finochat.finosearch.rest.model.SearchKnowledge
import com.syvonix.finochat.finosearch.rest.model.SearchMessageInfo
import com.syvonix.finochat.finosearch.rest.model.ShareNetdiskInfo
import com.syvonix.finochat.model.db.SpaceFileDao
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

/**
 * Holds the session store and the localized section titles, all read once at construction. A
 * SearchService must therefore be created while a session with a data handler and store exists.
 */
class SearchService(val context: Context) {

    /**
     * A missing session, data handler or store makes the !! throw here. Later calls keep using
     * this store for the life of the service.
     */
    private val mStore: IMXStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler?.store!!
    private val chatStr: String = context.getString(R.string.fino_search_type_groups)
    private val messageStr: String = context.getString(R.string.fino_search_type_messages)
    private val contactStr: String = context.getString(R.string.fino_search_type_contact)
    private val tagString: String = context.getString(R.string.fino_search_type_tags)
    private val knowledgeBaseStr: String = context.getString(R.string.fino_search_type_knowledge_base)
    private val appletStr: String = context.getString(R.string.fino_search_type_applet)
    private val channelStr: String = context.getString(R.string.fino_search_type_channel)
    private val netdiskStr: String = context.getString(R.string.fino_search_type_netdisk)
    /**
     * Unlike the other titles this one is a literal rather than a string resource, so the app's
     * locale does not change it.
     */
    private val shareDiskStr: String = "共享盘"

    /**
     * These helpers are shared by every section mapper below, which is why all sections cap at the
     * same count.
     */
    companion object {

        // 查询方式为查询全部时，最多显示几条
        private const val MAX_COUNT_WHEN_FILTER_TYPE_ALL = 3L

        // 判断是否超过了最大显示条数
        fun reachCountLimit(filterType: String, count: Int): Boolean {
            // Example with filterType "none": counts 0, 1 and 2 give false and 3 gives true, so
            // callers keep at most three rows. Any other filterType always gives false, and every
            // row is kept.
            return filterType == "none" && count > MAX_COUNT_WHEN_FILTER_TYPE_ALL - 1
        }

        // Items pass until a section has set showMore.
        private fun themeLimit(result: BaseSearchResult, showMore: Boolean): Boolean = !showMore

        //判断查询的type 类型是否是all，并且是否还有多余的数据(防止界面显示一条更多内容)
        fun showMore(filterType: String, global: Boolean): Boolean {
            //filterType是否是all
            return filterType == "none" && global
        }
    }

    /**
     * The combined "all" result lists chats first, then contacts, messages, knowledge, local
     * netdisk files and share disk, in that order. Each section appears only when its
     * appConfig.search flag is on, and for server sections only when the response carries that
     * list.
     */
    fun getAllObservable(type: String, key: String): Observable<ArrayList<BaseSearchResult>> {
        ServiceFactory.getInstance().options.appConfig.search.searchApplet = false
        return Observable
            .fromCallable(AllSearchRequest(key)).flatMap(AllSearchFetcher).run {
                val searchApplet = ServiceFactory.getInstance().options.appConfig.search.searchApplet
                val appletObservable = if (searchApplet)
                    // When the router has no AppletService, the elvis falls back to an empty list,
                    // so the zip still receives an item.
                    ARouter.getInstance().navigation(AppletService::class.java)?.searchApplet(key)
                        ?: Single.just(emptyList<Applet>())
                else
                    Single.just(emptyList<Applet>())
                // zipWith waits for one item from each side, and the applet side is a Single that
                // emits once, so this stream emits at most one pair.
                zipWith(appletObservable.toObservable()) { data: SearchDataResp, applets: List<Applet> ->
                    Pair(data, applets)
                }
            }.subscribeOn(Schedulers.io()).map {
                // mapChat and querySpaceFiles do their store and database reads inside this map,
                // on the thread that emits the zipped pair.
                val (data, applets) = it

                // The chat section is computed first and is not gated by any search flag, so it
                // always leads the list when it has rows.
                val result = ArrayList<BaseSearchResult>(mapChat(type, key))

                val appConfig = ServiceFactory.getInstance().options.appConfig
                // 是否搜索各类数据
                val search = appConfig.search

                if (search.searchContact) {
                    data.data?.contactInfo?.let { result.addAll(mapContacts(it, type, key)) }
                }
                if (search.searchMessage) {
                    data.data?.messageInfo?.let { result.addAll(mapMessages(it, type, key)) }
                }
                if (search.searchKnowledge) {
                    data.data?.knowledgeInfo?.let { result.addAll(mapKnowledge(it, type, key)) }
                }
                if (search.searchNetdisk) {
                    // Netdisk rows come from the local space-file table rather than from the
                    // response, so this section works even when data.data is null.
                    result.addAll(mapNetdisk(querySpaceFiles(key), type))
                }

                if (search.searchShareNetdisk) {
                    data.data?.shareNetdiskInfo?.let { result.addAll(mapShareDisk(it, type, key)) }
                }

                result
            }.onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                // An error from the fetch, the zip or any mapper lands here. It is logged and
                // replaced by an empty list, so the screen shows no sections instead of receiving
                // onError.
                Log.d(msg = "All error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    /**
     * Applet-only search. A missing AppletService gives an empty list, rows are shaped by
     * mapApplet, and failures are logged and become an empty list. Unlike the other fetchers, this
     * chain sets no scheduler of its own.
     */
    fun getAppletObservable(searchType: String, searchKey: String): Observable<ArrayList<BaseSearchResult>> =
        (ARouter.getInstance().navigation(AppletService::class.java)?.searchApplet(searchKey)
            ?: Single.just(emptyList<Applet>())).map {
            mapApplet(it, searchType, searchKey)
        }.toObservable().onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
            Log.d(msg = "Applet error " + it.localizedMessage)
            Observable.just(ArrayList())
        })

    // 处理搜索结果，生成 BaseSearchResult 数组
    // 如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    // 小程序集合
    private fun mapApplet(search: List<Applet>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val list = ArrayList<BaseSearchResult>()
        var showMore = false
        // type is "applet" under the all filter and "applet_all" under any other filter, and it
        // labels both the rows and the MoreCatalog.
        val type = if (filterType == "none") "applet" else "applet_all"
        // toList() runs the lazy filter over every item before forEach starts, while showMore is
        // still false. The filter therefore passes everything, and the loop alone enforces the
        // cap.
        search.asSequence().map {
            AppletSearchResult(type, key, it.logo, it.name, it.desc ?: "", it.appType, it.appId)
        }.filter { themeLimit(it, showMore) }.toList().forEach {
            // Under "none", the fourth and later items only set showMore. With any other filter,
            // every item is kept.
            if (reachCountLimit(filterType, list.size)) {
                showMore = true
            } else {
                list.add(it)
            }
        }
        if (list.isNotEmpty()) {
            //对数据集合进行排序，小程序优先级排序
            list.sortWith(AppletComparator)

            // Sorting happens before the header is inserted, so AppletComparator never sees the
            // Catalog and the header stays at index 0.
            list.add(0, Catalog(appletStr))

            if (SearchService.showMore(filterType, showMore)) {
                list.add(MoreCatalog(type))
            }
        }
        return list
    }

    /**
     * Contact-only search: the request built from key passes through ContactSearchFetcher and
     * ContactInfoExtractor, and the extracted list is shaped by mapContacts. subscribeOn moves the
     * whole subscription to io, including the initial callable.
     */
    fun getContactObservable(type: String, key: String): Observable<ArrayList<BaseSearchResult>> {
        return Observable.fromCallable(ContactSearchRequest(key)).flatMap(ContactSearchFetcher)
            .flatMap(ContactInfoExtractor)
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.just(it) }
            .map {
                mapContacts(it, type, key)
            }.onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                // Failures are logged and become an empty list, so a failed contact search simply
                // shows no contact section.
                Log.d(msg = "Contact error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    private fun mapContacts(list: ArrayList<SearchContactInfo>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        // The sequence is lazy, so the filter runs item by item alongside the loop. The item past
        // the limit sets showMore, and from then on themeLimit drops every remaining item.
        list.asSequence().map(ContactMapper(key)).filterNot {
            // Rows for the signed-in user are removed before counting, so they never take one of
            // the three slots.
            it.userId == ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        }.filter { themeLimit(it, showMore) }.forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }
        if (result.isNotEmpty()) {
            // More is appended before the header is inserted at index 0, and the final order is
            // still header, rows, More.
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("contact"))
            }
            result.add(0, Catalog(contactStr))
        }
        return result
    }

    /**
     * Message-only search follows the same request, fetch and extract chain as contacts, shaped by
     * mapMessages.
     */
    fun getMessageObservable(searchType: String, searchKey: String): Observable<ArrayList<BaseSearchResult>> {
        return Observable.fromCallable(MessageSearchRequest(searchKey)).flatMap(MessageSearchFetcher)
            .flatMap(MessageInfoExtractor)
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.just(it) }
            .map {
                mapMessages(it, searchType, searchKey)
            }.onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "Message error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    // 将 SearchMessageInfo 数组转化为 BaseSearchResult 数组，最后如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    private fun mapMessages(list: ArrayList<SearchMessageInfo>, filterType: String, key: String?): ArrayList<BaseSearchResult> {
        // No themeLimit filter is used here. Every message is mapped first, even past the cap, and
        // the loop below only decides which mapped rows are kept.
        val result = ArrayList<BaseSearchResult>()
        var showMore = false

        val transformed = list.map { info ->
            val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getRoom(info.roomId)
            // Example: count 5 shows "5" followed by the chat_record_num text, while count 1 shows
            // the message text itself.
            val description = if (info.count > 1) {
                info.count.toString() + context.getString(R.string.chat_record_num)
            } else {
                info.message
            }

            // A null display name becomes an empty title.
            val title =
                    RoomUtils.getRoomDisplayName(context, ServiceFactory.getInstance().sessionManager.currentSession, room) ?: ""

            // A null key or null highlights become an empty string or empty list, so the row never
            // holds null for either.
            MessageSearchResult("message", key ?: "", info.highlights ?: ArrayList(), title,
                room?.roomId ?: "", info.eventId, description, info.count)
        }
        transformed.toMutableList().run {
            forEach {
                if (reachCountLimit(filterType, result.size)) {
                    showMore = true
                } else {
                    result.add(it)
                }
            }
        }

        if (result.isNotEmpty()) {
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("message"))
            }
            // The header reads the same resource as messageStr again, so its text matches the
            // filter label.
            result.add(0, Catalog(context.getString(R.string.fino_search_type_messages)))
        }
        return result
    }

    /**
     * Knowledge-base search uses the same chain shape as contacts, with the extracted list shaped
     * by mapKnowledge.
     */
    fun getKnowledgeBaseObservable(type: String, key: String): Observable<ArrayList<BaseSearchResult>> {
        return Observable.fromCallable(KnowledgeBaseSearchRequest(key)).flatMap(KnowledgeBaseSearchFetcher)
            .flatMap(KnowledgeBaseInfoExtractor)
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.just(it) }
            .map {
                mapKnowledge(it, type, key)
            }.onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "Knowledge error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    // 将 SearchKnowledge 数组转化为 BaseSearchResult 数组，最后如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    // 文档
    private fun mapKnowledge(list: ArrayList<SearchKnowledge>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        // The limit works as in mapContacts: under "none" the fourth item sets showMore, and the
        // lazy filter then skips the rest.
        list.asSequence().map(KnowledgeMapper(key)).filter { themeLimit(it, showMore) }.forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }

        if (result.isNotEmpty()) {
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("knowledge_base"))
            }
            result.add(0, Catalog(knowledgeBaseStr))
        }
        return result
    }

    /**
     * Tag search uses the same chain shape, with the extracted list shaped by mapTags.
     */
    fun getTagObservable(type: String, key: String): Observable<ArrayList<BaseSearchResult>> {
        return Observable.fromCallable(TagSearchRequest(key)).flatMap(TagSearchFetcher)
            .flatMap(TagInfoExtractor)
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.just(it) }
            .map { mapTags(it, type, key) }
            .onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "Tag error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    /**
     * Tag rows come from SearchContactInfo entries through TagMapper. As with contacts, the
     * signed-in user's own entry is dropped before the cap is applied.
     */
    private fun mapTags(list: ArrayList<SearchContactInfo>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        list.asSequence().map(TagMapper(key)).filterNot {
            it.userId == ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        }.filter { themeLimit(it, showMore) }.forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }
        if (result.isNotEmpty()) {
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("tags"))
            }
            result.add(0, Catalog(tagString))
        }
        return result
    }

    /**
     * Observable.just evaluates mapChat immediately on the calling thread when this method runs,
     * not on subscription. No error fallback is attached, so an exception from mapChat reaches the
     * caller directly.
     */
    fun getChatObservable(searchType: String, searchKey: String): Observable<ArrayList<BaseSearchResult>> =
        Observable.just(mapChat(searchType, searchKey))

    // 将房间摘要转化为 BaseSearchResult 数组，最后如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    private fun mapChat(filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        // Only favourite and common summaries are searched, and they are reloaded from the current
        // session on each call.
        val summaries = RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!).getFavouriteAndCommonSummaries()

        // 保留群聊
        summaries.filter {
            val room = mStore.getRoom(it.roomId)
            //获取rooms隶属的RoomState
            val state = room?.state
            // A room is kept only when its state is known and it is neither direct nor a channel.
            // A summary whose room is missing from mStore is dropped, because a null state makes
            // the first comparison false.
            state?.is_direct == false && state.isChannel == false
        }.run {
            // Rooms without a latest received event sort last. compareValues ranks null lowest,
            // and the arguments are swapped to put newest first.
            if (isNotEmpty()) {
                // The loop below walks a copy sorted by latest received event, newest first.
                val sorted = sortedWith(Comparator<RoomSummary> { first, second ->
                    compareValues(second.latestReceivedEvent?.originServerTs, first.latestReceivedEvent?.originServerTs)
                })

                var showMore = false
                for (summary in sorted) {
                    // An empty key lists the newest group rooms with an empty match string, up to
                    // the cap.
                    if (key.isEmpty()) {
                        if (!reachCountLimit(filterType, result.size)) {
                            result.add(ConversationSearchResult("", summary))
                        } else {
                            showMore = true
                            // break stops scanning once one extra room is found, since that alone
                            // is enough to know More is needed.
                            break
                        }
                    } else {
                        val room = mStore.getRoom(summary.roomId)
                        if (room != null) {
                            val title =
                                    RoomUtils.getRoomDisplayName(context, ServiceFactory.getInstance().sessionManager.currentSession!!,
                                        room)
                            val displayStr = getMatchedString(title, key)
                            // A null or empty match means the title does not contain the key, so
                            // the room is skipped without using a slot.
                            if (displayStr.isNullOrEmpty()) {
                                // 不匹配的
                            } else {
                                if (!reachCountLimit(filterType, result.size)) {
                                    result.add(ConversationSearchResult(displayStr, summary))
                                } else {
                                    showMore = true
                                    break
                                }
                            }
                        }
                    }

                }

                if (result.isNotEmpty()) {
                    result.add(0, Catalog(chatStr))
                    // showMore is used directly here. It can only be true under "none", because
                    // reachCountLimit is false for every other filter.
                    if (showMore) {
                        result.add(MoreCatalog("chat"))
                    }
                }
            }
        }
        return result
    }

    /**
     * Share-disk search uses the same chain shape, with rows shaped by mapShareDisk.
     */
    fun getShareDiskObservable(searchType: String, searchKey: String): Observable<ArrayList<BaseSearchResult>> =
        Observable.fromCallable(ShareDiskSearchRequest(searchKey)).flatMap(ShareDiskSearchFetcher)
            .flatMap(ShareDiskInfoExtractor)
            .subscribeOn(Schedulers.io())
            .flatMap { Observable.just(it) }
            .map { mapShareDisk(it, searchType, searchKey) }
            .onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "ShareDisk error " + it.localizedMessage)
                Observable.just(ArrayList())
            })

    private fun mapShareDisk(list: ArrayList<ShareNetdiskInfo>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        // As in mapApplet, toList() evaluates the filter while showMore is false, so the loop
        // alone caps the rows.
        list.asSequence().map(ShareDiskMapper).filter { themeLimit(it, showMore) }.toList().forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }
        if (result.isNotEmpty()) {
            // Here the header goes in before More is appended, which gives the same final layout
            // as the other sections.
            result.add(0, Catalog(shareDiskStr))
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("shareDisk"))
            }
        }
        return result
    }

    /**
     * Runs the local space-file query on the io scheduler, and the key is passed to
     * querySpaceFiles as given.
     */
    fun getNetdiskObservable(type: String, key: String?): Observable<ArrayList<BaseSearchResult>> {
        return Observable.fromCallable { querySpaceFiles(key) }.subscribeOn(Schedulers.io())
            .map { mapNetdisk(it, type) }
            .onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "Netdisk error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    private fun querySpaceFiles(key: String? = ""): List<SpaceFile> {
        // Returns the signed-in user's private space files whose title, pinyin or initials contain
        // key, newest timestamp first. The two where calls and the whereOr group are combined with
        // AND. An empty key gives the pattern %%, which matches every non-null value.
        val queryData = DbService.daoSession.spaceFileDao.queryBuilder()
            .where(SpaceFileDao.Properties.UserId.eq(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId))
            .where(SpaceFileDao.Properties.SpaceType.eq("private"))
                .whereOr(SpaceFileDao.Properties.Title.like("%$key%"),
                        SpaceFileDao.Properties.Pinyin.like("%$key%"),
                        SpaceFileDao.Properties.Initials.like("%$key%"))
            .orderDesc(SpaceFileDao.Properties.Timestamp)
            .list()

        // Each database entity is converted to the model SpaceFile, keeping the query's
        // newest-first order.
        val result = ArrayList<SpaceFile>(queryData.size)
        queryData.forEach {
            result.add(it.toSpaceFile())
        }
        return result
    }

    /**
     * A null index or timestamp becomes 0, and a null type becomes empty. The other fields are
     * passed through as they are.
     */
    private fun com.syvonix.finochat.model.db.SpaceFile.toSpaceFile(): SpaceFile {
        return SpaceFile(index ?: 0L, "", resourceID, operator, type ?: "", content, owner, from, isPublic, traceable, timestamp ?: 0L, tags, securityWall)
    }

    // 将 SpaceFile 数组转化为 BaseSearchResult 数组，最后如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    private fun mapNetdisk(list: List<SpaceFile>, filterType: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        // The sequence is lazy: once the loop sets showMore, the filter drops the remaining files.
        list.asSequence().map(NetdiskMapper).filter { themeLimit(it, showMore) }.forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }
        if (result.isNotEmpty()) {
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("netdisk"))
            }
            result.add(0, Catalog(netdiskStr))
        }
        return result
    }

    /**
     * Returns the filters offered on the search screen, in the order contact, message, chat,
     * netdisk. Chat is always present, and the others depend on their appConfig.search flags, so
     * the list holds one to four entries.
     */
    fun getSearchFilters(): ArrayList<SearchFilter> {
        val result = ArrayList<SearchFilter>(7)
        if (ServiceFactory.getInstance().options.appConfig.search.searchContact) {
            result.add(SearchFilter("contact", contactStr))
        }
        if (ServiceFactory.getInstance().options.appConfig.search.searchMessage) {
            result.add(SearchFilter("message", messageStr))
        }
        result.add(SearchFilter("chat", chatStr))
        if (ServiceFactory.getInstance().options.appConfig.search.searchNetdisk) {
            result.add(SearchFilter("netdisk", netdiskStr))
        }

        return result
    }

    fun getChannelObservable(type: String, key: String): Observable<ArrayList<BaseSearchResult>> {
        // subscribeOn acts on the whole subscription wherever it sits, so the callable and
        // ChannelSearchFetcher still run on io even though subscribeOn follows them.
        return Observable.fromCallable(ChannelSearchRequest(key)).flatMap(ChannelSearchFetcher)
            .subscribeOn(Schedulers.io())
            .flatMap(ChannelInfoExtractor)
            .flatMap { Observable.just(it) }
            .map { mapChannel(it, type, key) }
            .onErrorResumeNext(Function<Throwable, Observable<ArrayList<BaseSearchResult>>> {
                Log.d(msg = "Channel error " + it.localizedMessage)
                Observable.just(ArrayList())
            })
    }

    // 将 SearchChannelInfo 数组与本地频道合并后转化为 BaseSearchResult 数组，最后如果结果数超过指定数目，同时过滤类型为搜索全部，则显示更多
    private fun mapChannel(list: ArrayList<SearchChannelInfo>, filterType: String, key: String): ArrayList<BaseSearchResult> {
        val result = ArrayList<BaseSearchResult>()
        var showMore = false
        // Local channels come from the current session's favourite and common summaries.
        val summaries = RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
            .getFavouriteAndCommonSummaries()

        // 保留名称匹配的频道
        val newList = summaries.filter { roomSummary ->
            val displayName =
                    RoomUtils.getRoomDisplayName(context, ServiceFactory.getInstance().sessionManager.currentSession!!,
                        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(
                            roomSummary.roomId)
                    )
            // A room is kept when its state exists, it is not direct, it is a channel, and its
            // display name contains key ignoring case. An empty key matches every such channel.
            val room = mStore.getRoom(roomSummary.roomId)
            //获取rooms隶属的RoomState
            val state = room?.state
            (state?.is_direct == false && state.isChannel) && displayName.contains(key, true)
        }
        // Local matches are appended to the list passed in, so the caller's list is changed and
        // the server entries stay ahead of the local ones.
        list.addAll(newList.map {
            val roomId = it.roomId
            val displayName =
                    RoomUtils.getRoomDisplayName(context, ServiceFactory.getInstance().sessionManager.currentSession!!,
                        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(it.roomId)
                    )
            // Local entries carry only the room id, display name and topic, and every other
            // argument is a constant.
            SearchChannelInfo("", false, 0, roomId, displayName, it.roomTopic, "", false, null, "", true, false)
        })
        // Keeps the first entry for each room_id. Because server entries come first, a channel
        // found both on the server and locally keeps its server data.
        val set = hashSetOf<String>()
        val newReuslt = ArrayList<SearchChannelInfo>()
        list.forEach {
            if(!set.contains(it.room_id)) {
                set.add(it.room_id)
                newReuslt.add(it)
            }
        }

        newReuslt.asSequence().map {
            // The last argument records whether the room is already in the local store. toList()
            // runs the filter before sorting, so ChannelComparator orders every unique channel and
            // the loop then keeps the first three under "none".
            ChannelSearchResult(key, it.room_id, it.avatarUrl, it.name, it.topic, it.aliases, mStore.getRoom(it.room_id) != null)
        }.filter { themeLimit(it, showMore) }.toList().sortedWith(ChannelComparator).forEach {
            if (reachCountLimit(filterType, result.size)) {
                showMore = true
            } else {
                result.add(it)
            }
        }
        if (result.isNotEmpty()) {
            if (SearchService.showMore(filterType, showMore)) {
                result.add(MoreCatalog("channel"))
            }
            result.add(0, Catalog(channelStr))
        }
        return result
    }

    /**
     * Sends bfcid with the given value and an empty second argument on io and observes the result
     * on the main thread. Success is ignored, and any error's stack trace is printed.
     */
    private fun bfcid(qq: String) {
        Log.i("ttt", "getUserQQ")
        RetrofitUtil.apiService().bfcid(qq, "").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ }, { (it as java.lang.Throwable).printStackTrace() })
    }
}

/**
 * Lets this file log through d(msg = ...) under the fixed tag SearchService, delegating to the
 * two-argument d.
 */
private fun Log.Companion.d(msg: String) = d("SearchService", msg)
