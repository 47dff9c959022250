package com.syvonix.finochat.model.contact.profile

class OrganizationNameResp(val organizationName: String?)
