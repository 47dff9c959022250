/*
 * Carries the list of federated servers; config may be null.
 */
package com.syvonix.finochat.model.federation

class FederationResp(val config: ArrayList<Federation>?)
