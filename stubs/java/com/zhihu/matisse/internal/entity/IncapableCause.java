// Stand-in for Matisse (com.zhihu.android:matisse, com.zhihu.matisse.internal.entity.IncapableCause),
// which no registry serves.
package com.zhihu.matisse.internal.entity;

/**
 * Why an item cannot be chosen, and how to tell the user (form).
 */
public class IncapableCause {

    public static final int TOAST = 0x00;
    public static final int DIALOG = 0x01;
    public static final int NONE = 0x02;

    public final int form;
    public final String message;

    public IncapableCause(int form, String message) {
        this.form = form;
        this.message = message;
    }
}
