package com.selnonex.piada.data.models

/**
 * RewardImage
 *
 * The image associated with a Reward
 * 
 * @property thumb The thumbnail version of the image
 * @property full The full version of the image
 */
data class RewardImage(
    val thumb : String,
    val full : String
)
