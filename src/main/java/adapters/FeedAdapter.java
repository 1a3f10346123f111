/*
 * Feeds a paged list of feed entries into a RecyclerView, picking one of six row layouts per entry
 * (text, photo, file, calendar, calendar with poster, not yet loaded) and filling each row from
 * the entry's fields. Every row binder draws the shared poster, social bar and group labels
 * through bindItemCommon, then fills its own fields. Like taps change the entry in place and
 * redraw the row right away, then send a request through the host. onLikeResultReceived later
 * keeps server and local state in step, or rolls the change back. Per-adapter caches of image
 * sizes, avatars and formatted dates make rebinds cheaper, and a static counter asks the listener
 * for a refresh after every twenty-one completed like round trips.
 */
package adapters;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU;
import com.seltetor.cheetahdirectoryandroidlib.fragment.NavigationListFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import app.task.UploadFilestackAsyncCallable;

import app.request.ConfigRequest;
import app.request.RequestType;
import app.request.TaskResult;

import app.core.AppUtils;
import app.core.HtmlListTagHandler;
import app.core.SafeLinkMovementMethod;

import app.callbacks.ItemScreen;

import app.model.ItemType;
import app.model.ItemType2;

import app.directory2.FileTypeMapper;
import app.helpers.DirectoryFacade;

import holders.CalendarViewHolder;
import holders.FeedViewHolder;
import holders.FileViewHolder;
import holders.PhotoViewHolder;
import holders.TextViewHolder;

import events.EventBus;

import cache.BitmapLruCache;

import imaging.ImageLoader;

/*
 Feed Model -> Recycler View -> Item Type -> on Binding -> Set each piece of model in event.
 */
public class FeedAdapter extends PagedListAdapter<AppSubItem, FeedViewHolder> implements View.OnClickListener {

    /**
     * Tells the paging list how to compare old and new pages. Identity is the concatenation of
     * name, date and UTC date, so an entry that keeps those three fields counts as the same row
     * even if other fields change. Null fields concatenate as the text "null".
     */
    public static final DiffUtil.ItemCallback<AppSubItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<AppSubItem>()
            {
                // Example: name "Party", date "5", date_utc "9" gives "Party59" on both sides, so
                // the row is kept and only redrawn if areContentsTheSame reports a change.
                @Override
                public boolean areItemsTheSame(@NonNull AppSubItem oldConcert, @NonNull AppSubItem newConcert)
                {
                    String oldName = oldConcert.getName() + oldConcert.getDate() + oldConcert.getDate_utc();
                    String newName = newConcert.getName() + newConcert.getDate() + newConcert.getDate_utc();
                    return oldName.equals(newName);
                }

                // Decides whether a kept row must be redrawn, using AppSubItem.equals on the whole
                // object.
                @Override
                public boolean areContentsTheSame(@NonNull AppSubItem oldConcert, @NonNull AppSubItem newConcert)
                {
                    return oldConcert.equals(newConcert);
                }
            };

    /**
     * Callbacks to the screen that owns the feed: a row tap, and a request to reload the feed
     * after enough like round trips.
     */
    public interface FeedListener {
        void onItemClicked(AppSubItem item);
        void onRefreshRequested();
    }

    /**
     * Tint for the like icon, and text color for the like count when the user has not liked the
     * entry.
     */
    protected int accentColor = 0;
    /**
     * Tint for the comment and secondary icons in the social bar.
     */
    protected int iconColor = 0;
    protected BitmapLruCache imageCache = new BitmapLruCache(75);
    private String sourceKey = null;
    /**
     * Adapter positions that have a like or unlike request in flight. While a position is listed,
     * further taps still change the local state but send nothing; onLikeResultReceived removes the
     * position and sends a catch-up request if needed.
     */
    protected Set<Integer> pendingLikePositions = new HashSet<>();
    private CTU timeUtil = new CTU();
    private ItemScreen host;
    /**
     * Maps a posted group id to the set of permission names for that group; bindItemCommon uses it
     * to show or hide comments and likes. May be null, in which case no social bar is shown.
     */
    private Map<Long, Set<String>> groupPermissions;
    protected FeedListener listener;
    protected int evenRowColor;
    protected int oddRowColor;
    protected int fileTintColor;
    /**
     * Image URL to decoded pixel size, filled by ImageSizeListener. bindPhotoItem uses it to give
     * a row its final aspect ratio on later binds.
     */
    protected Map<String, ImageSize> imageSizes;
    /**
     * Filebucket id of the entry whose comments were last opened from this adapter; cleared when
     * updateItemComment runs.
     */
    protected String selectedItemId;

    /**
     * Needs host.getActivity() to be non-null at construction, because the two row background
     * colors are read from the activity theme here.
     */
    public FeedAdapter(int accentColor,int iconColor, ItemScreen host, Map<Long,Set<String>> permissions, @Nullable String sourceKey, FeedListener listener) {
        super(DIFF_CALLBACK);

        this.accentColor = accentColor;
        this.iconColor = iconColor;
        this.host = host;
        this.groupPermissions = permissions;
        this.listener = listener;
        this.sourceKey = sourceKey;

        // Resolves the theme attribute to a color resource id, then to a color. If the theme lacks
        // the attribute, getResourceId returns -1 and that value is passed to DCApplication.color.
        int[] attr1 = {R.attr.topTextsBackgroundColor1};
        TypedArray typedArray1 = host.getActivity().getTheme().obtainStyledAttributes(attr1);
        int evenBgResId = typedArray1.getResourceId(0, -1);
        // The TypedArray must be recycled after use; the resource id is read out before that.
        typedArray1.recycle();
        evenRowColor = DCApplication.color(evenBgResId);

        int[] attr2 = {R.attr.topTextsBackgroundColor2};
        TypedArray typedArray2 = host.getActivity().getTheme().obtainStyledAttributes(attr2);
        int oddBgResId = typedArray2.getResourceId(0, -1);
        typedArray2.recycle();
        oddRowColor = DCApplication.color(oddBgResId);
        // File icons are tinted with the app's theme color rather than the icon color passed in.
        fileTintColor = DCApplication.getInstance().getThemeColor();
        imageSizes = new HashMap<>();
    }

    /**
     * Shows the extra line of a file row only when the entry has an extra value, and then shows
     * only the suffix that DirectoryFacade derives from it.
     */
    private void bindExtraLine(FileViewHolder holder, AppSubItem item) {

        if(item.getExtra() == null) {
            holder.extraContainer.setVisibility(View.GONE);
            holder.extraText.setVisibility(View.GONE);
        }
        else {
            holder.extraContainer.setVisibility(View.VISIBLE);
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText(DirectoryFacade.getSuffix(item.getExtra()));
        }
    }
    
    /**
     * Sets the short type badge text and background for a file row. If the entry has an extra
     * value, the type comes from the prefix of that value, fed to the mapper as the extension of a
     * made-up file name; otherwise it comes from the URL.
     */
    private void bindFileType(TextView view,AppSubItem item)
    {
        AppSubItem.ITEM_TYPE type = AppSubItem.ITEM_TYPE.FILE;
        AppSubItem.FILE_TYPE fileType = null;

        if(item.getExtra() == null)
             fileType = FileTypeMapper.fileTypeOf(item.getUrl());
        else
        {
            // Example: if getPrefix returns "pdf", the sample is "dummy.pdf", which the mapper
            // treats like any file ending in .pdf.
            String sample = "dummy." + DirectoryFacade.getPrefix(item.getExtra());
            fileType = FileTypeMapper.fileTypeOf(sample);
        }
        // If neither the name-based lookup nor the extra value gives a type, the item-based mapper
        // is tried with the FILE item type.
        if(fileType == null)
            fileType = FileTypeMapper.fileTypeOfItem(item.getUrl(), type);
        
        // DOC and DOCX share a badge, as do XLS and XLSX. TXT, ODT and every unlisted type reuse
        // the document background, and unlisted types are labeled "WWW".
        switch(fileType) {
            case DOC:
            case DOCX:
                view.setText("DOC");
                view.setBackgroundResource(R.drawable.doc_background);
                break;
            case XLS:
            case XLSX:
                view.setText("XLS");
                view.setBackgroundResource(R.drawable.xls_background);
                break;
            case PDF:
                view.setText("PDF");
                view.setBackgroundResource(R.drawable.pdf_background);
                break;
            case PPT:
                view.setText("PPT");
                view.setBackgroundResource(R.drawable.ppt_background);
                break;
            case TXT:
                view.setText("TXT");
                view.setBackgroundResource(R.drawable.doc_background);
                break;
            case ODT:
                view.setText("ODT");
                view.setBackgroundResource(R.drawable.doc_background);
                break;
            default:
                view.setText("WWW");
                view.setBackgroundResource(R.drawable.doc_background);
        }
    }

    /**
     * Shared across all adapters; set to UTC in the static block below, which runs after this
     * field is initialized because static initializers run in source order.
     */
    protected static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Returns the text without its trailing whitespace, keeping any spans since it uses
     * subSequence. Null gives an empty string.
     */
    public static CharSequence trimTrailing(CharSequence str) {
        if (str == null) {
            return "";
        }

        // Search backwards for the last non-whitespace character.
        int i = str.length();
        // Example: "ab  " has length 4; i steps to 3 and 2 (spaces) and stops at 1 on 'b', so the
        // result is subSequence(0, 2), "ab". For all-whitespace input i ends at -1 and the result
        // is empty.
        while (--i >= 0 && Character.isWhitespace(str.charAt(i))) {
        }

        return str.subSequence(0, i + 1);
    }

    /**
     * Static, so the count is shared by every FeedAdapter instance in the process, not kept per
     * feed.
     */
    protected static int refreshCounter = 0;

    /**
     * Called once per finished like round trip. Starting from 0, the first twenty calls raise the
     * counter to 20; the twenty-first resets it and asks the listener for a refresh, so refreshes
     * come every twenty-one calls.
     */
    protected void requestRefreshIfDue()
    {
        if( refreshCounter >= 20)
        {
            refreshCounter = 0;
            listener.onRefreshRequested();
        }
        else
        {
            refreshCounter++;
        }
    }

    /**
     * Position checks matter here because callers pass a position captured at bind time, which may
     * be past the end of the list once the paged list has changed.
     */
    private void notifyItemChangedSafely(int position)
    {
        int count = getItemCount();
        if(( position >= 0 ) && (position < count))
        {
            this.notifyItemChanged(position);
        }
    }

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Finds the row whose filebucket id matches clientId, gives it filebucketItemId as its id, and
     * updates its last comment and count. When clientId is null, filebucketItemId itself is
     * searched for, so the id stays the same.
     */
    public void updateItemComment(int cnt, String lastComment, String clientId, String filebucketItemId)
    {
        selectedItemId = null;
        if( clientId == null)
        {
            clientId = filebucketItemId;
        }
        // Only the first matching row is updated; the loop stops on the next pass after a match.
        boolean gotIt = false;
        for(int x=0; x<getItemCount(); x++)
        {
            if(gotIt) break;
            AppSubItem item = getItem(x);
            if((item != null) && (item.getFilebucket_item_id() != null) && (item.getFilebucket_item_id().equals(clientId)))
            {
                item.setFilebucket_item_id(filebucketItemId);
                // The row is redrawn only when a non-null last comment differs from the stored
                // one. A count change with the same last comment is not stored.
                if(lastComment != null)
                {
                    if(!lastComment.equals(item.getFilebucket_last_comment()))
                    {
                        item.setFilebucket_last_comment(lastComment);
                        item.setFilebucket_comment_count((long)cnt);
                        this.notifyItemChanged(x);
                    }

                }
                gotIt = true;
            }
        }
    }

    /**
     * Builds "title first middle last", skipping null parts. Example: title "Dr", first "Ann",
     * middle null, last "Lee" gives "Dr Ann Lee". A null contact gives the localized
     * not-on-your-contacts text.
     */
    private String getContactName(IContact contact) {
        String name = DCApplication.getInstance().getString(R.string.not_on_your_contacts);
        if(contact != null) {
            String title = contact.getTitle() != null ? contact.getTitle() + " " : "";
            String first = contact.getFirstName() != null ? contact.getFirstName() + " " : "";
            String middle = contact.getMiddleName() != null ? contact.getMiddleName() + " " : "";
            String last = contact.getLastName() != null ? contact.getLastName() : "";
            name = title + first + middle + last;
        }

        return name;
    }

    /**
     * True if any of the posted contact id, poster photo or poster id is set. This decides between
     * view types 3 and 4 and whether event rows show an avatar.
     */
    private boolean hasPosterInfo(AppSubItem item) {
        return item.getPostedContactId() != null || item.getPostedbyPhoto() != null || item.getPostedbyId() != null;
    }

    /**
     * Runs a LikeItem request on the host with the LIKE setting; the entry and position travel
     * with the task so onLikeResultReceived can match the reply.
     */
    private void sendLike(AppSubItem item,int position)
    {
        host.executeTask(new UploadFilestackAsyncCallable(host.getAdapter().getName(),
                RequestType.LikeItem,
                host.getMyContactId(),
                host.getToken(),
                ItemType2.LIKE,
                item,
                position));
    }

    /**
     * Same request type as sendLike, told apart only by the UNLIKE setting.
     */
    private void sendUnlike(AppSubItem item,int position)
    {
        host.executeTask(new UploadFilestackAsyncCallable(host.getAdapter().getName(),
                RequestType.LikeItem,
                host.getMyContactId(),
                host.getToken(),
                ItemType2.UNLIKE,
                item,
                position));
    }

    /**
     * Handles the reply to a like or unlike. The result is cast to ConfigRequest, and its path
     * carries the filebucket id of the entry. Clearing the pending position first lets the next
     * tap on that row send a request again.
     */
    public void onLikeResultReceived(TaskResult result)
    {
        int pos = -1;
        ConfigRequest verboseRequest = (ConfigRequest)result;
        pos = findPositionOfItem(verboseRequest.getPath());
        if(pos > -1)
            pendingLikePositions.remove(pos);

        // Replies with the verbose or debug flag set skip both reconciliation and rollback and
        // only count toward the periodic refresh.
        boolean isV = verboseRequest.isVerbose();
        boolean isD = verboseRequest.isDebug();

        // Request went through: if the local state changed meanwhile, send the opposite request.
        if(verboseRequest.isSuccess() && (!isV) && (!isD))
        {
            // Looks the entry up again by id, since its position may have moved while the request
            // ran; the pos found above is what goes with any catch-up request.
            int position = findPosition(verboseRequest.getPath());
            if (position < 0) return;
            AppSubItem item = getItem(position);
            if(item != null)
            {
                // If the user tapped again while the like was in flight, that tap changed the
                // entry locally but sent nothing because the position was pending, so the server
                // is now one step behind.
                if( verboseRequest.getSettings() == ItemType2.LIKE)
                {
                    if(!item.isFilebucket_i_like())
                    {
                        sendUnlike(item,pos); // Something changed our mind since the like was pressed....
                        // so go unlike it on the server.
                    }
                    else
                    {
                        requestRefreshIfDue();
                    }
                }
                else if( verboseRequest.getSettings() == ItemType2.UNLIKE)
                {
                    if(item.isFilebucket_i_like())
                    {
                        sendLike(item,pos); // Something changed our mind since the like was pressed....
                        // so go like it on the server.
                    }
                    else
                    {
                        requestRefreshIfDue();
                    }
                }
            }
        }
        else if((!isV) && (!isD))
        {
            // Reached when the server refused the request: the local change is rolled back.
            if(!verboseRequest.isSuccess())
            {
                int position = findPosition(verboseRequest.getPath());
                if (position < 0) return;
                AppSubItem item = getItem(position);
                if(item != null && verboseRequest.getSettings() == ItemType2.LIKE)
                {
                    if(item.isFilebucket_i_like())
                    {
                        String firstName = host.getUserFirstName();
                        String lastName = host.getUserLastName();
                        String liked = item.getFilebucket_like_names();
                        if(liked == null)
                            liked = "";

                        // The count is lowered only when both of the user's names appear in the
                        // name list, matching the click handler's check.
                        if((firstName != null) && (lastName != null) && liked.contains(firstName) && liked.contains(lastName))
                            item.setFilebucket_likes(item.getFilebucket_likes() - 1L);
                        // Removes "Last, First" whether it is at the start, in the middle or at
                        // the end of the "; " separated list. Example: "Lee, Ann; Roe, Bo" becomes
                        // "Roe, Bo" for user Ann Lee.
                        if((firstName != null) && (lastName != null))
                            item.setFilebucket_like_names(liked.replace(lastName+", "+firstName+"; ", "").replace("; "+lastName+", "+ firstName, "").replace(lastName+", "+firstName, ""));

                        item.setFilebucket_i_like(false);
                        notifyItemChanged(position);
                    }
                }
                else if(item != null && verboseRequest.getSettings() == ItemType2.UNLIKE && !item.isFilebucket_i_like())
                {
                    item.setFilebucket_likes(item.getFilebucket_likes() + 1L);
                    String liked = "";
                    if(item.getFilebucket_like_names() != null)
                    {
                        // Prefixing the separator here puts "; " between the user's name and the
                        // existing names; with no existing names the user's name stands alone.
                        liked = "; "+item.getFilebucket_like_names();
                    }
                    String firstName = host.getUserFirstName();
                    String lastName = host.getUserLastName();

                    if((firstName != null) && (lastName != null))
                        item.setFilebucket_like_names(lastName+", "+firstName + liked);
                    item.setFilebucket_i_like(true);
                    notifyItemChanged(position);
                }
            }
        }
        else
        {
            requestRefreshIfDue();
        }
    }

    /**
     * Linear scan for the first row whose filebucket id equals the given id; returns -1 if none
     * matches. Rows not yet loaded (null) are skipped.
     */
    public int findPosition(String clientGuid) {
        int position = -1;

        for(int x=0;x<getItemCount();x++){
            AppSubItem i = getItem(x);

            if(i != null){
                if(i.getFilebucket_item_id() != null){
                    if(i.getFilebucket_item_id().equals(clientGuid)){
                        position = x;
                        break;
                    }
                }
            }
        }

        return position;
    }

    /**
     * Gives the same result as findPosition: the first matching index, or -1.
     */
    public int findPositionOfItem(String filebucketId)
    {
        for(int x=0;x<getItemCount();x++){
            AppSubItem i = getItem(x);

            if(i != null){
                if(i.getFilebucket_item_id() != null){
                    if(i.getFilebucket_item_id().equals(filebucketId)){
                        return x;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Rows whose entry is not loaded yet are cleared and get no click tag, so onClick ignores
     * them. View types 3 and 4 share a binder; the layout created for each decides whether the
     * poster views exist.
     */
    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        int type = getItemViewType(position);

        AppSubItem item = getItem(position);
        if(item == null){
            holder.clear();
            return;
        }

        switch(type) {
            case 1:
                bindPhotoItem((PhotoViewHolder) holder, position, item);
                break;
            case 2:
                bindFileItem((FileViewHolder) holder, position, item);
                break;
            case 3:
                bindEventItem((CalendarViewHolder) holder, position, item);
                break;
            case 4:
                bindEventItem((CalendarViewHolder) holder, position, item);
                break;
            default:
                bindTextItem((TextViewHolder) holder, position, item);
        }

        // The view is reported only if the row layout provides a tracked view; otherwise the view
        // type is written to the Crashlytics log.
        if(holder.trackedView != null)
            reportPostView(holder, position, item);
        else
            FirebaseCrashlytics.getInstance().log("No report post view " + type);

        // The entry stored as the tag is what onClick reads, and the adapter itself serves as the
        // click listener for every row.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);
    }

    /**
     * The view type numbers must match those from getItemViewType; type 5 uses the not-loaded
     * layout with a TextViewHolder, and any unknown type gets the text row.
     */
    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FeedViewHolder holder;
        switch(viewType) {
            case 1:
                holder = createPhotoViewHolder(parent);
                break;
            case 2:
                holder = createFileViewHolder(parent);
                break;
            case 3:
                holder = createCalendarViewHolder(parent);
                break;
            case 4:
                holder = createCalendarContactViewHolder(parent);
                break;
            case 5:
                holder = createNullViewHolder(parent);
                break;
            default:
                holder =  createTextViewHolder(parent);
        }

        final int sdk = Build.VERSION.SDK_INT;

        // Moves the ripple hotspot of the row background to the touch point. Returning false
        // leaves the event unconsumed, so clicks still reach the row's click listener.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view == null) return false;
                if (view.getBackground() != null) {
                    view.getBackground().setHotspot(motionEvent.getX(), motionEvent.getY());
                }
                return false;
            }
        });

        // forceHasOverlappingRendering is only available from Android N, hence the version check.
        if (sdk >= Build.VERSION_CODES.N) {
            holder.itemView.forceHasOverlappingRendering(false);
        }

        return holder;
    }

    /**
     * Decoded pixel size of an image, stored per URL so a later bind can set the right aspect
     * ratio before the image loads.
     */
    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width,int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Fresco listener that, as soon as an intermediate or final image arrives, sizes the drawee to
     * full width with its aspect ratio and records the size in the shared cache under the URL
     * given at construction.
     */
    static class ImageSizeListener extends BaseControllerListener<ImageInfo> {

        private SimpleDraweeView imageView;
        private Map<String,ImageSize> sizeCache;
        private String imageUrl;

        public ImageSizeListener(SimpleDraweeView imageView,String imageUrl,Map<String,ImageSize> sizeCache) {
            this.imageView  =imageView;
            this.sizeCache = sizeCache;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onFinalImageSet(String id,ImageInfo info,Animatable anim) {
            updateSize(info);
        }

        @Override
        public void onIntermediateImageSet(String id,ImageInfo info) {
            updateSize(info);
        }

        /**
         * Example: an 800 by 600 image gives an aspect ratio of 800 / 600 = 1.333, so the view's
         * height is three quarters of its width. Null image info changes nothing.
         */
        void updateSize(ImageInfo info) {
            if(info != null) {
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.setAspectRatio((float) info.getWidth() / info.getHeight());

                sizeCache.put(imageUrl,new ImageSize(info.getWidth(),info.getHeight()));
            }
        }
    }

    /**
     * Placed before loadAvatar in every binder so a recycled row never shows the previous entry's
     * avatar while the new one loads or when none is set.
     */
    protected void showPlaceholderAvatar(ImageView view) {
        if(view != null)
            view.setImageResource(R.drawable.contacts);
    }

    /**
     * Alternates the background of the row's top text block by adapter position; position 0 uses
     * the even color. The layout must contain a top_texts view.
     */
    protected void applyRowBackground(View itemView,int position)
    {
        View view = itemView.findViewById(R.id.top_texts);

        if( position % 2 == 0)
        {
            view.setBackgroundColor(evenRowColor);
        }
        else
        {
            view.setBackgroundColor(oddRowColor);
        }
    }


    // View types: 0 text, 1 photo, 2 file, 3 calendar, 4 calendar with poster, 5 not yet loaded.
    @Override
    public int getItemViewType(int position) {

        // Entries not loaded yet report type 5 so they get the not-loaded layout.
        AppSubItem item = getItem(position);
        if(item == null) return 5;

        // Event and calendar entries become type 4 when any poster field is set, else 3; types not
        // listed in the switch fall through to 0, the text row.
        ItemType type = ItemType.fromString(item.getType());

        switch(type) {
            case EVENT:
            case CALENDAR:
                if(hasPosterInfo(item)) {
                    return 4;
                }
                return 3;
            case FILE:
                return 2;
            case PHOTO:
                return 1;
        }

        return 0;
    }

    /**
     * Event rows without poster info show "Posted " before the date and get no avatar load, so
     * only the placeholder shows.
     */
    public void bindEventItem(CalendarViewHolder holder, int position, AppSubItem item) {
        boolean hasPosterInfo = hasPosterInfo(item);

        applyRowBackground(holder.itemView, position);
        bindItemCommon(holder,position,item);

        showPlaceholderAvatar(holder.avatar);

        if(hasPosterInfo) {
            String prettyDate = getPrettyDate(item);
            holder.date.setText(prettyDate);
        }
        else {
            String prettyDate = getPrettyDate(item);
            holder.date.setText("Posted " + prettyDate);
        }

        if(item.getName() != null) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(AppUtils.toSpanned(item.getName()));
        }
        else {
            holder.title.setVisibility(View.GONE);
            holder.title.setText(null);
        }

        if(hasPosterInfo)
            loadAvatar(holder, item, position);

        // The description is converted from HTML and shown as plain text; with no description the
        // extra value is shown instead, kept as styled text, and with neither the view is hidden.
        String desc = item.getDescription();

        if(desc != null) {
            String descString = AppUtils.toSpanned(desc).toString();
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(descString);
        }
        else if(item.getExtra() != null) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(AppUtils.toSpanned(item.getExtra()));
        }
        else
            holder.description.setVisibility(View.GONE);
    }

    /**
     * The file badge, extra line and type label depend on the entry's extra value; the label reads
     * as a web page only when there is no extra value and DirectoryFacade does not list the entry
     * as a supported file.
     */
    public void bindFileItem(FileViewHolder holder, int position, AppSubItem item) {
        applyRowBackground(holder.itemView, position);
        holder.fileIcon.setColorFilter(fileTintColor);
        bindItemCommon(holder, position, item);

        showPlaceholderAvatar(holder.avatar);
        bindFileType(holder.fileTypeBadge, item);
        
        bindExtraLine(holder, item);

        String title = DCApplication.getInstance().getResources().getString(R.string.feed_file);

        if( item.getExtra() == null) // files have extra line and webpages do not.
        {
            if(!DirectoryFacade.isSupportedFile(item, true))
            {
                title = DCApplication.getInstance().getResources().getString(R.string.feed_web_page);
            }
        }

        holder.typeLabel.setText(title);

        String prettyDate = getPrettyDate(item);
        holder.date.setText(prettyDate);

        if(item.getName() != null){
            holder.title.setText(AppUtils.toSpanned(item.getName()));
        }
        else {
            holder.title.setText(null);
        }

        loadAvatar(holder, item, position);
    }

    /**
     * The caption is hidden when the name looks like an image file name or contains "image/", so
     * only real captions show under the photo.
     */
    public void bindPhotoItem(PhotoViewHolder holder, int position, AppSubItem item) {
        applyRowBackground(holder.itemView, position);
        bindItemCommon(holder, position, item);

        showPlaceholderAvatar(holder.avatar);
        String dateString = getPrettyDate(item);
        holder.date.setText(dateString);

        if(item.getName() != null) {
            String name = item.getName().toLowerCase();

            if(name.endsWith(".jpg") ||
                    name.endsWith(".jpeg") ||
                    name.endsWith(".png") ||
                    name.endsWith(".gif") ||
                    name.contains("image/")){
                holder.caption.setText(null);
            }
            else{
                holder.caption.setText(item.getName());
            }
        }
        else{
            holder.caption.setText(null);
        }

        loadAvatar(holder, item, position);

        String url;

        // Uses the entry's image field when it is a well-formed web URL, else falls back to the
        // main URL.
        if(item.getImage() != null && Patterns.WEB_URL.matcher(item.getImage()).matches())
            url = item.getImage();
        else
            url = item.getUrl();

        Uri uri = null;

        if(url != null) {
            // Plain http is upgraded to https before loading. The rewritten URL is also the key
            // for the size cache, so both lookups and stores use the https form.
            url = url.replace("http://","https://");
            uri = Uri.parse(url);
        }

        // The progress bar is set on every bind, whether or not the size is cached.
        holder.image.getHierarchy().setProgressBarImage(new ProgressBarDrawable());

        FeedAdapter.ImageSize size = null;

        if(url != null) {
            if(imageSizes.containsKey(url))
                size = imageSizes.get(url);
        }

        // With a known size the final aspect ratio is set at once and the URI loaded directly, so
        // the row does not change height as the image arrives.
        if(size != null) {
            holder.image.setImageURI(uri);
            holder.image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.image.setAspectRatio((float)(size.width) / (float)(size.height));
        }
        else{
            holder.image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.image.setAspectRatio(1.0f);

            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                    .setControllerListener(new FeedAdapter.ImageSizeListener(holder.image, url, imageSizes))
                    .build();
            holder.image.setController(controller);
        }
    }

    /**
     * Text rows cover discussions, reminders, posts and news items; the label falls back to "NEWS
     * ITEM" unless the raw type is "post" in any case.
     */
    public void bindTextItem(TextViewHolder holder, int position, AppSubItem item) {
        applyRowBackground(holder.itemView, position);
        bindItemCommon(holder, position, item);

        showPlaceholderAvatar(holder.avatar);

        ItemType type = ItemType.fromString(item.getType());

        String desc = item.getDescription();

        switch(type){
            case DISCUSSION:
                holder.typeLabel.setText("DISCUSSION");
                break;
            case REMINDER:
                holder.typeLabel.setText("REMINDER");
                break;
            default:{
                String text = "NEWS ITEM";
                if("post".equalsIgnoreCase(item.getType()))
                {
                    text = "POST";
                }
                holder.typeLabel.setText(text);
            }
        }

        if(item.getName() != null) {
            // Strips the literal "<u5:p></u5:p>" markup before HTML conversion, then trimTrailing
            // removes any whitespace the conversion leaves at the end.
            String name = item.getName().trim().replace("<u5:p></u5:p>", "");
            holder.title.setText(trimTrailing(AppUtils.toSpanned(name)));

            // Link clicks are enabled only when the raw text contains "www" or "http"; otherwise
            // the movement method is reset so a recycled row does not keep link handling.
            if(name.contains("www") || name.contains("http")) {
                holder.title.setMovementMethod(SafeLinkMovementMethod.getSharedInstance());
            }
            else{
                holder.title.setMovementMethod(null);
            }
        }
        else {
            holder.title.setText(null);
        }


        String prettyDate = getPrettyDate(item);
        holder.date.setText(prettyDate);

        if(desc != null) {
            holder.body.setVisibility(View.VISIBLE);
            // Newlines become <br> because HTML conversion would otherwise fold them into spaces;
            // HtmlListTagHandler handles list tags during the conversion.
            desc = desc.trim().replace("<u5:p></u5:p>", "").replace("\n","<br>");
            holder.body.setText(trimTrailing(Html.fromHtml(desc, null, new HtmlListTagHandler())));

            if(desc.contains("www") || desc.contains("http")) {
                holder.body.setMovementMethod(SafeLinkMovementMethod.getSharedInstance());
            }
            else{
                holder.body.setMovementMethod(null);
            }
        }
        else {
            holder.body.setVisibility(View.GONE);
            holder.body.setText(null);
        }

        loadAvatar(holder, item, position);
    }

    /**
     * Calendar row for entries without poster info, view type 3.
     */
    public FeedViewHolder createCalendarViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_calendar_item, parent, false);
        return new CalendarViewHolder(view);
    }

    /**
     * Calendar row with poster views, view type 4; it uses the same holder class with a different
     * layout.
     */
    public FeedViewHolder createCalendarContactViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_calendar_item_w_contact, parent, false);
        return new CalendarViewHolder(view);
    }

    /**
     * Row tap handler set in onBindViewHolder; the tag is the bound entry, and rows cleared for
     * unloaded entries have no tag.
     */
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();

        if(obj != null) {
            AppSubItem item = (AppSubItem) obj;
            listener.onItemClicked(item);
        }
    }

    public FeedViewHolder createFileViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_file_item, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Row for entries not loaded yet; it reuses TextViewHolder so onBindViewHolder can call clear
     * on it.
     */
    public FeedViewHolder createNullViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_null_item, parent, false);
        return new TextViewHolder(view);
    }

    public FeedViewHolder createPhotoViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    public FeedViewHolder createTextViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feed_item, parent, false);
        return new TextViewHolder(view);
    }

    /**
     * Formats the date once and stores it on the entry, so later binds reuse it. If formatting
     * yields null, an empty string is shown and formatting is tried again on the next bind.
     */
    protected String getPrettyDate(AppSubItem item) {
        if(item.getPostLoadedPrettyDate() == null) {
            item.setPostLoadedPrettyDate(AppUtils.formatPostedDate(item, timeUtil));
        }

        if(item.getPostLoadedPrettyDate() == null)
            return "";

        return item.getPostLoadedPrettyDate();
    }

    /**
     * Prefers the photo URL of the loaded contact, then the poster photo from the entry. With
     * neither, nothing is loaded and the placeholder set earlier stays.
     */
    protected void loadAvatar(FeedViewHolder holder,AppSubItem item,int position) {
        IContact postLoadedContact = item.getPostLoadedContact();

        String avatarDataUri = null;
        if( postLoadedContact != null)
        {
            avatarDataUri = postLoadedContact.getPhotoUrl();
        }
        if(avatarDataUri == null)
        {
            avatarDataUri = item.getPostedbyPhoto();
        }
        if(avatarDataUri != null) {
            ImageLoader.load(holder.avatar,avatarDataUri,imageCache);
        }
    }

    /**
     * Reports that a row was shown through the event bus, with the host, tracked view, user id,
     * token, source key and the entry's ids, type, UTC date and poster. For photo and image types
     * the reported target is the image, if set, instead of the description.
     */
    protected void reportPostView(FeedViewHolder holder,int position,AppSubItem item) {

        String type = item.getType();
        String target = item.getDescription();

        if((type.equals("photo")) || type.startsWith("image")) {
            if(item.getImage() != null) target = item.getImage();
        }

        EventBus.getInstance().request(
                host,holder.trackedView,host.getMyContactId(),host.getToken(),
                sourceKey,"P",item.getId(),
                item.getApplicationId(),item.getGroupId(),
                type,item.getDate_utc(),item.getPostedbyId(),target);
    }

    /**
     * Fills the views every row type shares: poster name, social bar, like and comment handlers
     * and group labels. All row binders call it after setting the background.
     */
    protected void bindItemCommon(FeedViewHolder holder,int position,AppSubItem item)
    {
        if(holder.posterName != null)
        {
            // The server-sent poster name is used when there is no loaded contact or that contact
            // has no last name; otherwise the name is built from the contact.
            if( (item.getPostLoadedContact() == null || item.getPostLoadedContact().getLastName() == null) && (item.getPostedbyName() != null) )
            {
                holder.posterName.setText(item.getPostedbyName());
            }
            else
            {
                holder.posterName.setText(getContactName(item.getPostLoadedContact()));
            }
        }

        Long item_group_id = item.getPostedGroupId();
        // The social bar appears only when permissions are known for the entry's group and the
        // entry has a filebucket id; within it, comments and likes are shown separately by
        // permission.
        if((groupPermissions != null) && (groupPermissions.get(item_group_id) != null) && (item.getFilebucket_item_id() != null)) {
            boolean allowComment = groupPermissions.get(item_group_id).contains("activityfeedallowcomments");
            boolean allowLike = groupPermissions.get(item_group_id).contains("activityfeedallowlikes");

            if(allowComment || allowLike) {
                holder.socialBar.setVisibility(View.VISIBLE);

                holder.commentIcon.setColorFilter(iconColor);
                holder.secondaryIcon.setColorFilter(iconColor);
                holder.likeNamesIcon.setColorFilter(iconColor);

                if( allowComment) {
                    holder.commentButton.setVisibility(View.VISIBLE);
                    holder.lastComment.setVisibility(View.VISIBLE);
                    holder.commentIcon.setVisibility(View.VISIBLE);
                }
                else {
                    // An unavailable comment button is made invisible rather than gone, so it
                    // still takes up its place in the bar.
                    holder.commentButton.setVisibility(View.INVISIBLE);
                    holder.lastComment.setVisibility(View.GONE);
                    holder.commentIcon.setVisibility(View.GONE);
                }
                if(allowLike)
                {

                    if(item.isFilebucket_i_like()) {
                        holder.likeLabel.setText(R.string.unlike);
                        holder.likeIcon.setImageResource(R.drawable.like_full);
                        holder.likeIcon.setColorFilter(accentColor);
                        holder.likeCount.setTextColor(Color.WHITE);
                    }
                    else {
                        holder.likeLabel.setText(R.string.like_btn);
                        holder.likeIcon.setImageResource(R.drawable.like);
                        holder.likeIcon.setColorFilter(accentColor);
                        holder.likeCount.setTextColor(accentColor);
                    }

                    holder.likeButton.setVisibility(View.VISIBLE);

                    if(item.getFilebucket_likes() > 0) {
                        holder.likeNames.setVisibility(View.VISIBLE);
                        holder.likeNamesIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.likeNames.setVisibility(View.GONE);
                        holder.likeNamesIcon.setVisibility(View.GONE);
                    }

                    // Counts above 99 show as "99+"; example: 150 likes shows "99+", 42 shows
                    // "42".
                    if( item.getFilebucket_likes() <= 99) {
                        holder.likeCount.setText(Long.toString(item.getFilebucket_likes()));
                    }
                    else {
                        holder.likeCount.setText("99+");
                    }
                }
                else
                {
                    holder.likeButton.setVisibility(View.INVISIBLE);
                    holder.likeNames.setVisibility(View.GONE);
                    holder.likeNamesIcon.setVisibility(View.GONE);
                }

                if( item.getFilebucket_comment_count() <= 99) {
                    holder.commentCount.setText("" + item.getFilebucket_comment_count());
                }
                else {
                    holder.commentCount.setText("99+");
                }

                if(item.getFilebucket_last_comment() != null) {
                    holder.lastComment.setText(item.getFilebucket_last_comment());
                }
                else {
                    holder.lastComment.setText( DCApplication.getInstance().getString(R.string.comment_no_comments_yet));
                }
                // With zero likes the name list is hidden; with likes but no names, the view keeps
                // whatever visibility and text it had before.
                if(item.getFilebucket_likes() == 0) {
                    holder.likeNames.setVisibility(View.GONE);
                }
                else {
                    if(item.getFilebucket_like_names() != null) {
                        holder.likeNames.setVisibility(View.VISIBLE);
                        holder.likeNames.setText(item.getFilebucket_like_names());
                    }
                }

            }
            else {
                holder.socialBar.setVisibility(View.GONE);
            }
        }
        else {
            holder.socialBar.setVisibility(View.GONE);
        }

        // Built on each bind and closes over this bind's entry and position. Taps are ignored
        // unless the host is resumed, and without a network a toast is shown and nothing changes.
        View.OnClickListener likeClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == null) return;
                if(host == null) return;
                if(!host.isResumed()) return;

                if(!AppUtils.isNetworkConnected(host.getActivity())) {
                    Toast toast = Toast.makeText(host.getActivity(),
                            host.getActivity().getResources().getString(R.string.spotitemslist_check_connection), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // Unlike path: the change is shown at once, then the request is sent. Example:
                // likes 2 with names "Lee, Ann; Roe, Bo" for user Ann Lee becomes likes 1 with
                // names "Roe, Bo".
                if(item.isFilebucket_i_like()) {

                    Long likes = item.getFilebucket_likes();
                    String liked = item.getFilebucket_like_names();
                    String firstName = host.getUserFirstName();
                    String lastName = host.getUserLastName();

                    if(liked == null)
                        liked = "";

                    if( (!TextUtils.isEmpty(firstName) && (!TextUtils.isEmpty(lastName))) && (liked.contains(firstName) && liked.contains(lastName)))
                        likes--;
                    if((!TextUtils.isEmpty(firstName)) && (!TextUtils.isEmpty(lastName)))
                    {
                        liked = liked.replace(lastName+", "+firstName+"; ", "");
                        liked = liked.replace(lastName+", "+firstName, "");
                        item.setFilebucket_like_names(liked);
                    }

                    item.setFilebucket_likes(likes);

                    item.setFilebucket_i_like(false);
                    notifyItemChangedSafely(position);

                    // While a request for this position is in flight, only the local state
                    // changes; onLikeResultReceived sends a catch-up request if the final local
                    // state differs from the one sent.
                    if(pendingLikePositions.contains(position)) return;
                    pendingLikePositions.add(position);

                    sendUnlike(item,position);
                }
                else {
                    // Like path: count goes up and the user is put first. Example: names "Roe, Bo"
                    // become "Lee, Ann; Roe, Bo"; with no names it is just "Lee, Ann".
                    Long likes = item.getFilebucket_likes();
                    likes++;
                    item.setFilebucket_likes(likes);
                    String liked = item.getFilebucket_like_names();
                    if(liked == null)
                        liked = "";
                    else
                        liked = "; "+liked;
                    String firstName = host.getUserFirstName();
                    String lastName = host.getUserLastName();

                    if((firstName != null) && (lastName != null))
                    {
                        liked = lastName+", "+firstName + liked;
                        item.setFilebucket_like_names(liked);
                    }

                    item.setFilebucket_i_like(true);
                    notifyItemChangedSafely(position);

                    if(pendingLikePositions.contains(position)) return;
                    pendingLikePositions.add(position);

                    sendLike(item,position);
                }
            }
        };

        holder.likeButton.setOnClickListener(likeClicker);

        // Opening comments records the entry's filebucket id in selectedItemId before the host
        // opens the item's detail with the source key.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == null) return;
                if(host == null) return;
                if(!host.isResumed()) return;

                selectedItemId = item.getFilebucket_item_id();
                host.openSubItem(item,sourceKey);
            }
        };

        holder.commentIcon.setOnClickListener(clickListener);
        holder.lastComment.setOnClickListener(clickListener);
        holder.commentButton.setOnClickListener(clickListener);

        // When group names are shown, the subgroup is shown right-aligned only if it differs from
        // the group, or alone when there is no group. Otherwise only the subgroup shows,
        // left-aligned.
        if (NavigationListFragment.Companion.showsGroupNames()){
            String groupName = item.getGroupName();
            holder.groupName.setVisibility(View.VISIBLE);
            holder.groupName.setText(groupName);

            if( (groupName != null) && (item.getSubGroupName() != null) && (!groupName.equals(item.getSubGroupName()))){
                // The trailing space keeps the subgroup text off the row edge; the same is done in
                // the left-aligned case below.
                holder.subGroupName.setText(item.getSubGroupName() + " ");
                holder.subGroupName.setGravity(Gravity.RIGHT);
            }
            else if(groupName == null){
                holder.subGroupName.setText(item.getSubGroupName());
                holder.subGroupName.setGravity(Gravity.RIGHT);
            }
            else{
                holder.subGroupName.setText(null);
            }
        }
        else {
            if(item.getSubGroupName() != null){
                holder.groupName.setVisibility(View.GONE);
                holder.subGroupName.setText(item.getSubGroupName() + " ");
                holder.subGroupName.setGravity(Gravity.LEFT);
            }
            else{
                // With no subgroup the group name text is cleared but its visibility is left as
                // the view had it.
                holder.groupName.setText(null);
                holder.subGroupName.setText(null);
            }
        }
    }
}
