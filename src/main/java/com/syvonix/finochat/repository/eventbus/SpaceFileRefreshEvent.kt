/*
 * Bus event carrying a single SpaceType value.
 */
package com.syvonix.finochat.repository.eventbus

import com.syvonix.finochat.model.space.SpaceType

class SpaceFileRefreshEvent(val type: SpaceType) : Event
