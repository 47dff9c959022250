/*
 * Detects and marks stock mentions in chat text using regexes built from the stored stock list.
 * init loads the list once through StockService and builds two patterns: stockRegex matches
 * already-marked "$code name" tokens, and replaceRegex matches a bare code or name. find and both
 * findStocks methods locate marked tokens, while replaceStock rewrites bare codes or names into
 * the marked form. Until a load succeeds both patterns are null, so these calls return empty or
 * unchanged results and call init again to retry.
 */
package com.syvonix.finochat.repository.stock

import android.util.LruCache
import com.syvonix.finochat.components.text.isNumeric
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.db.Stock
import com.syvonix.finochat.model.db.StockDao
import com.syvonix.finochat.utils.Log
import io.reactivex.Maybe
import java.util.regex.Pattern

@Suppress("NestedLambdaShadowedImplicitParameter")
object StockManager {
    private const val LOG_TAG = "StockManager"

    /**
     * Null until init's fetch delivers a non-empty list; both are written from the subscription
     * callback.
     */
    private var replaceRegex: Regex? = null
    private var stockRegex: Regex? = null

    /**
     * Set while a fetch is in flight so repeated init calls do not start a second one; cleared on
     * error or completion.
     */
    @Volatile
    private var initializing = false
    private val stockService = StockService()
    /**
     * Holds up to 20 non-empty match lists, keyed by the caller's key.
     */
    private val stockCache = LruCache<String, List<StockMark>>(20)

    fun checkInit() {
        if (stockRegex == null) {
            init()
        }
    }

    fun find(str: CharSequence) = stockRegex?.containsMatchIn(str) ?: run {
        init()
        false
    }

    /**
     * Returns the cached marks for cacheKey, or scans str and emits every marked token with its
     * loaded Stock; with no matches it completes without caching.
     */
    fun findStocks(cacheKey: String, str: CharSequence): Maybe<List<StockMark>> =
        stockCache.get(cacheKey)?.let { Maybe.just(it) } ?: stockRegex?.let { regex ->
            Maybe.create { emitter ->
                regex.findAll(str)
                    .map { it ->
                        val code = it.value.substring(1).substringBefore(' ')
                        val stock = stockService.stockDao.load(code)
                        val range = it.range
                        // End is exclusive: "$600000 Name" at index 0 has range 0..11, giving
                        // start 0 and end 12.
                        return@map StockMark(stock, range.first, range.last + 1)
                    }
                    .toList()
                    .takeIf(List<StockMark>::isNotEmpty)
                    ?.let {
                        stockCache.put(cacheKey, it)
                        emitter.onSuccess(it)
                    } ?: emitter.onComplete()
            }
        } ?: run {
            init()
            Maybe.empty()
        }

    /**
     * Loads the stock for each marked token, taking the six characters after the dollar sign as
     * the code; duplicates collapse in the set.
     */
    fun findStocks(str: CharSequence) =
        stockRegex?.findAll(str)?.map { it ->
            stockService.stockDao.load(it.value.substring(1, 7))
        }?.toSet() ?: emptySet<Stock>()

    @Synchronized
    fun init() {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val feature = licenseService.getFeature()
        // Without the keyboard stock plugin feature nothing loads and both patterns stay null.
        if (!feature.isKeyboardStockPlugin) {
            return
        }

        if (initializing) {
            Log.w(LOG_TAG, "already initialing")
            return
        }
        Log.d(LOG_TAG, "start init")
        initializing = true
        // The fetch runs asynchronously; the flag is cleared only in the error or completion
        // callback, after onNext has set the patterns.
        stockService.fetchStock().subscribe({
            // Builds \$(code name|code name|...) with each code and name quoted literally.
            stockRegex = ("\\$(" + it.joinToString(
                separator = "|",
                prefix = "",
                postfix = "",
                transform = { stock: Stock ->
                    Pattern.quote(stock.code) + " " + Pattern.quote(
                        stock.name
                    )
                }
            ) + ")").toRegex()

            replaceRegex = it.joinToString(
                separator = "|",
                prefix = "",
                postfix = "",
                transform = { stock: Stock ->
                    Pattern.quote(stock.code) + "|" + Pattern.quote(
                        stock.name
                    )
                }
            ).toRegex()
            Log.d(LOG_TAG, "init success")
        }, { throwable ->
            Log.e(LOG_TAG, "init:", throwable)
            initializing = false
        }, {
            Log.d(LOG_TAG, "init complete")
            initializing = false
        })
    }

    /**
     * Returns str unchanged when replaceRegex is not ready.
     */
    fun replaceStock(str: CharSequence) = replaceRegex?.replace(str) {
        // A numeric match touching another digit is part of a longer number, and one right after
        // '$' is already marked, so both stay as they are.
        if (it.value.isNumeric()) {
            val before =
                if (it.range.first > 0) str[it.range.first - 1] else null
            val after =
                if (it.range.last < str.length - 1) str[it.range.last + 1] else null
            if (before?.isDigit() == true || after?.isDigit() == true) {
                return@replace it.value
            }
            if (before == '$') {
                return@replace it.value
            }
        }
        val codeOfName =
            stockService.stockDao.queryBuilder()
                .whereOr(StockDao.Properties.Code.eq(it.value), StockDao.Properties.Name.eq(it.value))
                .unique()
        if (codeOfName != null) {
            // A name preceded by its own code is already marked: in "$600000 Name" the seven
            // characters before the name are "600000 ", which trim to the code.
            if (!it.value.isNumeric() && it.range.first >= 7) {
                val preStr = str.subSequence(it.range.first - 7, it.range.first).toString()
                if (preStr.trim() == codeOfName.code) {
                    return@replace it.value
                }
            }
            // Otherwise, for example, "buy 600000" becomes "buy $600000 " followed by the stored
            // name.
            return@replace "$" + codeOfName.code + " " + codeOfName.name
        }
        // Matches with no stored stock stay as they were.
        it.value
    } ?: str
}
