/*
 * Declares the arrow placement and size, border, and corner settings that a bubble exposes.
 */
package com.syvonix.finochat.modules.custom

interface IBubble {
    var arrowPosition: Arrow
    var arrowWidth: Int
    var arrowHeight: Int
    var arrowMarginTop: Int
    var borderColor: Int
    var borderWidth: Float
    var cornerRadius: Float
}
