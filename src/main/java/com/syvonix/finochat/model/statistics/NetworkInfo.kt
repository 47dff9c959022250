/*
 * The network section of a StatisticsReq; only network_type is non-null.
 */
package com.syvonix.finochat.model.statistics

class NetworkInfo(val network_type: String, val carrier: String?, val ip: String?, val location: String?)
