/*
 * Response wrapper whose results list of Customer entries may be null.
 */
package com.syvonix.finochatmessage.model

import java.util.ArrayList

data class AdvisorSeeCustomerResp(val results: ArrayList<Customer>?)
