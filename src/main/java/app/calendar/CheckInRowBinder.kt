/*
 * Binds calendar check-in rows and their date headers into SwipeViewHolder rows. Theme colors are
 * resolved once in the constructor and reused for every bind. Dates are parsed with the UTC
 * pattern from utils and printed with shared formatters, in either the device time zone or UTC.
 * bindCheckIn sets view tags, shows day headers and spacers by the item's place within its day,
 * and colors the right panel by check-out time and attendance.
 */
package app.calendar

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import androidx.core.content.ContextCompat
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import app.core.AppUtils
import app.core.CrashReporter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import viewholder.SwipeViewHolder

class CheckInRowBinder(activity: Activity?) {
    private val utils = CTU()
    private var calendar: Calendar? = null
    private var lastRefresh: Date? = null
    private var evenRowColor = 0
    private var oddRowColor = 0
    private var textColor = 0
    private var disabledColor = 0
    private var accentColor = 0
    private var blueColor = 0
    private var orangeColor = 0
    private var redColor = 0
    private var greenColor = 0
    private var yellowColor = 0

    /**
     * Colors stay 0 when there is no activity or theme. The indices 0 to 2 follow the order of
     * attrs, with -1 as the fallback resource id.
     */
    private fun loadColors(activity: Activity?) {
        val attrs = intArrayOf(
            R.attr.topTextsBackgroundColor1,
            R.attr.topTextsBackgroundColor2,
            R.attr.topTextColor
        )
        if (activity != null) {
            if (activity.theme != null) {
                val a = activity.theme.obtainStyledAttributes(attrs)
                evenRowColor = ContextCompat.getColor(activity, a.getResourceId(0, -1))
                oddRowColor = ContextCompat.getColor(activity, a.getResourceId(1, -1))
                textColor = ContextCompat.getColor(activity, a.getResourceId(2, -1))
                accentColor = ContextCompat.getColor(activity, R.color.accent)
                redColor = Color.parseColor("#BB2E0D")
                blueColor = Color.parseColor("#375E97")
                greenColor = Color.parseColor("#3F681C")
                yellowColor = Color.parseColor("#FFBB00")
                orangeColor = Color.parseColor("#E7891B")
                disabledColor = ContextCompat.getColor(activity, R.color.ios_gray)
                // The TypedArray is recycled after its last read, as the framework requires.
                a.recycle()
            }
        }
    }

    private fun initTimestamps() {
        calendar = Calendar.getInstance()
        lastRefresh = Date()
    }

    // Date header rows alternate their background by position.
    fun bindDate(holder: SwipeViewHolder, item: CheckInItem.WithCalPagingInfo, position: Int) {
        if (item.main_date != null) {
            // The device-time-zone format is used when the non-null date is the UTC date;
            // otherwise the UTC format is used.
            val dateFormat = if (item.non_null_date == item.utc_date) dateFormatLocal else dateFormatUtc
            // Even positions get the first theme background, odd ones the second.
            if (position % 2 == 0) {
                holder.title!!.setBackgroundColor(evenRowColor)
            } else {
                holder.title!!.setBackgroundColor(oddRowColor)
            }
            holder.title!!.setTextColor(textColor)
            var date: Date? = null
            try {
                date = utils.yyyy_MM_dd__HHmmss__UTC.parse(item.non_null_date)
                if (date != null) holder.title!!.text = dateFormat.format(date)
            } catch (e: ParseException) {
                // A date that fails to parse leaves the header empty rather than keeping stale
                // text from a recycled row.
                holder.title!!.text = null
            }
        }
    }

    fun bindCheckIn(holder: SwipeViewHolder, item: CheckInItem.WithCalPagingInfo, resources: Resources, showTopLine: Boolean) {
        val checkInItem = item.checkInItem
        // These tags let listeners on the views recover the row's item or holder from the view
        // alone.
        holder.itemView.tag = checkInItem
        if (showTopLine) holder.topLine!!.visibility = View.VISIBLE else holder.topLine!!.visibility = View.GONE
        holder.mainView!!.tag = holder
        holder.scanButton!!.tag = item
        holder.attendanceButton!!.tag = item
        // Closed on every bind so a recycled row does not keep the open swipe state of the row it
        // held before.
        holder.swipeLayout!!.close(false)
        // MULTIPLY tints the buttons' existing background drawables with the orange and blue
        // colors.
        holder.scanButton!!.background.setColorFilter(orangeColor, PorterDuff.Mode.MULTIPLY)
        holder.scanButton!!.setTextColor(Color.WHITE)
        holder.attendanceButton!!.background.setColorFilter(blueColor, PorterDuff.Mode.MULTIPLY)
        holder.attendanceButton!!.setTextColor(Color.WHITE)
        val isFirstInDay = checkInItem.isFirstInDay()
        // Only the first check-in of a day shows the date header and top spacer, and only the last
        // one hides the bottom spacer.
        if (isFirstInDay) {
            holder.spacer!!.visibility = View.VISIBLE
            holder.topTextInclude!!.visibility = View.VISIBLE
            if (checkInItem.isEven) holder.topTextInclude!!.setBackgroundColor(evenRowColor) else holder.topTextInclude!!
                .setBackgroundColor(oddRowColor)
            holder.topLeftText!!.setTextColor(textColor)
            val dateInst = checkInItem.getDateInstUTC(utils.yyyy_MM_dd__HHmmss__UTC)
            if (dateInst != null) {
                val format = dateFormatLocal
                holder.topLeftText!!.setText(format.format(dateInst))
            } else {
                holder.topLeftText!!.text = null
            }
        } else {
            holder.topTextInclude!!.visibility = View.GONE
            holder.spacer!!.visibility = View.GONE
        }
        val isLastInDay = checkInItem.isLastInDay()
        if (isLastInDay) {
            holder.bottomSpacer!!.visibility = View.GONE
        } else {
            holder.bottomSpacer!!.visibility = View.VISIBLE
        }
        val dInst = checkInItem.getDateInstUTC(utils.yyyy_MM_dd__HHmmss__UTC)
        var cTime: String? = null
        if (dInst != null) {
            try {
                cTime = timeFormatLocal.format(dInst)
            } catch (e: Exception) {
                CrashReporter.recordThrowable(e)
            }
        }
        var cDate: String? = null
        val date = checkInItem.getCheckOutTimeUTC(utils.yyyy_MM_dd__HHmmss__UTC)
        lastRefresh = Date()
        // The row counts as passed once its check-out time lies before the time of this bind.
        val passed = date != null && date!!.before(lastRefresh)
        // When the start time could not be formatted, the description is the starts label followed
        // by a space.
        cDate = resources.getString(R.string.starts) + " " + (cTime ?: "")
        if (passed) {
            holder.rightPanel!!.setBackgroundColor(disabledColor)
        } else {
            // For example, with min 3 and max 10, a count of 10 is green, 5 is orange and 2 is
            // red. A min of 0 gives red whatever the count.
            if (checkInItem.attendee_min > 0 && checkInItem.attendee_count >= checkInItem.attendee_min) {
                if (checkInItem.attendee_count == checkInItem.attendee_max) {
                    holder.rightPanel!!.setBackgroundColor(greenColor)
                } else {
                    holder.rightPanel!!.setBackgroundColor(orangeColor)
                }
            } else {
                holder.rightPanel!!.setBackgroundColor(redColor)
            }
        }
        holder.peopleCount!!.setText(checkInItem.attendee_count.toString() + "/" + checkInItem.attendee_max)
        holder.description!!.text = cDate
        if (checkInItem.name != null) holder.title!!.text = AppUtils.toSpanned(checkInItem.name) else holder.title!!.text = null
        holder.description!!.setTextColor(DCApplication.color(R.color.calendarTextColor))
    }

    /**
     * These formatters are shared across instances, and SimpleDateFormat is not thread-safe, so
     * binding must stay on one thread at a time. The local formatters take the default time zone
     * when the class loads, so a later zone change is not picked up.
     */
    companion object {
        private val dateFormatUtc: SimpleDateFormat = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val timeFormatUtc: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val dateFormatLocal: SimpleDateFormat = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).apply {
            timeZone = Calendar.getInstance().timeZone
        }
        private val timeFormatLocal: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US).apply {
            timeZone = Calendar.getInstance().timeZone
        }
    }

    /**
     * Colors and timestamps are set up before any bind call, so an instance is ready as soon as it
     * is constructed.
     */
    init {
        loadColors(activity)
        initTimestamps()
    }
}
