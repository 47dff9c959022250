package com.syvonix.finochat.netdisk.shareddisk.upload

import com.syvonix.finochat.model.space.UploadFile

/**
 * An upload to the shared disk, with the fields sent along (fileName, fileSize, netdiskType, group, groupName).
 */
class ExtUploadFile(val file: UploadFile, val extra: HashMap<String, String>)
