/*
 * Answer that carries a sense id, which may be null.
 */
package com.syvonix.finochat.model

class SenseIdRsp(val senseId: String?)
