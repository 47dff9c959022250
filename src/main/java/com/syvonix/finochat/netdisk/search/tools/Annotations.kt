/*
 * String keys for file-type search filters; FileSearchService pairs all but the none key with
 * display labels.
 */
package com.syvonix.finochat.netdisk.search.tools

const val FILTER_TYPE_NONE = "none"
const val FILTER_TYPE_FILE = "file"
const val FILTER_TYPE_IMAGE_VIDEO = "image_video"
const val FILTER_TYPE_URL = "url"
const val FILTER_TYPE_TEXT = "text"
const val FILTER_TYPE_LOCATION = "location"
const val FILTER_TYPE_AUDIO = "audio"
