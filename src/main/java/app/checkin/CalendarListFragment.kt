/*
 * Shows a paged, date-ordered list under a collapsible calendar and keeps the two in step in both
 * directions. List scrolls feed their vertical deltas into scrollSubject. After a pause, the first
 * fully visible item's date moves the calendar and the month labels. A calendar click, or a week
 * or month page change that follows a calendar touch, looks up that date in dateStats and scrolls
 * the list to the stored position. The touchDown and calendarTouched flags gate the
 * calendar-driven path, so calendar moves caused by list syncing do not scroll the list back.
 * restoreState binds every view and must run once the fragment's view exists, before any listener
 * or list callback can fire.
 */
package app.checkin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats
import com.seltetor.cheetahdirectoryandroidlib.view.TouchDisablingRelativeLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.orhanobut.logger.Logger
import app.core.CalendarUtils
import app.core.CrashReporter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import app.model.DatedItem
import app.ui.ListState
import app.fragment.BaseListFragment
import java.util.Locale
import java.util.concurrent.Callable
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply the calendar data, the deep-link index, the attending-filter choice and the
 * adapter.
 */
abstract class CalendarListFragment<T : ListState, AT : DatedItem, VH : RecyclerView.ViewHolder>
    : BaseListFragment<T>(), View.OnClickListener,
        View.OnTouchListener,
        CalendarView.OnWeekChangeListener, CalendarView.OnMonthChangeListener,
        CalendarView.OnCalendarSelectListener,
        RecyclerView.OnItemTouchListener,
        TouchDisablingRelativeLayout.TouchListener {

    /**
     * True from a list ACTION_DOWN until ACTION_UP (or ACTION_CANCEL in the intercept path). While
     * it is set, calendar page changes do not scroll the list.
     */
    private var touchDown = false
    /**
     * Set by onTouch on calendar DOWN/MOVE and cleared at every list gesture start and end. Only
     * when it is set do week or month changes drive the list.
     */
    private var calendarTouched: Boolean = false
    private lateinit var fab: FloatingActionButton
    private lateinit var tdfl: TouchDisablingRelativeLayout
    private lateinit var tsCenter: TextSwitcher
    private lateinit var tsLeft: TextSwitcher
    private lateinit var tsRight: TextSwitcher
    private lateinit var centerText: TextView
    private lateinit var leftText: TextView
    private lateinit var rightText: TextView

    private lateinit var calendarLayout: CalendarLayout
    private lateinit var calendarView: CalendarView

    /**
     * ToPB shows the progress bar, ToText shows the empty text, and Gone hides the whole empty
     * view.
     */
    enum class EmptyState { ToPB, ToText, Gone }

    /**
     * Keys are date strings that findStatsForDate compares with "yyyy-MM-dd" text. While this is
     * null, onCalendarSelect does nothing.
     */
    protected var dateStats: TreeMap<String, CalendarStats>? = null
    protected var statsLiveData: LiveData<List<CalendarStats>>? = null
    protected var pagedListLiveData: LiveData<PagedList<AT>>? = null
    protected abstract fun initCalendarData()
    /**
     * Runs on a computation thread; a negative result means there is nothing to scroll to.
     */
    protected abstract val deepLinkItemIndexCallable: Callable<Int>

    private var disposable: Disposable? = null

    open val adapter: BaseDatePagingAdapter<AT, VH>? = null

    /**
     * Throws if recyclerView is null or holds another manager type; restoreState installs a
     * LinearLayoutManager.
     */
    protected val layoutManager: LinearLayoutManager
        get() = recyclerView!!.layoutManager as LinearLayoutManager

    protected var swipeContainer: View? = null

    protected var pendingDisposable: CompositeDisposable? = null

    /**
     * A CompositeDisposable that has been disposed would dispose anything added to it, so a fresh
     * one replaces it first.
     */
    protected fun addDisposable(d: Disposable) {
        if (pendingDisposable == null || pendingDisposable!!.isDisposed) {
            pendingDisposable = CompositeDisposable()
        }
        pendingDisposable?.add(d)
    }

    protected fun clearLoadState() {
        loadingBar?.visibility = View.GONE
    }

    /** Drops the shown list and its date stats, before the data is loaded again. */
    protected fun resetData() {
        dateStats = null
        adapter?.submitList(null)
    }

    /** Reloads the current paged list from the database. */
    protected fun refreshData() {
        pagedListLiveData?.value?.dataSource?.invalidate()
    }

    private fun clearSchemes(){
        // Removes all day markers, and the invalidate redraws the week pager without them.
        calendarView.setSchemeDate(null)
        calendarView.weekViewPager.invalidate()
    }

    // Stats of the latest key in the date's month that is not after the date
    private fun findStatsForDate(dateStr: String?): CalendarStats? {
        if(dateStr == null){
            return null
        }
        // The first seven characters are the "yyyy-MM" prefix, so keys from other months never
        // match. Input shorter than that throws.
        val currentMonth = dateStr.substring(0, 7)
        // TreeMap keys iterate in ascending order, so findLast gives the greatest key of the month
        // not after the date. For example, with keys for days 02, 10 and 20, day 15 picks day 10.
        // A date before the month's first key gives null.
        var monthYear = dateStats?.keys?.findLast { it.startsWith(currentMonth)
                && it.compareTo(dateStr, true) <= 0}
        return if(monthYear != null){
            dateStats?.get(monthYear!!)
        } else {
            null
        }
    }

    /**
     * Receives every non-zero dy from the list's scroll listener.
     */
    protected val scrollSubject: BehaviorSubject<Int> = BehaviorSubject.create()

    private fun syncCalendarToTop(){
        // Returns -1 when no item is fully visible, for example on an empty list.
        var position = layoutManager.findFirstCompletelyVisibleItemPosition()
        if(position < 0){
            return
        }
        adapter?.getItem(position)?.dateInstNoTZ?.let {
            val date = it
            val day = CalendarUtils.getDayOfMonth(date)
            val month = CalendarUtils.getMonth(date)
            val year = CalendarUtils.getYear(date)
            // The month from CalendarUtils.getMonth is shifted by one to the 1-based month that
            // updateMonthLabels and scrollToCalendar take.
            updateMonthLabels(year,month+1)
            calendarView.scrollToCalendar(year, month+1, day)
        }
    }

    /**
     * Takes a 1-based month and sets the center label to "name year", the left label to the
     * previous month and the right label to the next, with wrap-around. For month 12, the right
     * label uses name index 0 (holdMonth 13 becomes 1) and the left uses index 10. For month 1,
     * the left uses index 11 (lastMon 12) and the right uses index 1.
     */
    private fun updateMonthLabels(year: Int, month: Int) {
        val monthIndex = month - 1
        val currentName = CalendarUtils.getMonthName(monthIndex)
        val holdMonth = month + 1
        val holdYear = if(holdMonth > 12) 1 else holdMonth
        val lastMon = if(monthIndex == 0) 12 else monthIndex
        val lastMonth = CalendarUtils.getMonthName(lastMon-1)
        val holdName = CalendarUtils.getMonthName(holdYear-1)
        tsCenter.setText("$currentName $year")
        tsLeft.setText(lastMonth)
        tsRight.setText(holdName)
    }

    private fun updateSelection(){
        syncCalendarToTop()
    }

    /**
     * Binds all views through requireView, so it throws if called before the view exists. The
     * calendar starts shrunk, and initCalendarData runs only after the layout manager and calendar
     * listeners are in place.
     */
    override fun restoreState(myState: T?) {
        super.restoreState(myState)
        tdfl = requireView().findViewById(R.id.calendar_container)
        tdfl.setListener(this)
        tsCenter = requireView().findViewById(R.id.textswitcher_center)
        tsLeft = requireView().findViewById(R.id.textswitcher_left)
        tsRight = requireView().findViewById(R.id.textswitcher_right)
        centerText = requireView().findViewById(R.id.text_center)
        leftText = requireView().findViewById(R.id.text_left)
        rightText = requireView().findViewById(R.id.text_right)
        fab = requireView().findViewById(R.id.fab)
        fab.setOnClickListener(this)
        calendarLayout = requireView().findViewById(R.id.calendarLayout)
        calendarLayout.shrink()
        calendarLayout.setOnTouchListener(this)
        calendarView = requireView().findViewById(R.id.calendarView)
        calendarView.setOnTouchListener(this)
        calendarView.setOnWeekChangeListener(this)
        calendarView.setOnMonthChangeListener(this)
        calendarView.setOnCalendarSelectListener(this)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        initCalendarData()
        updateMonthLabels(CalendarUtils.getCurrentYear(), CalendarUtils.getCurrentMonth() + 1)
        recyclerView?.run {
            addOnItemTouchListener(this@CalendarListFragment)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // RecyclerView also reports dy 0 after layout changes; those are not real
                    // scrolls and are dropped.
                    if (dy == 0) {
                        return
                    }
                    scrollSubject.onNext(dy)
                }
            })
        }

        // throttleWithTimeout emits a delta only after 60 ms with no newer one, so the calendar
        // syncs once per scroll pause. observeOn returns to the main thread for the view work. An
        // error is logged and reported, which ends this subscription.
        val subscriber = scrollSubject
                .subscribeOn(Schedulers.computation())
                .throttleWithTimeout(60, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i("Rx", "Accept: $it")
                    updateSelection()
                },
                        {
                            Logger.e(it, "")
                            CrashReporter.recordThrowable(it)
                        })

        disposable = subscriber
    }

    override fun onWeekChange(weekCalendars: MutableList<Calendar>) {
        // Copies the selected day into a fresh Calendar. onWeekChange can also fire from
        // scrollToCalendar during list syncing, and the flag checks below stop that from scrolling
        // the list back.
        val selectedCalendar = calendarView.selectedCalendar
        val calendar = Calendar()
        calendar.month = selectedCalendar.month
        calendar.year = selectedCalendar.year
        calendar.day = selectedCalendar.day
        if(!calendarTouched){
            return
        }
        if(touchDown){
            return
        }
        onCalendarSelect(calendar, true)
    }

    /**
     * Non-click selections are ignored; week and month changes pass true to reuse this path.
     */
    override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
        if(!isClick){
            return
        }
        val day = calendar.day
        val month = calendar.month
        val year = calendar.year
        // Locale.US keeps the digits ASCII so the string compares against the stats keys. With
        // year y, month 3 and day 5, the result ends "-03-05".
        val dateStr = String.format(Locale.US, "%d-%02d-%02d", year, month, day)
        if(dateStats == null) {
            return
        }
        if(recyclerView == null){
            return
        }
        val stats = findStatsForDate(dateStr)
        if(stats == null){
            return
        }
        // Puts the matched stats position at the top. The resulting scroll then re-syncs the
        // calendar through scrollSubject.
        layoutManager.scrollToPositionWithOffset(stats.position, 0)
    }

    override fun onMonthChange(year: Int, month: Int) {
        updateMonthLabels(year, month)
        val selectedCalendar = calendarView.selectedCalendar
        val calendar = Calendar()
        calendar.month = month
        calendar.year = year
        // The day is carried over from the selected date. Because keys are compared as text, a day
        // past the new month's end still matches that month's keys.
        calendar.day = selectedCalendar.day
        // Same gate as in onWeekChange. Labels still update for every month change, but the list scrolls only
        // after a calendar touch.
        if(!calendarTouched){
            return
        }
        if(touchDown){
            return
        }
        onCalendarSelect(calendar, true)
    }

    /**
     * A selection outside the calendar's range changes nothing.
     */
    override fun onCalendarOutOfRange(calendar: Calendar) {
    }

    /**
     * When false, onCreateView hides the filter container and zeroes the swipe container's
     * margins.
     */
    abstract fun showsAttendingFilter(): Boolean

    protected fun showPagedList(it: PagedList<AT>?,
                  statsMap: Map<String, CalendarStats>,
                  stats: List<CalendarStats>
    ) {
        // Calendar markers are cleared before the adapter takes the new stats and list.
        clearLoadState()
        clearSchemes()
        adapter?.setStats(statsMap, stats)
        adapter?.submitList(it)

        // A null or empty list swaps the list for the empty view with its text.
        if (it == null || it.size == 0) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
            loadingBar?.visibility = View.GONE
            emptyInfo?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.INVISIBLE
            recyclerView?.visibility = View.VISIBLE
            // Posted so the sync runs after the new list is laid out and the first visible
            // position is valid. It is skipped if the fragment's view is gone by then (the list
            // may arrive before the fragment is resumed, and is followed then too).
            recyclerView?.post {
                if(isVisible){
                    syncCalendarToTop()
                    loadDeepLinkIndex()
                }
            }
        }
    }

    /**
     * Computes the index off the main thread and scrolls there on the main thread. The calendar
     * sync is posted so it reads the position after the scroll's layout. The subscription sits in
     * pendingDisposable, which onDestroyView disposes.
     */
    open fun loadDeepLinkIndex() {
        addDisposable(
                Observable.fromCallable(deepLinkItemIndexCallable)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.computation())
                        .doOnNext {
                            if (it < 0) {
                                return@doOnNext
                            } else {
                                val l = (recyclerView?.layoutManager as? LinearLayoutManager)
                                l?.scrollToPositionWithOffset(it, 0)
                                recyclerView?.post {
                                    syncCalendarToTop()
                                }
                            }
                        }
                        .subscribe(
                                { },
                                {
                                    Log.e("", it.message.toString())
                                    Logger.e(it, "")
                                    CrashReporter.recordThrowable(it)
                                })
        )
    }

    /**
     * Looks up the empty view, text and bar lazily on first use. ToPB and Gone both show the bar
     * and hide the text; Gone also hides their container.
     */
    protected fun updateEmptyState(type: EmptyState) {
        emptyView?:run {
            emptyView = requireView().findViewById(android.R.id.empty)
        }
        if (type == EmptyState.Gone) {
            emptyView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.VISIBLE
        }

        emptyInfo?:run {
            emptyInfo = requireView().findViewById<View>(R.id.empty_info) as TextView
        }
        loadingBar?:run {
            loadingBar= requireView().findViewById<View>(R.id.loading_pbar) as ProgressBar
        }
        if (type == EmptyState.ToText) {
            emptyInfo?.visibility = View.VISIBLE
            loadingBar?.visibility = View.GONE
        } else {
            emptyInfo?.visibility = View.GONE
            loadingBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Every list gesture start or end resets calendarTouched. Returning false leaves the event to
     * the list itself.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown = true
                calendarTouched = false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchDown = false
                calendarTouched = false
            }
        }
        return false
    }

    /**
     * While the calendar container is touched, refreshing is switched off so the swipe does not
     * trigger it. Afterwards it goes back to whatever usesRightMenu returns.
     */
    override fun onOutsideTouch(touching: Boolean) {
        if(touching){
            controller?.setRefreshing(false)
        } else {
            controller?.setRefreshing(usesRightMenu())
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * Only marks the calendar as touched; returning false lets the calendar handle the event as
     * usual.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if(v.id == R.id.calendarView || v.id == R.id.calendarLayout){
            if(event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                calendarTouched = true
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown = true
            }
            MotionEvent.ACTION_UP -> {
                touchDown = false
            }
        }
    }

    override fun onTouchFinished() {
        controller?.setRefreshing(usesRightMenu())
    }

    /**
     * The floating button toggles the calendar between its expanded and shrunk states.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.fab) {
            if (calendarLayout.isExpand()) {
                calendarLayout.shrink()
            } else {
                calendarLayout.expand()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        if(!showsAttendingFilter()){
            root.findViewById<View>(R.id.attending_filter_container)?.visibility = View.GONE
            swipeContainer = root.findViewById(R.id.swipe_container)
            swipeContainer?.apply {
                val lp = layoutParams as FrameLayout.LayoutParams
                lp.setMargins(0,0,0,0)
                layoutParams = lp
            }
        }
        return root
    }

    /**
     * The scroll subscription lives until onDestroy, while the pending deep-link work is disposed
     * already in onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pendingDisposable?.dispose()
    }

    override fun onRightMenuClose() {
        // While the right menu is open, touches on the calendar container are blocked; closing the
        // menu restores them.
        tdfl.setTouchEnabled(true)
        controller?.setRefreshing(false)
    }

    override fun onRightMenuOpen() {
        tdfl.setTouchEnabled(false)
        controller?.setRefreshing(usesRightMenu())
    }
}
