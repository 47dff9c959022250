package com.syvonix.finochatmessage.model

/**
 * The date label cell of the image and video grid; blank labels start the later rows of a group.
 */
class ImageAndVideoDateModel(val date: String) : BaseImageAndVideoModel(date, "date")
