package com.syvonix.finochat.repository.image.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.syvonix.finochat.sdkcommon.R
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity
import j.s.a.b
import j.s.a.n.a.d
import j.s.a.n.a.e_2
import j.s.a.n.c.c
import org.jetbrains.anko.intentFor

fun Activity.matissePreview(
    itemId: Long, mimeType: String, size: Long, requestCode: Int
) {
    val previewIntent = intentFor<SelectedPreviewActivity>()
    val selectedItems = c(this@matissePreview).apply {
        // initialize without saved state
        a(null as Bundle?)
        // The four parameter types must match the constructor exactly or getDeclaredConstructor
        // throws NoSuchMethodException.
        val itemConstructor = d::class.java.getDeclaredConstructor(
            Long::class.java,
            String::class.java,
            Long::class.java,
            Long::class.java
        )
        // Lets newInstance call the constructor whatever its visibility.
        itemConstructor.isAccessible = true
        val itemObj = itemConstructor.newInstance(
            itemId, mimeType, size, 0
        )
        a(itemObj)
    }
    // The preview activity gets the selection under this key, so the key must match what it reads.
    previewIntent.putExtra("extra_default_bundle", selectedItems.e())
    // These fields are set before startActivityForResult below.
    e_2.g().apply {
        this.q = true
        this.a = b.ofImage()
        this.d = R.style.Matisse_Dracula
        this.e = -1
        this.p = MatisseGlideEngine()
        this.f = false
        this.g = 1
    }
    startActivityForResult(previewIntent, requestCode)
}

fun Activity.obtainMatissePreviewResult(data: Intent?): MutableList<Uri>? {
    // Both a null intent and a missing or false flag return null.
    if (data?.getBooleanExtra("extra_result_apply", false) != true) {
        return null
    }
    val selectedUris =
        c(this@obtainMatissePreviewResult).apply {
            // The safe call is redundant, since data cannot be null past the check above.
            a(data?.getBundleExtra("extra_result_bundle"))
        }.c()
    return selectedUris
}
