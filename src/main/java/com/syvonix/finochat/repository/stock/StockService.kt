/*
 * Supplies the stock list and searches the local stock table. fetchStock prefers the stored rows
 * and queries the remote API only when the table is empty, saving the remote list before emitting
 * it. increaseHitCount and searchStocks use the same DAO, so frequently chosen stocks rank first
 * in search.
 */
package com.syvonix.finochat.repository.stock

import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.text.isNumeric
import com.syvonix.finochat.model.db.Stock
import com.syvonix.finochat.model.db.StockDao
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.rest.ApiService
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class StockService {
    companion object {
        const val LOG_TAG = "StockService"
    }

    val stockDao: StockDao = DbService.daoSession.stockDao

    /**
     * Emits at most one non-empty list; if both the table and the remote call yield nothing, it
     * completes without emitting.
     */
    fun fetchStock(): Observable<List<Stock>> {
        val local =
            Observable.fromCallable {
                stockDao.loadAll().apply {
                    Log.d(LOG_TAG, "load from db ${size}")
                }
            }

        // Network errors become an empty list, which the filter drops, so a failed call simply
        // produces no item.
        val remote =
            RetrofitUtil.retrofit()
                .create(ApiService::class.java)
                .stocks()
                .onErrorReturnItem(emptyList())
                .filter(List<Stock>::isNotEmpty)
                .doOnNext {
                    Log.d(LOG_TAG, "load from remote ${it.size}")
                    it.forEach {
                        with(CharacterParser.getInstance()) {
                            // Stores each name's pinyin prefix so searchStocks can match it.
                            it.pinyinPrefix = getSpellingPrefix(it.name)
                        }
                    }
                    val newAll = it.map { it.code }
                    // Rows whose code is missing from the new list are deleted before the new list
                    // is written.
                    val delete =
                        stockDao.loadAll().filter { newAll.contains(it.code).not() }.map { it.code }
                    stockDao.deleteByKeyInTx(delete)
                    stockDao.insertOrReplaceInTx(it)
                }

        // firstElement stops after the first non-empty list, so remote is subscribed only when the
        // table is empty; the work runs on the IO scheduler and results arrive on the main thread.
        return local.concatWith(remote)
            .filter(List<Stock>::isNotEmpty)
            .firstElement()
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    @Suppress("UnnecessaryLambda")
    fun increaseHitCount(code: String) {
        stockDao.session.callInTxNoException {
            stockDao.load(code)?.apply {
                // A null hitCount counts as 0; a code with no row changes nothing.
                hitCount = (hitCount ?: 0) + 1
                stockDao.save(this)
            }
        }
    }

    fun searchStocks(str: String): List<Stock> {
        if (str.isEmpty()) {
            return emptyList()
        }
        val condition = stockDao.queryBuilder()
        // Drops the leading trigger character; digits search codes and other text searches the
        // pinyin prefix or name, so "$60" matches codes containing "60".
        val inputWithoutSpecial = str.substring(1)
        if (inputWithoutSpecial.isNumeric()) {
            condition.where(StockDao.Properties.Code.like("%$inputWithoutSpecial%"))
        } else if (inputWithoutSpecial.isNotEmpty()) {
            condition.whereOr(StockDao.Properties.PinyinPrefix.like("%$inputWithoutSpecial%"),
                StockDao.Properties.Name.like("%$inputWithoutSpecial%"))
        }
        // Returns the four matches with the highest hit counts.
        return condition
            .orderDesc(StockDao.Properties.HitCount)
            .limit(4)
            .list()
    }
}
