/*
 * Picks the hero image from the wrapper's features whose optional ISO start and end dates enclose
 * the current time, keeping the last match in list order. The result lives in the shared img
 * reference, so with no match the earlier value stays and is published again.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.ContentImage
import com.selnonex.piada.data.models.ContentImageWrapper
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class HeroContentHandler(
    val img:Ref.ObjectRef<ContentImage?>,
    val viewModel: OrderingViewModel) : (ContentImageWrapper) -> Unit {
    override fun invoke(it: ContentImageWrapper) {
        val feats = it?.features
        if(feats?.size?:0>0){

            val dTime = DateTime()
            val filtImgs =
                feats?.filter {
                    val formatter = ISODateTimeFormat.dateTime()
                    val sDate = it.start_date
                    val eDate = it.end_date
                    if (sDate != null && eDate != null) {
                        val start = formatter.parseDateTime(sDate)
                        val end = formatter.parseDateTime(eDate)
                        // Both bounds are strict: with start 09:00 and end 17:00, a feature counts
                        // at 12:00 but not at exactly 09:00.
                        start < dTime && dTime < end
                    } else if (sDate != null) {
                        dTime > formatter.parseDateTime(sDate)
                    } else if (eDate != null) {
                        dTime < formatter.parseDateTime(eDate)
                    } else {
                        // A feature with neither date is always active.
                        true
                    }
                }
            if((filtImgs?.size?:0)>0){
                img.element = filtImgs?.last()
            }
        }
        viewModel.mHeroContent.value = img.element
    }
}
