/*
 * Shows the comments for one item in a list. It loads them with a CommentsTask when no saved state
 * exists, and posts new comments with the same task type. Setup values come either from the
 * newInstance arguments, read in onCreate, or from the ArgumentSetter setters. initViews then
 * either rebuilds the list from CommentsState or starts the load. onTaskCompleted handles both
 * load and upload results: it replaces the list contents and passes the item's new id to the host
 * activity, which must implement CommentsHost. The exit animation reports the last comment's
 * display name and the comment count to that host.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.view.SlidingRelativeLayout;

import java.util.List;

import app.core.AppUtils;
import app.fragment.BaseFragment2;
import app.model.ContactProfile;
import app.request.ItemsRequest;
import app.request.RequestType;
import app.request.TaskResult;
import app.task.CommentsTask;
import alert.ui.CommentListAdapter;

import arguments.ArgumentSetter;

import events.EventBus;

import state.FragmentState2;
import state.FragmentType;

public class CommentsFragment extends BaseFragment2<CommentsFragment.CommentsState> implements  ArgumentSetter, TextWatcher, View.OnClickListener {

    /**
     * The hosting activity, cast in initViews. It gets the new item id after each successful load
     * or upload, and the final count when the fragment leaves.
     */
    private CommentsHost host;
    private TextView emptyInfo;
    private ProgressBar loadingBar;

    private RApplication application;
    private String uid;
    private String groupName;
    private Long myContactId;
    private String token;

    /**
     * Comments last received. This is null until a load succeeds or a saved state supplies them.
     */
    private List<ContactProfile> items;

    private ProgressBar sendProgressBar;
    private Button sendButton;
    private Button backButton;
    private EditText commentInput;
    /**
     * Latest text reported by onTextChanged; onClick sends it as the comment body.
     */
    private CharSequence pendingText;

    /**
     * Id sent with each task. The note of every successful result replaces it.
     */
    private String fileBucketItemId;

    private String appId;

    /**
     * Number of comments held in items, kept for the host and for the saved state.
     */
    private int count = 0;

    /**
     * Stores each value under the key that onCreate reads back, so the keys in both places must
     * match. putLong unboxes myContactId, so it must not be null.
     */
    public static CommentsFragment newInstance(Long myContactId, String token, String appId, String uid, String groupName, String fileBucketItemId, RApplication appModel) {

        final Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putString("uid", uid);
        args.putString("groupName", groupName);
        args.putLong("myContactId", myContactId);
        args.putString("token", token);
        args.putString("filebucket_item_id", fileBucketItemId);
        args.putParcelable("appModel", appModel);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setFileBucketItemId(String fileBucketItemId) {
        this.fileBucketItemId = fileBucketItemId;
    }

    @Override
    public void setApplication(RApplication application) {
        this.application = application;
    }

    @Override
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void setMyContactId(Long myContactId) {
        this.myContactId = myContactId;

    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.Comments;
    }

    @Override
    public String getName() {
        return "CommentsFragment";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comments;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Clicks are ignored while there is no controller or it is not resumed. The send button swaps
     * to its spinner, and onTaskCompleted restores it when the upload result arrives.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (controller == null) return;
        if (!controller.isResumed()) return;
        if (v.getId() == sendButton.getId()) {
            String comments = pendingText.toString();
            setSendState(ContentState.ProgressBar);
            if (application != null)
                controller.executeTask(new CommentsTask(getName(), RequestType.UploadComment, appId, application, uid, application.getGroupID(), myContactId, token, fileBucketItemId, comments));
        } else if (v.getId() == backButton.getId()) {
            controller.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When arguments exist, they overwrite any values given earlier through the setters. A
        // missing myContactId key reads as 0.
        if (getArguments() != null) {
            appId = getArguments().getString("appId");
            uid = getArguments().getString("uid");
            groupName = getArguments().getString("groupName");
            fileBucketItemId = getArguments().getString("filebucket_item_id");
            application = getArguments().getParcelable("appModel");
            myContactId = getArguments().getLong("myContactId");
            token = getArguments().getString("token");
        }
    }

    /**
     * Only the exit transition gets a custom animator: the next animation if one is given,
     * otherwise the default close-exit animator. Entering uses the superclass animator.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        if (!enter) {
            Animator animator = null;
            if (nextAnim != 0) animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            else
                animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.activity_close_exit);

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reports to the host once the fragment has finished leaving. With three
                    // comments, id is the display name of items.get(2) and count is 3. With no
                    // list, id is null and count is 0.
                    if (host != null) {
                        String id = null;
                        if (items != null && items.size() > 0) {
                            id = items.get(items.size() - 1).getDisplayName();
                        }
                        if (items != null)
                            count = items.size();
                        else count = 0;
                        host.onCommentsLoaded(id, count);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            return animator;
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Returning false leaves every key to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Load and upload results share one path. A successful result carries the item's latest id in
     * its note and the full comment list, so an upload also refreshes the whole list. Whatever the
     * outcome, the list area and the send button both return to their idle views at the end.
     */
    @Override
    public void onTaskCompleted(TaskResult result) {

        if (result.getRequestType() == RequestType.GetComments || result.getRequestType() == RequestType.UploadComment) {

            ItemsRequest request = (ItemsRequest) result;

            if (request.isSuccess()) {

                AppUtils.hideKeyboard(controller.getActivity());

                // The note becomes the id for later tasks and is passed to the host.
                fileBucketItemId = request.getNote();
                host.onTokenUpdated(fileBucketItemId);

                if (request.getItems() != null && request.getItems().size() > 0) {

                    items = request.getItems();
                    count = items.size();

                    // An existing adapter is refilled in place. Transcript mode is switched off
                    // while the data changes. The posted runnable then scrolls smoothly to the
                    // last row and turns always-scroll back on.
                    if (getListAdapter() != null) {
                        CommentListAdapter adapt = (CommentListAdapter) getListAdapter();
                        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        adapt.setComments(items);
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                getListView().smoothScrollToPosition(getListAdapter().getCount() - 1);
                                getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        });
                    } else {
                        // With no adapter yet, one is created and the last row is selected at
                        // once, without scrolling.
                        setListAdapter(new CommentListAdapter(controller, items, application.getGroupId()));
                        getListView().setSelection(getListAdapter().getCount() - 1);

                    }
                } else {
                    // An empty or missing list clears the adapter; items and count keep their
                    // earlier values.
                    setListAdapter(null);
                }
            } else if (!AppUtils.isNetworkAvailable()) {
                // A failed result shows a connection message when no network is available and a
                // server error otherwise.
                Toast.makeText(getActivity(), R.string.error_check_connection, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.api_server_error, Toast.LENGTH_LONG).show();
            }
        }
        if (result.getRequestType() == RequestType.ReportContent) {

            EventBus.getInstance().handle(getActivity(), result);
        }
        // The input is cleared after every upload result, successful or not.
        if (result.getRequestType() == RequestType.UploadComment)
            commentInput.setText(null);

        setContentState(ContentState.Text);
        setSendState(ContentState.Text);

    }

    /**
     * The send button is enabled only when the text has something other than whitespace: "  "
     * disables it, while " ok " enables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        pendingText = s;

        String comments = s.toString();

        if (comments != null && comments.trim().length() == 0) {
            sendButton.setEnabled(false);
        } else if (comments != null) {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void setActionBarTitle() {
        // set empty title

    }

    @Override
    protected CommentsState createStateWrapper() {
        return new CommentsState();
    }

    /**
     * The views and listeners are bound before any state is applied. The controller's activity
     * must implement CommentsHost, or the cast below fails.
     */
    @Override
    protected void initViews(CommentsState state) {
        super.initViews(state);

        emptyInfo = (TextView) getView().findViewById(R.id.empty_info);
        loadingBar = (ProgressBar) getView().findViewById(R.id.loading_pbar);

        sendProgressBar = (ProgressBar) getView().findViewById(R.id.send_pb);
        sendButton = (Button) getView().findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        backButton = (Button) getView().findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        commentInput = (EditText) getView().findViewById(R.id.comment_input);
        commentInput.addTextChangedListener(this);

        host = (CommentsHost) controller.getActivity();

        // With saved state, the list is rebuilt from the kept comments and the last row is
        // selected. The container is told not to set its Y position, and no request is sent.
        // Without saved state, the loading spinner shows while the comments are fetched.
        if (state != null) {
            items = state.items;
            count = state.count;
            setListAdapter(new CommentListAdapter(controller, items, application.getGroupId()));
            getListView().setSelection(getListAdapter().getCount() - 1);
            ((SlidingRelativeLayout) (getView().findViewById(R.id.comments_container))).setCanSetY(false);
        } else {
            if (controller != null && application != null) {
                setContentState(ContentState.ProgressBar);
                controller.executeTask(new CommentsTask(getName(), RequestType.GetComments, appId, application, uid, application.getGroupID(), myContactId, token, fileBucketItemId));

            }
        }
    }

    /**
     * Adds the comments and their count to the superclass state, so initViews can rebuild the list
     * without a new request.
     */
    @Override
    protected CommentsState packNonConfigurationData() {
        CommentsState state = super.packNonConfigurationData();
        state.items = items;
        state.count = count;
        return state;
    }

    /**
     * Text shows the empty-list message and hides the loading bar; ProgressBar does the reverse.
     */
    private void setContentState(ContentState state) {
        if (state == ContentState.Text) {
            emptyInfo.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        } else {
            emptyInfo.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the hidden view's space, so swapping the send button and its
     * spinner does not shift the layout.
     */
    private void setSendState(ContentState state) {
        if (state == ContentState.Text) {
            sendButton.setVisibility(View.VISIBLE);
            sendProgressBar.setVisibility(View.INVISIBLE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            sendProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity implements this. onCommentsLoaded is called when the exit animation ends,
     * and onTokenUpdated after each successful load or upload.
     */
    public interface CommentsHost {
        void onCommentsLoaded(String lastToken, int count);

        void onTokenUpdated(String nToken);
    }

    private enum ContentState {Text, ProgressBar}

    /**
     * State kept across configuration changes: the comments and their count.
     */
    public static class CommentsState extends FragmentState2 {

        public List<ContactProfile> items;
        public int count;
    }

}
