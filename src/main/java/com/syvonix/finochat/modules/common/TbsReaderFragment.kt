package com.syvonix.finochat.modules.common

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * Shows a downloaded office document. Without the X5 reader core it shows the file's name and
 * local path.
 */
class TbsReaderFragment : Fragment() {
    companion object {
        private const val ARG_PATH = "path"
        private const val ARG_MIME_TYPE = "mimeType"
        private const val ARG_NAME = "name"
        private const val ARG_URL = "url"
        private const val ARG_PASSWORD = "password"
        private const val ARG_ALLOW_OPEN_BY_OTHER_APPS = "allowOpenByOtherApps"
        private const val ARG_IS_ENCRYPTED = "isEncrypted"
        private const val ARG_IS_SECRET = "isSecret"
        private const val ARG_SIZE = "size"

        fun args(path: String, mimeType: String?, name: String?, url: String?, password: String?,
                 allowOpenByOtherApps: Boolean, isEncrypted: Boolean, isSecret: Boolean, size: Long) =
            bundleOf(
                ARG_PATH to path,
                ARG_MIME_TYPE to mimeType,
                ARG_NAME to name,
                ARG_URL to url,
                ARG_PASSWORD to password,
                ARG_ALLOW_OPEN_BY_OTHER_APPS to allowOpenByOtherApps,
                ARG_IS_ENCRYPTED to isEncrypted,
                ARG_IS_SECRET to isSecret,
                ARG_SIZE to size
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            text = "${arguments?.getString(ARG_NAME) ?: ""}\n${arguments?.getString(ARG_PATH) ?: ""}"
        }
}
