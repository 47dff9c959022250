/*
 * Bus event that pairs a netDiskID with a SecurityWall, which may be null.
 */
package com.syvonix.finochat.repository.eventbus

import com.syvonix.finochat.model.space.SecurityWall

class SpaceFileSecurityWallRefreshEvent(val netDiskID: String, val securityWall: SecurityWall?) : Event
