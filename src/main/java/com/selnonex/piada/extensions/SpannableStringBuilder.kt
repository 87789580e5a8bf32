/*
 * Builder extension that gives the SSBExtraBold text appearance to whatever builderAction appends,
 * then returns the builder so calls can be chained.
 */
package com.selnonex.piada.extensions

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import com.selnonex.piada.R

inline fun SpannableStringBuilder.heavy(builderAction: SpannableStringBuilder.() -> Unit, context: Context?): SpannableStringBuilder {
    // Read before builderAction runs, so the span starts where the appended text begins and covers
    // only that text.
    val start = this.length
    val style = TextAppearanceSpan(context, R.style.SSBExtraBold)
    this.builderAction()
    this.setSpan(style, start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
