package com.syvonix.finochat.model.space

/**
 * One page of a file's trace.
 */
data class ReportTraceRes(val page: Int, val data: List<TraceRecord>?)
