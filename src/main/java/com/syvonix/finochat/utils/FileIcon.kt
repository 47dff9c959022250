/*
 * Maps file extensions to a type name and to drawable icons for list rows and share views.
 * getFileType returns a known extension unchanged and "file" for anything else. The two icon
 * methods lower-case a nullable extension before matching it, and an unmatched or null value gets
 * the unknown icon.
 */
package com.syvonix.finochat.utils

import com.syvonix.finochat.sdkcommon.R

class FileIcon {
    companion object {
        /**
         * Matching is case-sensitive, since nothing lower-cases the input here: "PDF" returns
         * "file" while "pdf" returns "pdf". "amr" is also absent, so it returns "file" even though
         * both icon methods give it an audio icon.
         */
        fun getFileType(type: String): String {
            return when (type) {
                "doc", "docx",
                "7z", "zip", "rar",
                "key",
                "pdf",
                "ppt", "pptx", "pages",
                "txt",
                "xls", "xlsx", "number",
                "mp4",
                "png", "jpeg", "jpg",
                "mp3" -> return type
                else -> return "file"
            }
        }

        /**
         * A null type becomes "" and falls to the unknown icon. "PDF" is lower-cased to "pdf" and
         * gets the pdf icon.
         */
        fun getFileIcon(type: String?): Int {
            val lowerType = (type ?: "").toLowerCase()
            return when (lowerType) {
                "doc", "docx" -> R.drawable.sdk_file_doc
                "7z" -> R.drawable.sdk_file_zip_7z
                "zip", "rar" -> R.drawable.sdk_file_zip
                "key" -> R.drawable.sdk_file_key
                "pdf" -> R.drawable.sdk_file_pdf
                "ppt", "pptx" -> R.drawable.sdk_file_ppt
                "txt" -> R.drawable.sdk_file_txt
                "xls", "xlsx" -> R.drawable.sdk_file_xls
                "number" -> R.drawable.sdk_file_numebers
                "mp4" -> R.drawable.sdk_file_video
                "mp3", "amr" -> R.drawable.sdk_file_voice
                "png", "jpeg", "jpg" -> R.drawable.sdk_file_jpg
                "pages" -> R.drawable.sdk_file_pages
                else -> R.drawable.sdk_file_unknown
            }
        }

        /**
         * Matches the same extensions as getFileIcon. The only difference is that "mp3" and "amr"
         * map to sdk_file_mp3 here instead of sdk_file_voice.
         */
        fun getShareFileIcon(type: String?): Int {
            val lowerType = (type ?: "").toLowerCase()
            return when (lowerType) {
                "doc", "docx" -> R.drawable.sdk_file_doc
                "7z" -> R.drawable.sdk_file_zip_7z
                "zip", "rar" -> R.drawable.sdk_file_zip
                "key" -> R.drawable.sdk_file_key
                "pdf" -> R.drawable.sdk_file_pdf
                "ppt", "pptx" -> R.drawable.sdk_file_ppt
                "txt" -> R.drawable.sdk_file_txt
                "xls", "xlsx" -> R.drawable.sdk_file_xls
                "number" -> R.drawable.sdk_file_numebers
                "mp4" -> R.drawable.sdk_file_video
                "amr" -> R.drawable.sdk_file_mp3
                "mp3" -> R.drawable.sdk_file_mp3
                "png", "jpeg", "jpg" -> R.drawable.sdk_file_jpg
                "pages" -> R.drawable.sdk_file_pages
                else -> R.drawable.sdk_file_unknown
            }
        }
    }
}
