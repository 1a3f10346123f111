/*
 * Fills the rows of a check-in list. bindDate writes a date header with alternating colours, and
 * bindItem fills a row with the check-in's title, an icon and a status line. The status line
 * depends on whether the user has checked in or out and on where the current time falls between
 * the start and end of the check-in window. Formatters are shared through the companion object,
 * and the header colours are read from the activity theme when the binder is created.
 */
package app.calendar

import android.app.Activity
import android.content.res.Resources
import android.view.View
import androidx.core.content.ContextCompat
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import app.core.AppUtils
import app.core.CrashReporter
import viewholder.DescriptionViewHolder
import viewholder.TitleViewHolder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CheckInItemBinder(application: Activity?) {

    companion object {
        private val dateFormatUtc: SimpleDateFormat
        private val dateFormatUtcLong: SimpleDateFormat
        private val dateFormatLocal: SimpleDateFormat
        private val dateFormatLocalLong: SimpleDateFormat
        /**
         * The long formats render the window times in bindItem. The local pair use the device time
         * zone captured when the class loads.
         */
        init {
            dateFormatUtc = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US)
            dateFormatUtcLong = SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US)
            dateFormatLocal = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US)
            dateFormatLocalLong = SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US)

            dateFormatUtc.timeZone = TimeZone.getTimeZone("UTC")
            dateFormatUtcLong.timeZone = TimeZone.getTimeZone("UTC")
            dateFormatLocal.timeZone = Calendar.getInstance().timeZone
            dateFormatLocalLong.timeZone = Calendar.getInstance().timeZone
        }
    }

    private var bgColor1: Int = 0
    private var bgColor2: Int = 0
    private var textColor: Int = 0

    private lateinit var calendar: Calendar
    private lateinit var today: Date

    init {
        loadThemeColors(application)
        initNow()
    }

    private fun loadThemeColors(application: Activity?) {
        val themeColors = intArrayOf(R.attr.topTextsBackgroundColor1, R.attr.topTextsBackgroundColor2, R.attr.topTextColor)

        if (application == null) {return}

        if (application.theme == null) {return}
        val arr = application.theme.obtainStyledAttributes(themeColors)

        bgColor1 = ContextCompat.getColor(application, arr.getResourceId(0, -1))
        bgColor2 = ContextCompat.getColor(application, arr.getResourceId(1, -1))
        textColor = ContextCompat.getColor(application, arr.getResourceId(2, -1))
        arr.recycle()
    }

    /**
     * This is initialized after the init block runs, because property initializers and init blocks
     * execute in declaration order. Code called from init must not use it.
     */
    private val ctu = CTU()

    private fun initNow() {
        calendar = Calendar.getInstance()
        today = Date()
    }

    /**
     * Uses the same header logic as the calendar binder but does not change the top margin. A null
     * main_date returns early, and a ParseException clears the title.
     */
    fun bindDate(holder: DescriptionViewHolder, itemWrapper: CheckInItem.WithCalPagingInfo, position : Int) {
        val date = itemWrapper.main_date
        if (date == null) {return}
        val dateValid = itemWrapper.non_null_date

        //When the shown date is the UTC date, format it in the local time zone
        val formatter = if (itemWrapper.non_null_date == itemWrapper.utc_date) dateFormatLocal else dateFormatUtc

        if (position % 2 == 0) holder.title.setBackgroundColor(bgColor1) else holder.title.setBackgroundColor(bgColor2)
        holder.title.setTextColor(textColor)

        try {
            val dateTmp = ctu.yyyy_MM_dd__HHmmss__UTC.parse(dateValid)
            if (dateTmp != null) {
                val dateStr = formatter.format(dateTmp)
                holder.title.text = dateStr
            }
        } catch (e: ParseException) {
            holder.title.text = null
        }
    }

    /**
     * Does nothing unless the holder is a DescriptionViewHolder. The item is stored as the row's
     * tag.
     */
    fun bindItem(holder: TitleViewHolder?, itemWrapper: CheckInItem.WithCalPagingInfo, resources: Resources, isFirstChild: Boolean) {
        val item = itemWrapper.checkInItem
        if (holder !is DescriptionViewHolder) {return}
        val vh = holder
        vh.itemView.tag = item
        val dateFormatter = dateFormatLocalLong

        if (isFirstChild) {
            vh.topLine.visibility = View.VISIBLE
        } else {
            vh.topLine.visibility = View.GONE
        }
        vh.bottomSpacer.visibility = View.VISIBLE
        // The window check uses the time of each binding, unlike the calendar binder's
        // construction-time today.
        val now = Date()

        //Date info
        val start = item.getCheckInTimeUTC(ctu.yyyy_MM_dd__HHmmss__UTC)
        val end = item.getCheckInEndTimeUTC(ctu.yyyy_MM_dd__HHmmss__UTC)
        var tmpDate1 : String?= null
        var tmpDate2 : String?= null
        // Both window times are formatted in the local long format only when both are present. A
        // formatting error is reported and leaves them null.
        if (start != null && end != null) {
            try {
                tmpDate1 = dateFormatter.format(start)
                tmpDate2 = dateFormatter.format(end)
            } catch (ex: Exception) {
                CrashReporter.recordThrowable(ex)
            }
        }

        var description1 : String?= null
        val isCheckedIn = item.is_checked_in()
        // Once checked in, IN_ONLY items and checked-out items show that attendance was recorded.
        // Other types that are not yet checked out show the checked-in state.
        if (isCheckedIn) {
            if (item.getType() !== CheckInItem.ServerCheckInType.IN_ONLY) {
                val isCheckedOut = item.is_checked_out()

                if (!isCheckedOut) {
                    vh.image.setImageResource(R.drawable.stopwatch)
                    description1 = resources.getString(R.string.you_are_checked_in)
                } else {
                    vh.image.setImageResource(R.drawable.locked)
                    description1 = resources.getString(R.string.checkin_attendance_recorded)
                }
            }
            else {
                vh.image.setImageResource(R.drawable.locked)
                description1 = resources.getString(R.string.checkin_attendance_recorded)
            }
        }
        else if (start != null && end != null) {
            if (now.before(end)) {
                if (now.after(start)) {
                    vh.image.setImageResource(R.drawable.pin)
                    description1 = resources.getString(R.string.check_in_is_open)
                } else {
                    vh.image.setImageResource(R.drawable.locked)
                    description1 = resources.getString(R.string.check_in_opens_on) + " "+tmpDate1
                }
            } else {
                vh.image.setImageResource(R.drawable.locked)
                description1 = resources.getString(R.string.checkin_closed_at_line, tmpDate2)
            }
        }

        // When not checked in and either time is missing, the description is cleared and the image
        // keeps whatever it held before.
        vh.description.text = description1

        if (item.getName() != null) {
            vh.title.text = AppUtils.toSpanned(item.getName())
        } else {
            vh.title.text = null
        }

        vh.description.setTextColor(DCApplication.color(R.color.calendarTextColor))
    }
}
