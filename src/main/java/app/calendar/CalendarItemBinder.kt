/*
 * Fills the rows of a calendar list. bindDate writes a date header with alternating colours from a
 * wrapper's date string. bindItem fills an event row with its time, duration, cleaned-up
 * description, title and a status marker. Both methods use formatters shared through the companion
 * object and colours read once from the activity theme when the binder is built. The instant used
 * to mark events as past is captured in the constructor, so a binder compares against its creation
 * time, not the moment of binding.
 */
package app.calendar

import android.app.Activity
import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import com.google.common.base.CharMatcher
import app.contacts.contextColor
import app.core.AppUtils
import app.core.CrashReporter
import util.DensityUtil
import types.AppStatus
import viewholder.CalendarEventViewHolder
import viewholder.TitleViewHolder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarItemBinder(application: Activity?) {

    companion object {
        /**
         * Shared by every instance. It supplies the parser for the UTC date strings read in
         * bindDate and the no-time-zone parser used for the past check.
         */
        private val utils = CTU()
        private val dateFormatUtc: SimpleDateFormat
        private val dateFormatLocal: SimpleDateFormat
        private val timeFormatUtc: SimpleDateFormat
        private val timeFormatLocal: SimpleDateFormat
        /**
         * Time zones are fixed once, when the class loads. The local pair take the device zone at
         * that moment, so a later change of device zone is not picked up. SimpleDateFormat holds
         * mutable state, so these shared instances must be used from only one thread at a time.
         */
        init {
            dateFormatUtc = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US)
            dateFormatLocal = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US)
            timeFormatUtc = SimpleDateFormat("hh:mm a", Locale.US)
            timeFormatLocal = SimpleDateFormat("hh:mm a", Locale.US)

            dateFormatUtc.timeZone = TimeZone.getTimeZone("UTC")
            timeFormatUtc.timeZone = TimeZone.getTimeZone("UTC")
            dateFormatLocal.timeZone = Calendar.getInstance().timeZone
            timeFormatLocal.timeZone = Calendar.getInstance().timeZone
        }
    }

    /**
     * Two alternating header backgrounds and the header text colour. They stay 0 when no activity
     * or theme is available.
     */
    private var bgColor1: Int = 0
    private var bgColor2: Int = 0
    private var textColor: Int = 0

    /**
     * Set once by initNow. today is the instant bindItem uses to decide that an event is past.
     */
    private lateinit var calendar: Calendar
    private lateinit var today: Date

    /**
     * Runs at construction, so the colours and today reflect the activity and the clock at that
     * moment.
     */
    init {
        loadThemeColors(application)
        initNow()
    }

    /**
     * Reads the three theme attributes as resource ids, resolves each one to a colour, then
     * recycles the TypedArray. The indices 0, 1 and 2 follow the order in themeColors.
     */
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
     * Builds a compact "Nd Nh Nm" string and leaves out zero parts. For 1500 minutes, days is 1
     * and hours is 25, so h is 1 and m is 0, giving "1d 1h " with a trailing space. For 90 minutes
     * the result is "1h 30m". Zero or negative input gives an empty string.
     */
    private fun formatDuration(minutes : Long): String {
        val mPerHour = 60
        val hours = minutes / mPerHour
        val mPerDay = 60 * 24
        val days = minutes / mPerDay

        var mins = minutes

        var out = ""
        if (days > 0) {
            out += "" + days + "d "
        }

        val h = hours % 24
        if (h > 0) {
            out += "" + h + "h "
        }

        val m = mins % 60
        if (m > 0) {
            out += "" + m + "m"
        }

        return out
    }

    private fun initNow() {
        calendar = Calendar.getInstance()
        today = Date()
    }

    /**
     * The top margin is set before the null check (none for the first row, 10dp for the others),
     * so it changes even when no date is shown.
     */
    fun bindDate(holder: TitleViewHolder, itemWrapper: AppSubItem.WithCalPagingInfo, position: Int) {
        val lp = holder.title.layoutParams as ViewGroup.MarginLayoutParams
        if (position == 0) {
            lp.topMargin = 0
        }
        else {
            lp.topMargin = DensityUtil.dpToPx(10)
        }

        val date = itemWrapper.main_date
        // A null main_date leaves the title's text and colours as an earlier binding of this
        // holder left them.
        if (date == null) {return}
        val dateValid = itemWrapper.non_null_date

        //When the shown date is the UTC date, format it in the local time zone
        val formatter = if (itemWrapper.non_null_date == itemWrapper.utc_date) dateFormatLocal else dateFormatUtc

        // Even and odd positions alternate between the two theme backgrounds.
        if (position % 2 == 0) holder.title.setBackgroundColor(bgColor1) else holder.title.setBackgroundColor(bgColor2)
        holder.title.setTextColor(textColor)

        try {
            // non_null_date is parsed as a UTC timestamp. A ParseException clears the title, while
            // a null parse result leaves the previous text in place.
            val dateTmp = utils.yyyy_MM_dd__HHmmss__UTC.parse(dateValid)
            if (dateTmp != null) {
                val formattedDateStr = formatter.format(dateTmp)
                holder.title.text = formattedDateStr
            }
        } catch (e: ParseException) {
            holder.title.text = null
        }
    }

    /**
     * Fills one event row. The holder must be a CalendarEventViewHolder and the wrapper must carry
     * an item; otherwise the view is left untouched. The item is stored as the row's tag.
     */
    fun bindItem(holder: TitleViewHolder?, itemWrapper: AppSubItem.WithCalPagingInfo, resources: Resources, forAttendingView: Boolean, isFirstChild: Boolean) {
        val item = itemWrapper.appSubItem
        if (holder !is CalendarEventViewHolder) {return}
        if (item == null) {return}
        val vh = holder
        vh.itemView.tag = item
        // The time formatter is picked from the item's isDateInUTC flag and applied to the date
        // from getDateInstUTC.
        val useUTC = item.isDateInUTC
        val timeFormatter = if (useUTC) timeFormatLocal else timeFormatUtc

        if (isFirstChild) {
            vh.topLine.visibility = View.VISIBLE
        } else {
            vh.topLine.visibility = View.GONE
        }
        vh.topTextInclude.visibility = View.GONE
        vh.bottomSpacer.visibility = View.VISIBLE

        run {
            // The date text is the localized prefix. When formatting succeeds, a space and the
            // time in lower case are added, for example prefix + " 07:30 pm". On a formatting
            // error the error is reported and only the prefix is shown.
            var prefix = resources.getString(R.string.event_date_prefix)
            val dt = item.getDateInstUTC()
            var tmpDate1 : String?= null
            if (dt != null) {
                try {
                    tmpDate1 = timeFormatter.format(dt)
                } catch (ex: Exception) {
                    CrashReporter.recordThrowable(ex)
                }
            }
            if (vh.eventDate != null) {
                if (tmpDate1 == null) {
                    vh.eventDate.text = prefix
                } else {
                    prefix += " "+tmpDate1?.lowercase(Locale.getDefault())
                    vh.eventDate.text = prefix
                }
            }
        }

        //Show Duration
        if (item.isHas_options) {
            // Events with options show a fixed text instead of a length.
            vh.eventDuration.text = resources.getString(R.string.event_has_options)
        } else {
            //Duration info
            if (vh.eventDuration != null) {
                // A null or zero length clears the duration. Otherwise it goes through
                // formatDuration, and a NumberFormatException falls back to the raw minute count.
                if (item.getLength_minutes() != null) {
                    if (item.getLength_minutes() != null && item.getLength_minutes() == 0L) {
                        vh.eventDuration.text = null
                    } else {
                        try {
                            vh.eventDuration.text = resources.getString(R.string.event_duration, formatDuration(item.getLength_minutes() ?: 0L))
                        } catch (ex: NumberFormatException) {
                            vh.eventDuration.text = resources.getString(R.string.event_duration, "" + item.getLength_minutes())
                        }
                    }
                } else {
                    vh.eventDuration.text = null
                }
            }
        }

        if (vh.eventDescription != null) {
            var description = item.description
            if (description != null) {
                // Converts HTML to plain text. The loop below repeats this at most ten more times
                // while both '<' and '>' remain, stopping at the first pass that leaves none.
                description = AppUtils.toSpanned(description).toString()

                //sometimes a second pass is needed to remove all tags
                for(j in 0..9) {
                    if (description.contains("<") && description.contains(">")) {
                        description = AppUtils.toSpanned(description).toString()
                    }
                    else break
                }

                // Strips characters from U+FFF0 to U+FFFF, then turns line breaks into spaces so
                // the description reads as one line.
                val unprintable: String = CharMatcher.inRange('\uFFF0', '\uFFFF').removeFrom(description)
                val replace = unprintable.replace("\n", " ")

                // Trims characters whose code is at or below a space from both ends. startPos
                // first moves to the first non-blank character, then endPos moves back to the last
                // one. For "  ab " this gives startPos 2 and endPos 3, so the result is "ab". An
                // empty or all-blank string ends with startPos one past endPos, which gives an
                // empty result.
                var startPos = 0
                var endPos = replace.length - 1
                var foundEnd = false
                while (startPos <= endPos) {
                    val charAtStartPos = replace[if (!foundEnd) startPos else endPos]
                    val whiteSpace = charAtStartPos.code <= ' '.code
                    if (!foundEnd) {
                        if (!whiteSpace) foundEnd =
                            true else  //if char is whitespace,then increase startPos
                            startPos++
                    } else {
                        if (whiteSpace) endPos-- else break
                    }

                }

                description = replace.subSequence(startPos, endPos + 1).toString()
            }
            vh.eventDescription.text = description
        }

        if (item.getName() != null) {
            // The name goes through toSpanned, so markup in it is rendered rather than shown as
            // tags.
            vh.title.text = AppUtils.toSpanned(item.getName())
        } else {
            vh.title.text = null
        }

        // These text colours come from application colour resources, not from the theme colours
        // loaded in the constructor.
        vh.eventDescription.setTextColor(DCApplication.instance.contextColor(R.color.calendarTextColor))
        vh.eventDate.setTextColor(DCApplication.instance.contextColor(R.color.dateTextColor))
        vh.eventDuration.setTextColor(DCApplication.instance.contextColor(R.color.durationTextColor))
        vh.calendarMarker.setTextColor(DCApplication.instance.contextColor(R.color.calendarMarkerTextColor))

        if (vh.calendarMarker != null) {
            // The attending view has only two markers: waiting list, or attending for every other
            // status.
            if (forAttendingView) {
                if (item.getStatus() == AppStatus.WAITING_LIST) {
                    vh.calendarMarker.visibility = View.VISIBLE
                    vh.calendarMarker.setText(R.string.calendar_listing_marker_wait_list)
                    vh.calendarImage.visibility = View.VISIBLE
                    vh.calendarImage.setImageResource(R.drawable.cal_wait)
                    vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_yellow))
                } else {
                    vh.calendarMarker.visibility = View.VISIBLE
                    vh.calendarMarker.setText(R.string.calendar_listing_marker_attending)
                    vh.calendarImage.visibility = View.VISIBLE
                    vh.calendarImage.setImageResource(R.drawable.cal_attending)
                    vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_green))
                }
            } else {
                var status = item.getStatus()
                // An event whose no-time-zone date is before today (the construction-time instant)
                // is shown as past, whatever its stored status.
                val dtn = item.getDateInstNoTZ(utils.yyyy_MM_dd__HHmmss__NoTZ)
                if (dtn != null && dtn.before(today)) {
                    status = AppStatus.PAST
                }

                // Only the OPENS_ON branch changes this flag.
                var showRawStatus = true

                when (status) {
                    AppStatus.FULL -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_full)
                        vh.calendarImage.setImageResource(R.drawable.cal_full)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_red))
                    }
                    AppStatus.REGISTER -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_register)
                        vh.calendarImage.setImageResource(R.drawable.cal_open)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_yellow))
                    }
                    AppStatus.JOIN_WAIT_LIST -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_join_wait_list)
                        vh.calendarImage.setImageResource(R.drawable.cal_wait)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_yellow))
                    }
                    AppStatus.WAITING_LIST -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_wait_list)
                        vh.calendarImage.setImageResource(R.drawable.cal_wait)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_yellow))
                    }
                    AppStatus.CLOSED -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_closed)
                        vh.calendarImage.setImageResource(R.drawable.cal_closed)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.darker_gray))
                    }
                    AppStatus.REGISTERED -> {
                        vh.calendarMarker.setText(R.string.calendar_listing_marker_attending)
                        vh.calendarImage.setImageResource(R.drawable.cal_attending)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_green))
                    }
                    AppStatus.PAST -> {
                        vh.calendarMarker.setText(R.string.past)
                        vh.calendarImage.setImageResource(R.drawable.cal_past)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.calendarPast))
                    }
                    AppStatus.OPENS_ON -> {
                        var txt : String?= null
                        var tm : String?= ""
                        val oss = item.getStatus().displayText() //status text, the opening time follows ':'
                        // If the status text has a colon, the part after the first colon is kept
                        // and shown after the localized "opens on" string, so "X:Y" becomes that
                        // resource text + ":Y". Without a colon the raw text is shown. A null text
                        // gives the resource text followed by ":" alone.
                        if (oss != null) {
                            if (oss.contains(":")) {
                                tm = oss.substring(oss.indexOf(":") + 1)
                                showRawStatus = false
                            }
                        } else {
                            showRawStatus = false
                        }

                        txt = if (showRawStatus) {
                            oss
                        } else {
                            resources.getString(R.string.calendar_listing_marker_opens_on) + ":" + tm
                        }

                        vh.calendarMarker.setText(txt)
                        vh.calendarImage.setImageResource(R.drawable.cal_open)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_yellow))
                    }
                    else -> {
                        // Any other status shows its own display text, or the generic open marker
                        // when that text is null or empty.
                        val oss1 = item.getStatus().displayText()

                        if (!TextUtils.isEmpty(oss1)) vh.calendarMarker.setText(oss1) else vh.calendarMarker.setText(R.string.calendar_listing_marker_open)
                        vh.calendarImage.setImageResource(R.drawable.cal_open)
                        vh.calendarImage.setColorFilter(DCApplication.color(R.color.cal_blue))
                    }
                }

                // In the non-attending view, both views are made visible for every status.
                vh.calendarMarker.visibility = View.VISIBLE
                vh.calendarImage.visibility = View.VISIBLE
            }
        }
    }
}
