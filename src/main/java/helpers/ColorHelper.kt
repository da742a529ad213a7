package helpers

import android.content.Context
import com.pritatix.balloonburst.R

object ColorHelper {

    /** The balloon colours in the order they rise; index 3 is red. */
    fun getColors(context: Context?): IntArray =
        context!!.resources.getIntArray(R.array.balloon_colors)
}
