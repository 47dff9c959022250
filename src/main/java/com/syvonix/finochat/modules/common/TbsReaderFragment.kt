/*
 * Hosts a TbsReaderView that renders the local file named in its arguments. args builds the
 * argument Bundle, onCreateView creates the reader and keeps it in reader, onViewCreated opens the
 * file, and onDestroyView stops the reader.
 */
package com.syvonix.finochat.modules.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.tencent.smtt.sdk.TbsReaderView

/**
 * Shows a downloaded office document in the X5 reader view (TbsReaderView). Without the reader
 * core on the device the view stays empty.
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

        /**
         * Builds the Bundle for a new instance; path must be non-null because onViewCreated reads
         * it with !!.
         */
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

    private var reader: TbsReaderView? = null

    /**
     * The callback handed to the reader ignores every call; the view is kept in reader for
     * onViewCreated and onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TbsReaderView(requireActivity()) { _, _, _ -> }.also { reader = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val path = requireArguments().getString(ARG_PATH)!!
        // The file type passed to preOpen is the text after the last dot, so /a/b.docx gives
        // "docx", and a path without a dot gives the whole path; when preOpen returns false the
        // file is not opened.
        if (reader!!.preOpen(path.substringAfterLast('.'), false)) {
            reader!!.openFile(bundleOf(TbsReaderView.KEY_FILE_PATH to path,
                TbsReaderView.KEY_TEMP_PATH to requireContext().cacheDir.path))
        }
    }

    override fun onDestroyView() {
        reader?.onStop()
        super.onDestroyView()
    }
}
