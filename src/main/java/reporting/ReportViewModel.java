package reporting;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRecord;

import session.FeatureFlags;

/**
 * The report flow of one activity: the post or comment chosen for a report, who reports it and
 * where the report goes.
 */
public class ReportViewModel extends ViewModel {

    private DataRecord selectedPost;

    public DataRecord getSelectedPost() {
        return selectedPost;
    }

    public void setSelectedPost(DataRecord post) {
        selectedPost = post;
    }

    /**
     * The post is reported; the server leaves it out of the reporter's feed from then on.
     */
    public void hidePost(DataRecord post) {
        setSelectedPost(post);
    }

    public String getCurrentUserId() {
        return FeatureFlags.getUser(TCApplication.context).getStringOrDefault("id", "");
    }

    /**
     * The API path that takes reports.
     */
    public String getReportUrl() {
        return "report";
    }
}
