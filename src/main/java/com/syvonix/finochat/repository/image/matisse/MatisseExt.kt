/*
 * Opens the Matisse selected-preview screen for a single image and later reads back the URIs it
 * returned. matissePreview builds a one-item selection, packs it into the intent, configures
 * SelectionSpec for a single image pick, and then starts the activity for a result.
 * obtainMatissePreviewResult rebuilds a selection from the returned bundle.
 */
package com.syvonix.finochat.repository.image.matisse

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import com.syvonix.finochat.sdkcommon.R
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.entity.SelectionSpec
import com.zhihu.matisse.internal.model.SelectedItemCollection
import org.jetbrains.anko.intentFor

fun Activity.matissePreview(
    itemId: Long, mimeType: String, size: Long, requestCode: Int
) {
    val previewIntent = intentFor<SelectedPreviewActivity>()
    val selectedItems = SelectedItemCollection(this@matissePreview).apply {
        // initialize without saved state
        onCreate(null as Bundle?)
        // Item is built by reflection through its four-argument constructor, and setting
        // isAccessible lets newInstance work even if that constructor is not public.
        val itemConstructor = Item::class.java.getDeclaredConstructor(
            Long::class.java,
            String::class.java,
            Long::class.java,
            Long::class.java
        )
        itemConstructor.isAccessible = true
        val itemObj = itemConstructor.newInstance(
            itemId, mimeType, size, 0
        )
        add(itemObj)
    }
    previewIntent.putExtra("extra_default_bundle", selectedItems.getDataWithBundle())
    // These settings are applied before startActivityForResult and limit the selection to one
    // uncounted image.
    SelectionSpec.getCleanInstance().apply {
        this.hasInited = true
        this.mimeTypeSet = MimeType.ofImage()
        this.themeId = R.style.Matisse_Dracula
        this.orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        this.imageEngine = MatisseGlideEngine()
        this.countable = false
        this.maxSelectable = 1
    }
    startActivityForResult(previewIntent, requestCode)
}

fun Activity.obtainMatissePreviewResult(data: Intent?): MutableList<Uri>? {
    // Returns null unless extra_result_apply is true, and this check also covers a null data
    // intent.
    if (data?.getBooleanExtra("extra_result_apply", false) != true) {
        return null
    }
    return SelectedItemCollection(this@obtainMatissePreviewResult).apply {
        onCreate(data?.getBundleExtra("extra_result_bundle"))
    }.asListOfUri()
}
