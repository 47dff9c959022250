/*
 * Builds the two result streams for a forward search on a key: contacts fetched through searchApi,
 * and group rooms taken from local room summaries. Each stream emits one mutable list of
 * BaseSearchResult and then completes. A Catalog header is put first only when the list has
 * entries. The contact list is capped with a trailing MoreSearchResult unless showAll is set, and
 * errors turn into an empty list. Group results are ordered by the spelling of their room names.
 */
package com.syvonix.finochat.finocontacts.contact.forward.utils

import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.Catalog
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.ConversationSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.MoreSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.SearchRequest
import com.syvonix.finochat.finocontacts.contact.forward.model.searchApi
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class SearchService {
    companion object {
        /**
         * Number of contacts shown before the list is cut and a "more" entry is added.
         */
        private const val MAX_COUNT_WHEN_FILTER_TYPE_ALL = 3

        /**
         * Without showAll, size is 4. If exactly 4 contacts arrive, the fourth is dropped and a
         * MoreSearchResult takes its place, giving 3 contacts plus "more". If 3 or fewer arrive,
         * no "more" entry is added. With showAll, up to 500 contacts are kept and "more" is never
         * added.
         */
        fun contactObservable(key: String, showAll: Boolean = false, isMultiple: Boolean = false) =
            // 多取一条，用于判断是否显示“更多”
            (if (showAll) 500 else MAX_COUNT_WHEN_FILTER_TYPE_ALL + 1).toLong().let { size ->
                searchApi.getSearchData(SearchRequest(4, key, ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.rooms.map { it.roomId }))
                    .subscribeOn(Schedulers.io())
                    .flatMap { resp -> Observable.fromIterable(resp.data!!.contactInfo) }
                    .take(size)
                    .map<BaseSearchResult> {
                        // The first field falls back to "" when getMatchedString returns null for
                        // this name.
                        ContactSearchResult(
                            it.name.getMatchedString(key) ?: "",
                            it.name,
                            it.tags,
                            it.fcid,
                            isMultiple
                        )
                    }
                    .toList()
                    .toObservable()
                    .doOnNext {
                        // 限制最大显示
                        if (!showAll && it.size == size.toInt()) {
                            // Index size - 1 is the extra fourth item, fetched only to detect
                            // overflow.
                            it.removeAt(size.toInt() - 1)
                            it.add(MoreSearchResult(key))
                        }

                        // 添加Catalog
                        if (it.isNotEmpty()) {
                            // The header is added after the cap step, so it does not count toward
                            // the size check.
                            it.add(0, Catalog(context.getString(R.string.contact), key))
                        }
                    }
                    .onErrorResumeNext { _: Throwable -> // 出错的时候，也不影响调用搜索的Observable。
                        Observable.just(mutableListOf<BaseSearchResult>())
                    }
            }

        /**
         * Runs synchronously on the subscribing thread, since no scheduler is set here.
         */
        fun groupsObservable(key: String, isMultiple: Boolean = false) = Observable.create<MutableList<BaseSearchResult>> { emitter ->
            RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
                .getFavouriteAndCommonSummaries()
                .filter {
                    // Only rooms that are neither archived nor direct chats pass, so only group
                    // chats remain.
                    val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getRoom(it.roomId)
                    // 保存群聊
                    room.state.archive.not() && room.state.is_direct.not()
                }
                .asSequence()
                .mapNotNull { s -> s.roomName?.getMatchedString(key)?.let { ConversationSearchResult("chat", it, s, isMultiple) } }
                .sortedBy { CharacterParser.getInstance().getSpelling(it.summary.roomName?.toLowerCase() ?: "") }
                .toMutableList<BaseSearchResult>()
                .apply {
                    // The header is added only when at least one room name matched the key.
                    if (this.isNotEmpty()) {
                        this.add(0, Catalog(context.getString(R.string.room_name_group), key))
                    }
                    // The list is emitted even when it is empty, so callers always get exactly one
                    // list.
                    emitter.onNext(this)
                    emitter.onComplete()
                }
        }
    }
}
