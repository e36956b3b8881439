/*
 * Shows a ranked list of records fetched page by page. The first three records fill a header with
 * picture or initials, name and points, and each later record becomes a row of a RecyclerView. A
 * LoadTask fetches a list for an offset off the main thread and hands it to showResults, which
 * replaces the shared records field that both the header and the adapter read; the adapter reads
 * it through a weak reference at bind time. Loads start from onCreate with offset -1, from
 * pull-to-refresh through loadRecords(false), and from scrolling to the list's end through
 * loadRecords(true); loadRecords and computeOffset turn the current records into a Position-based
 * offset and avoid starting a second task while one runs. Tapping a header picture, initial or a
 * row reads the DataRecord stored as that view's tag and opens that entry's detail screen.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TrackingUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app74477447.R;

import localization.Strings;
import session.FeatureFlags;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the click listener for header views and list rows and as the pull-to-refresh listener;
 * onCreate retains the instance, so fields such as records and adapter outlive a single view
 * hierarchy.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the views of one list row; built once per row by onCreateViewHolder and refilled by
     * onBindViewHolder for whichever record the row currently shows.
     */
    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        private TextView rankView;
        private TextView pointsView;
        private TextView nameView;
        private TextView initialView;
        private RoundedImageView pictureView;

        /**
         * Looks up the row's views, applies the app font to the whole row, then gives all four
         * text views the color the adapter was built with, so a new color only reaches holders
         * made by a new adapter.
         */
        private EntryViewHolder(View itemView, int textColor) {
            super(itemView);
            this.rankView = (TextView) itemView.findViewById(R.id.tv_rank);
            this.pointsView = (TextView) itemView.findViewById(R.id.tv_points);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.initialView = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            this.pictureView = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            this.pictureView.setIconType(1);

            ViewUtils.applyFont((ViewGroup) itemView);

            this.rankView.setTextColor(textColor);
            this.pointsView.setTextColor(textColor);
            this.nameView.setTextColor(textColor);
            this.initialView.setTextColor(textColor);
        }
    }

    /**
     * Maps list positions onto records 3 and up of the fragment's records; it keeps no data of its
     * own, so a new result becomes visible only after showResults calls notifyDataSetChanged.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<EntryViewHolder> {
        /**
         * Weak so the adapter does not keep the fragment alive; onBindViewHolder binds nothing and
         * getItemCount reports 0 once get() returns null.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new EntryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_leader_board_list_item, viewGroup, false), this.textColor);
        }

        @Override
        public void onBindViewHolder(EntryViewHolder viewHolder, int position) {

            if (null == this.fragmentRef.get()) return;

            // The first three entries are shown in the header, the list starts after them
            DataRecord dataRecord = this.fragmentRef.get().records.get(position+3);

            // Position and Points are shown as the text the record holds, without parsing.
            viewHolder.rankView.setText(dataRecord.values.get("Position"));
            viewHolder.pointsView.setText(dataRecord.values.get("Points"));

            // The name is "First Last" when both parts exist, "Last" alone when the first is
            // empty, and "First " with a trailing space when only the first exists; bindTopEntry
            // builds header names the same way.
            StringBuilder fullName = new StringBuilder();
            String first = dataRecord.values.get("FirstName");
            String last = dataRecord.values.get("Name");

            if (!StringUtils.isEmpty(first)) {
                fullName.append(first);
                fullName.append(" ");
            }
            if (!StringUtils.isEmpty(last)) fullName.append(last);

            viewHolder.nameView.setText(fullName.toString());

            String imageUrl = dataRecord.values.get("ImageUrl");
            // A literal "null" string counts as missing too, so such rows show initials from
            // StringUtils.getInitials instead of passing that text to ImageLoader.
            if (imageUrl == null || imageUrl.isEmpty() || "null".equals(imageUrl)) {
                viewHolder.pictureView.setVisibility(View.GONE);
                viewHolder.initialView.setVisibility(View.VISIBLE);
                viewHolder.initialView.setText(StringUtils.getInitials(first, last));
            } else {
                viewHolder.pictureView.setVisibility(View.VISIBLE);
                viewHolder.initialView.setVisibility(View.GONE);
                ImageLoader.load(viewHolder.pictureView, dataRecord.values.get("ImageUrl"));
            }

            // Compares the row's RegistrantId with the id read in onCreate; the empty check first
            // means no row is highlighted when no user id is known. Other rows are set back to
            // white, which matters because recycled holders keep the color of the record they
            // showed before.
            if (!StringUtils.isEmpty(this.fragmentRef.get().currentUserId) && dataRecord.values.get("RegistrantId").equals(this.fragmentRef.get().currentUserId)) {
                viewHolder.itemView.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
            } else {
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
            }

            // The fragment itself handles the click and finds the record through the tag set next,
            // so both must be set on every bind for a recycled row to open the right entry.
            viewHolder.itemView.setOnClickListener(this.fragmentRef.get());
            viewHolder.itemView.setTag(dataRecord);

            // The accessibility text uses the same format string as the header slots, filled with
            // the composed name, the record's Position text and its Points text.
            String desc = String.format(Strings.getString("leaderboard_label_user_info_android"),
                    fullName.toString(), dataRecord.values.get("Position"), dataRecord.values.get("Points"));
            viewHolder.itemView.setContentDescription(desc);
        }

        /**
         * Example: 10 records give 7 rows, positions 0 to 6, which onBindViewHolder maps to
         * records 3 to 9.
         */
        @Override
        public int getItemCount() {
            // The first three records are the header; a later result of three or fewer leaves no rows.
            if (null != this.fragmentRef.get() && null != this.fragmentRef.get().records) return Math.max(0, this.fragmentRef.get().records.size() - 3);
            return 0;
        }
    }

    /**
     * Fetches one list of records for an offset in the background and passes it to showResults on
     * the main thread, whether the task finishes or is cancelled. The refresh flag picks the
     * indicator it drives: true uses the centre progress bar, false keeps that bar hidden and
     * stops the swipe-refresh spinner when done.
     */
    private static class LoadTask extends AsyncTask<Integer, Void, List<DataRecord>> {

        /**
         * Weak so a finished or cancelled task does not keep the fragment alive; the main-thread
         * callbacks check it for null before touching the fragment.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        /**
         * Carries the caller's forced value: true for scroll-triggered loads, false for the first
         * load and for pull-to-refresh; showResults also uses it to decide whether to stack the
         * list from its end.
         */
        private boolean refresh;
        /**
         * The offset sent to the fetch; -1 marks the first load, which showResults takes as the
         * moment to scroll to the current user's row.
         */
        private int offset;

        private LoadTask(LeaderboardFragment fragment, boolean refresh, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.refresh = refresh;
            this.offset = offset;
        }

        /**
         * Runs off the main thread; the execute parameters are ignored, and the fetch uses the
         * application context and the offset stored at construction.
         */
        @Override
        protected List<DataRecord> doInBackground(Integer... integers) {
            LeaderboardApi leaderboardApi = new LeaderboardApi();
            return leaderboardApi.fetchRecords(this.fragmentRef.get().getContext().getApplicationContext(), this.offset);
        }

        /**
         * After cancel(true) from loadData or onDestroy this runs instead of onPostExecute and
         * receives whatever doInBackground returned, so a cancelled fetch that still produced
         * records updates the screen like a finished one.
         */
        @Override
        protected void onCancelled(List<DataRecord> dataRecords) {
            super.onCancelled(dataRecords);
            if (null == this.fragmentRef.get()) return;
            this.fragmentRef.get().showResults(dataRecords, this.refresh, this.offset);
            // The progress bar null check here stands for whether the view has been created; which
            // indicator is cleared follows the same refresh rule as onPostExecute.
            if (null != this.fragmentRef.get().progressBar) {
                if (this.refresh) {
                    this.fragmentRef.get().progressBar.setVisibility(View.GONE);
                } else {
                    this.fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        /**
         * Runs on the main thread before the fetch: a forced load shows the centre progress bar,
         * any other load hides it so that only the swipe spinner, if active, signals loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != this.fragmentRef.get() && null != this.fragmentRef.get().progressBar) {
                if (this.refresh) {
                    this.fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                } else {
                    this.fragmentRef.get().progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Delivers the result first and clears the loading indicator afterwards, so the list is
         * already updated when the spinner or progress bar goes away.
         */
        @Override
        protected void onPostExecute(List<DataRecord> dataRecords) {
            super.onPostExecute(dataRecords);
            if (null == this.fragmentRef.get()) return;
            this.fragmentRef.get().showResults(dataRecords, this.refresh, this.offset);
            if (this.refresh) {
                if (null != this.fragmentRef.get().progressBar) this.fragmentRef.get().progressBar.setVisibility(View.GONE);
            } else {
                if (null != this.fragmentRef.get().progressBar) this.fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Position-derived offset of the latest request; -1 until computeOffset first stores one, and
     * compared there so the same offset is not requested again while a task runs.
     */
    private int offset = -1;
    /**
     * 1-based row of the current user within the list rows (record index minus 2), set only on the
     * first load; 0 means the user was not found.
     */
    private int currentUserRank;
    /**
     * Snapshots taken in onScrolled from the current layout manager to test whether the last row
     * is on screen.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private int textColor;

    /**
     * Id of the signed-in user from FeatureFlags, used to highlight that user's row and to find
     * the scroll target on the first load.
     */
    private String currentUserId;
    /**
     * The latest non-empty result in full; each new result replaces it rather than appending, and
     * indexes 0 to 2 feed the header while 3 and up feed the adapter.
     */
    private List<DataRecord> records;
    private LeaderboardAdapter adapter;

    private ProgressBar progressBar;

    private TextView profileInitial1;
    private TextView profileInitial2;
    private TextView profileInitial3;
    private TextView name1;
    private TextView name2;
    private TextView name3;
    private TextView points1;
    private TextView points2;
    private TextView points3;

    private View profilePicFrame1;
    private View profilePicFrame2;
    private View profilePicFrame3;
    private RoundedImageView profilePic1;
    private RoundedImageView profilePic2;
    private RoundedImageView profilePic3;

    /**
     * Set when the user starts dragging and cleared when a load-more fires, so one drag triggers
     * at most one load however many onScrolled calls follow.
     */
    private boolean needLoadMore;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /**
     * Limits the offline toast to once per fragment instance; nothing in this class resets it.
     */
    private boolean errorShown = false;

    /**
     * The one task this fragment tracks; loadData replaces it, and loadRecords, computeOffset and
     * onDestroy read its status.
     */
    private LoadTask loadTask;

    /**
     * Starts a load unconditionally: it cancels the tracked task, whose result then arrives
     * through onCancelled, and runs a new LoadTask with the given offset and refresh flag.
     * Checking whether a load is needed is left to callers.
     */
    private void loadData(int offset, boolean refresh) {
        AppLogger.Logger.debug("TC : Leaderboard", "Loading data from offset : " + offset);
        if (null != this.loadTask) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.loadTask = new LoadTask(this, refresh, offset);
        this.loadTask.execute();
    }

    /**
     * Entry point for user-triggered loads. While a task is running it only clears the indicator
     * this request would use and returns. Otherwise computeOffset starts the load, and the offline
     * message is shown afterwards without stopping that load.
     */
    private void loadRecords(boolean forced) {
        if (null != this.loadTask && AsyncTask.Status.RUNNING == this.loadTask.getStatus()) {
            AppLogger.Logger.debug("Leaderboard", "Skip Loading already loading : " + forced);
            hideLoading(forced);
            return;
        }

        this.computeOffset(forced);

        if (!this.errorShown && !NetworkUtils.isOnline()) {
            String msg = Strings.getString("general_alert_message_please_check_your_connection");
            Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
            this.errorShown = true;
        }
    }

    /**
     * Clears the indicator matching the request type: forced requests use the progress bar, others
     * the swipe spinner. The progress bar null check guards both branches, as both views are found
     * together in onCreateView.
     */
    private void hideLoading(boolean refresh) {
        if (refresh && null != this.progressBar) {
            this.progressBar.setVisibility(View.GONE);
        } else if (null != this.progressBar) {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills one header slot: the name built as in list rows, the points followed directly by the
     * short points label ("120" and "pt" give "120pt"), and either the loaded picture or the
     * initials.
     */
    private void bindTopEntry(String imgUrl, String first, String last, String points, RoundedImageView iv, TextView name, TextView tvPoints, TextView profileInitial) {
        StringBuilder fullName = new StringBuilder();
        if (!StringUtils.isEmpty(first)) {
            fullName.append(first);
            fullName.append(" ");
        }
        if (!StringUtils.isEmpty(last)) fullName.append(last);
        name.setText(fullName);
        tvPoints.setText(points + Strings.getStringOrDefault("general_label_points_short", "pt"));

        // An empty address hides the picture and shows initials built from the first and last
        // name.
        if (StringUtils.isEmpty(imgUrl)) {
            iv.setVisibility(View.GONE);
            profileInitial.setVisibility(View.VISIBLE);
            profileInitial.setText(StringUtils.getInitials(first, last));
        } else {
            iv.setVisibility(View.VISIBLE);
            ImageLoader.load(iv, imgUrl);
        }
    }

    /**
     * Applies one result to the screen. A null or empty list changes nothing unless no records
     * exist yet, in which case the empty view appears. With three or fewer records only the header
     * slots for those records are bound and the empty view is shown; with four or more all three
     * slots are bound, the board is shown and the list is wired up. The offset argument is the
     * task's own, not the field.
     */
    private void showResults(List<DataRecord> list, boolean refresh, int offset) {
        if (null != list && !list.isEmpty()) {

            this.records = list;

            int size = list.size();

            AppLogger.Logger.debug("TC : Leaderboard", "Got size of record : " + size);

            // Example: a result of 2 records binds slots 1 and 2, leaves slot 3 as it was, and
            // getItemCount then reports 0 rows.
            if (3 >= size) {
                switch(size) {
                    case 1:
                        // Tagging both the picture and the initials with the record lets onClick
                        // open this entry whichever of the two is visible.
                        this.profilePic1.setTag(list.get(0));
                        this.profileInitial1.setTag(list.get(0));
                        this.bindTopEntry(list.get(0).values.get("ImageUrl"),
                                list.get(0).values.get("FirstName"),
                                list.get(0).values.get("Name"),
                                list.get(0).values.get("Points"),
                                this.profilePic1,
                                this.name1,
                                this.points1,
                                this.profileInitial1);

                        // Header slots pass their fixed place 1, 2 or 3 to the accessibility
                        // format, whereas list rows pass the record's Position text.
                        String desc = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(0).values.get("FirstName"), list.get(0).values.get("Name")), 1, list.get(0).values.get("Points"));
                        this.profilePicFrame1.setContentDescription(desc);
                        this.name1.setContentDescription(desc);
                        this.points1.setContentDescription(desc);

                        break;
                    case 2:
                        this.profilePic1.setTag(list.get(0));
                        this.profileInitial1.setTag(list.get(0));
                        this.bindTopEntry(list.get(0).values.get("ImageUrl"),
                                list.get(0).values.get("FirstName"),
                                list.get(0).values.get("Name"),
                                list.get(0).values.get("Points"),
                                this.profilePic1,
                                this.name1,
                                this.points1,
                                this.profileInitial1);
                        String desc2 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(0).values.get("FirstName"), list.get(0).values.get("Name")), 1, list.get(0).values.get("Points"));
                        this.profilePicFrame1.setContentDescription(desc2);
                        this.name1.setContentDescription(desc2);
                        this.points1.setContentDescription(desc2);

                        this.profilePic2.setTag(list.get(1));
                        this.profileInitial2.setTag(list.get(1));
                        this.bindTopEntry(list.get(1).values.get("ImageUrl"),
                                list.get(1).values.get("FirstName"),
                                list.get(1).values.get("Name"),
                                list.get(1).values.get("Points"),
                                this.profilePic2,
                                this.name2,
                                this.points2,
                                this.profileInitial2);
                        String desc3 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(1).values.get("FirstName"), list.get(1).values.get("Name")), 2, list.get(1).values.get("Points"));
                        this.profilePicFrame2.setContentDescription(desc3);
                        this.name2.setContentDescription(desc3);
                        this.points2.setContentDescription(desc3);
                        break;
                    case 3:
                        this.profilePic1.setTag(list.get(0));
                        this.profileInitial1.setTag(list.get(0));
                        this.bindTopEntry(list.get(0).values.get("ImageUrl"),
                                list.get(0).values.get("FirstName"),
                                list.get(0).values.get("Name"),
                                list.get(0).values.get("Points"),
                                this.profilePic1,
                                this.name1,
                                this.points1,
                                this.profileInitial1);
                        String desc4 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(0).values.get("FirstName"), list.get(0).values.get("Name")), 1, list.get(0).values.get("Points"));
                        this.profilePicFrame1.setContentDescription(desc4);
                        this.name1.setContentDescription(desc4);
                        this.points1.setContentDescription(desc4);

                        this.profilePic2.setTag(list.get(1));
                        this.profileInitial2.setTag(list.get(1));
                        this.bindTopEntry(list.get(1).values.get("ImageUrl"),
                                list.get(1).values.get("FirstName"),
                                list.get(1).values.get("Name"),
                                list.get(1).values.get("Points"),
                                this.profilePic2,
                                this.name2,
                                this.points2,
                                this.profileInitial2);
                        String desc5 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(1).values.get("FirstName"), list.get(1).values.get("Name")), 2, list.get(1).values.get("Points"));
                        this.profilePicFrame2.setContentDescription(desc5);
                        this.name2.setContentDescription(desc5);
                        this.points2.setContentDescription(desc5);

                        this.profilePic3.setTag(list.get(2));
                        this.profileInitial3.setTag(list.get(2));
                        this.bindTopEntry(list.get(2).values.get("ImageUrl"),
                                list.get(2).values.get("FirstName"),
                                list.get(2).values.get("Name"),
                                list.get(2).values.get("Points"),
                                this.profilePic3,
                                this.name3,
                                this.points3,
                                this.profileInitial3);
                        String desc6 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                                StringUtils.getFullName(list.get(2).values.get("FirstName"), list.get(2).values.get("Name")), 3, list.get(2).values.get("Points"));
                        this.profilePicFrame3.setContentDescription(desc6);
                        this.name3.setContentDescription(desc6);
                        this.points3.setContentDescription(desc6);
                        break;
                }
                // Notifying lets the adapter drop rows left from an earlier, longer result, since
                // getItemCount now returns 0.
                if (null != this.adapter) this.adapter.notifyDataSetChanged();
                this.showEmptyState();
            } else {
                // Four or more records: the first three fill the header, so all three slots are
                // refreshed on every such result.
                this.profilePic1.setTag(list.get(0));
                this.profileInitial1.setTag(list.get(0));
                this.bindTopEntry(list.get(0).values.get("ImageUrl"),
                        list.get(0).values.get("FirstName"),
                        list.get(0).values.get("Name"),
                        list.get(0).values.get("Points"),
                        this.profilePic1,
                        this.name1,
                        this.points1,
                        this.profileInitial1);
                String desc = String.format(Strings.getString("leaderboard_label_user_info_android"),
                        StringUtils.getFullName(list.get(0).values.get("FirstName"), list.get(0).values.get("Name")), 1, list.get(0).values.get("Points"));
                this.profilePicFrame1.setContentDescription(desc);
                this.name1.setContentDescription(desc);
                this.points1.setContentDescription(desc);

                this.profilePic2.setTag(list.get(1));
                this.profileInitial2.setTag(list.get(1));
                this.bindTopEntry(list.get(1).values.get("ImageUrl"),
                        list.get(1).values.get("FirstName"),
                        list.get(1).values.get("Name"),
                        list.get(1).values.get("Points"),
                        this.profilePic2,
                        this.name2,
                        this.points2,
                        this.profileInitial2);
                String desc0 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                        StringUtils.getFullName(list.get(1).values.get("FirstName"), list.get(1).values.get("Name")), 2, list.get(1).values.get("Points"));
                this.profilePicFrame2.setContentDescription(desc0);
                this.name2.setContentDescription(desc0);
                this.points2.setContentDescription(desc0);

                this.profilePic3.setTag(list.get(2));
                this.profileInitial3.setTag(list.get(2));
                this.bindTopEntry(list.get(2).values.get("ImageUrl"),
                        list.get(2).values.get("FirstName"),
                        list.get(2).values.get("Name"),
                        list.get(2).values.get("Points"),
                        this.profilePic3,
                        this.name3,
                        this.points3,
                        this.profileInitial3);
                String desc1 = String.format(Strings.getString("leaderboard_label_user_info_android"),
                        StringUtils.getFullName(list.get(2).values.get("FirstName"), list.get(2).values.get("Name")), 3, list.get(2).values.get("Points"));
                this.profilePicFrame3.setContentDescription(desc1);
                this.name3.setContentDescription(desc1);
                this.points3.setContentDescription(desc1);

                // Switches from the loading or empty view to the board; skipped when the fragment
                // has no view at that moment.
                if (null != this.getView()) {
                    this.getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    this.getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    this.getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }

                // A new layout manager is made for each result, which resets scroll position and
                // stacking before the first-load scroll and the stack-from-end choice below are
                // applied.
                final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
                this.recyclerView.setLayoutManager(layoutManager);

                // The scroll listener of an earlier result is replaced, as it holds that result's
                // layout manager.
                this.recyclerView.clearOnScrollListeners();
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Only a touch drag arms load-more, so programmatic scrolls such as the
                        // first-load scrollToPosition do not trigger one.
                        if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                            needLoadMore = true;
                        }

                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Only downward scrolls are checked. Example: first visible row 40, 8 rows
                        // on screen and 47 rows in total give 48 >= 47, so the end is reached and
                        // a forced load starts from the last record's Position.
                        if (dy > 0) {
                            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                            totalItemCount = layoutManager.getItemCount();
                            visibleItemCount = layoutManager.getChildCount();

                            if(needLoadMore && (firstVisibleItem+visibleItemCount >= totalItemCount)) {
                                needLoadMore = false;
                                LeaderboardFragment.this.loadRecords(true);
                            }
                        }
                    }
                });

                // The adapter and its divider are created once per fragment; later results only
                // notify it, so no second divider is added.
                if (null == this.adapter) {
                    this.adapter = new LeaderboardAdapter(this, this.textColor);
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.recyclerView.getContext(),
                            layoutManager.getOrientation());
                    this.recyclerView.addItemDecoration(dividerItemDecoration);

                    this.recyclerView.setAdapter(this.adapter);
                } else {
                    this.adapter.notifyDataSetChanged();
                }

                // First time
                if (0 > offset) {
                    // Searches the list records only, from index 3, for the current user's id.
                    // Example: a match at index 10 gives rank 8.
                    for (int i = 3; i < size; i++) {
                        DataRecord dataRecord = this.records.get(i);
                        if (!StringUtils.isEmpty(this.currentUserId) && dataRecord.values.get("RegistrantId").equals(this.currentUserId)) {
                            this.currentUserRank = i-2;
                            break;
                        }
                    }

                    // A rank above 4 scrolls to rank-2: for rank 8 that is row 6, one row above
                    // the user's row 7, so the user's row appears with one neighbour above it.
                    // Ranks 1 to 4 leave the list at its top.
                    if (0 < this.currentUserRank && 4 < this.currentUserRank) {
                        layoutManager.scrollToPosition(this.currentUserRank - 2);
                    }
                }

                // A swipe-refresh result requested from an offset above 3 is laid out from its
                // last row upward.
                if (!refresh && 3 < offset) {
                    layoutManager.setStackFromEnd(true);
                }
            }

        } else {
            // Keeps whatever is on screen when a later fetch returns nothing; only a screen with
            // no records loaded yet switches to the empty view.
            if (null == this.records || this.records.isEmpty()) {
                this.showEmptyState();
            }
        }
    }

    /**
     * Returns without navigating when nobody is logged in and the login mode is "loginenabled";
     * otherwise opens the detail screen with the record's RegistrantId as the "id" extra.
     */
    private void openDetails(DataRecord record) {
        if (!FeatureFlags.isLoggedIn(this.getContext()) && FeatureFlags.getLoginMode(this.getContext()).equals("loginenabled")) {
            AppLogger.Logger.debug("TC: Leaderboard", "No permission for details");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("id", record.values.get("RegistrantId"));
        ActivityLauncher.open(this.getActivity(), intent, ActivityLauncher.ATTENDEE_DETAIL,
                Strings.getString("attendee_title_detail"));
    }

    /**
     * Shows the empty view with the instruction text and hides the board and loading views; does
     * nothing while the fragment has no view.
     */
    private void showEmptyState() {
        if (null != this.getView()) {
            this.getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            this.getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView)this.getView().findViewById(R.id.tv_message)).setText(Strings.getString("leaderboard_label_instruction_text"));
        }
    }

    /**
     * Opens the info screen with the same title as the menu item that leads here.
     */
    private void showInfo() {
        Intent intent = new Intent();

        ActivityLauncher.open(this.getActivity(), intent, ActivityLauncher.INFO,
                Strings.getString("aroundme_label_info"),
                ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * Derives the next offset from one record's Position and starts the load. Without records the
     * offset is 0. One record uses that record; two or three use the last; four or more use the
     * last for forced loads and record 3, the first list row, otherwise. Being synchronized, two
     * calls on the same fragment do not interleave here.
     */
    private synchronized void computeOffset(boolean forced) {
        int offset = 0;

        if (null != this.records && !this.records.isEmpty()) {
            DataRecord record;
            int size = this.records.size();

            if (1 == size) {
                record = this.records.get(0);
            } else if (3 >= size) {
                record = this.records.get(size-1);
            } else {
                if (forced) {
                    record = this.records.get(size-1);
                } else {
                    record = this.records.get(3);
                }
            }

            // Position arrives as text; when it cannot be parsed no load starts and the stored
            // offset is left as it was.
            try {
                offset = Integer.valueOf(record.values.get("Position"));
            } catch (NumberFormatException e) {
                // Position is not a number, stop loading.
                if (!forced) swipeRefresh.setRefreshing(false);
                return;
            }

            // Non-forced offsets step back 25 and stop at 0: Position 60 gives 35 and Position 4
            // gives 0, while a forced load from a last Position of 50 asks for 50.
            if (!forced) {
                offset = (offset - 25) >= 0 ? (offset - 25) : 0;
            }
        }

        AppLogger.Logger.debug("TC : Leaderboard", "Offsets : " + this.offset + " : " + offset);
        // Skip duplicate loading of the same offset.
        if (this.offset == offset && (null != this.loadTask && AsyncTask.Status.RUNNING == this.loadTask.getStatus())) {
            AppLogger.Logger.debug("TC : Leaderboard", "Already loading data so skip");
            return;
        }

        // Stored before loading so that a repeated call for the same offset is recognised while
        // this load runs.
        this.offset = offset;

        this.loadData(offset, forced);
    }

    /**
     * Reports the screen view to TrackingUtils once the hosting activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TrackingUtils.track(this,
                TrackingUtils.createInfo("104", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is not recreated on configuration changes, so onCreate and the first
        // load below run once per fragment, and records, adapter and task survive such changes.
        setRetainInstance(true);
        // Starts the first load with the field's initial -1 before any view exists; that negative
        // offset later makes showResults scroll to the current user's row.
        this.loadData(this.offset, false);
        // Read after the load has been started; it is first needed when results are bound, which
        // onPostExecute does later on the main thread.
        this.currentUserId = FeatureFlags.getUser(this.getContext().getApplicationContext()).getString("id");

        // Logs the launcher event only when arguments exist; a missing launcherid is sent as null.
        if (null != this.getArguments()) Analytics.instance.logEvent("launcher", this.getArguments().getString("launcherid", null), "leaderboardv2");
    }

    /**
     * Adds the info action, always shown in the bar, with the info icon tinted to the configured
     * navigation color.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add(0, 77, 0, Strings.getString("aroundme_label_info"));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setIcon(ViewUtils.tintDrawable(this.getActivity(), R.drawable.ic_info,
                Strings.getColor("navigationColor")));

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the view and keeps references to every header and list view that showResults, the
     * adapter and the LoadTask callbacks use later; no record data is bound here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.layout_leader_board, container, false);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv_leader);

        // Read here, before any adapter exists, so the adapter built in showResults takes this
        // color for its rows.
        this.textColor = Strings.getColor("textcolor");
        view.findViewById(R.id.rl_top_leader).setBackgroundColor(Strings.getColor("navbarColor"));

        // The first place's frame gets a 4dp white ring, second and third a 2dp one; only frames
        // whose background is a GradientDrawable are changed.
        int widthHilight = ViewUtils.dpToPx(4);
        int widthNormal = ViewUtils.dpToPx(2);

        this.profilePicFrame1 = view.findViewById(R.id.view_profile_pic1);
        Drawable drawable = this.profilePicFrame1.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            gd.setStroke(widthHilight, Color.WHITE);
        }

        this.profilePicFrame2 = view.findViewById(R.id.view_profile_pic2);
        drawable = this.profilePicFrame2.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            gd.setStroke(widthNormal, Color.WHITE);
        }

        this.profilePicFrame3 = view.findViewById(R.id.view_profile_pic3);
        drawable = this.profilePicFrame3.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            gd.setStroke(widthNormal, Color.WHITE);
        }

        this.profilePic1 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture1);
        this.profilePic2 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture2);
        this.profilePic3 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture3);
        // Pictures and initials are the header's click targets; the names and points are not.
        this.profilePic1.setOnClickListener(this);
        this.profilePic2.setOnClickListener(this);
        this.profilePic3.setOnClickListener(this);

        this.name1 = (TextView) view.findViewById(R.id.tv_name1);
        this.name2 = (TextView) view.findViewById(R.id.tv_name2);
        this.name3 = (TextView) view.findViewById(R.id.tv_name3);
        this.points1 = (TextView) view.findViewById(R.id.tv_point1);
        this.points2 = (TextView) view.findViewById(R.id.tv_point2);
        this.points3 = (TextView) view.findViewById(R.id.tv_point3);
        // Placeholder points shown in each slot until a result is bound to it.
        this.points1.setText("0 " + Strings.getStringOrDefault("general_label_points_short", "pt"));
        this.points2.setText("0 " + Strings.getStringOrDefault("general_label_points_short", "pt"));
        this.points3.setText("0 " + Strings.getStringOrDefault("general_label_points_short", "pt"));

        this.profileInitial1 = (TextView) view.findViewById(R.id.tv_profile_initial1);
        this.profileInitial2 = (TextView) view.findViewById(R.id.tv_profile_initial2);
        this.profileInitial3 = (TextView) view.findViewById(R.id.tv_profile_initial3);
        this.profileInitial1.setOnClickListener(this);
        this.profileInitial2.setOnClickListener(this);
        this.profileInitial3.setOnClickListener(this);

        // These two views are the loading indicators the tasks and hideLoading switch off;
        // progressBar also serves as their shared null check.
        this.progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        this.swipeRefresh.setOnRefreshListener(this);

        ViewUtils.applyFont((ViewGroup) view);
        return view;
    }

    /**
     * Cancels a task that is still running, so its result goes to onCancelled instead of
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != this.loadTask && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    /**
     * Handles only the info item and still passes every item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // 77 is the id given to the info item added in onCreateOptionsMenu.
        if (id == 77) {
            this.showInfo();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Header pictures, initials and list rows carry their DataRecord as the tag; views without one
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof DataRecord) {
            this.openDetails((DataRecord) v.getTag());
        }
    }

    /**
     * Pull-to-refresh makes a non-forced load, which requests an offset 25 positions before the
     * first list row's Position, floored at 0.
     */
    @Override
    public void onRefresh() {
        this.loadRecords(false);
    }
}
