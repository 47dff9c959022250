package com.syvonix.finochat.model.contact.profile

/**
 * An organisation name; tenant tells whether the server hosts several tenants.
 */
class OrganizationNameResp(val organizationName: String?, val tenant: Boolean?)
