package com.syvonix.finochatmessage.model

import org.gallarel.androidsdk.rest.model.Event

/**
 * An image or video cell of the grid; an empty Event (no id, timestamp 0) pads a row.
 */
class ImageAndVideoMediaModel(val data: Event) : BaseImageAndVideoModel(data.eventId ?: "", "media")
