// Stand-in for crystalrangeseekbar's listener (no registry serves the library).
package com.crystal.crystalrangeseekbar.interfaces

interface OnRangeSeekbarFinalValueListener {
    fun finalValue(minValue: Number?, maxValue: Number?)
}
