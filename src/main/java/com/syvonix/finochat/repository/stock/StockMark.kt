/*
 * Pairs a possibly missing Stock with its match's start and exclusive end.
 */
package com.syvonix.finochat.repository.stock

import com.syvonix.finochat.model.db.Stock

data class StockMark(val stock: Stock?, val start: Int, val end: Int)
