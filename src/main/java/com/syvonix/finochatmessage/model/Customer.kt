package com.syvonix.finochatmessage.model

/**
 * A customer of an advisor, as AdvisorSeeCustomerResp lists them.
 */
class Customer
