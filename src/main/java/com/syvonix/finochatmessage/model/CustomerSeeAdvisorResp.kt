package com.syvonix.finochatmessage.model

import java.util.ArrayList

/**
 * The customer's advisors; a null results list is distinct from an empty one.
 */
data class CustomerSeeAdvisorResp(val results: ArrayList<Advisor>?)
