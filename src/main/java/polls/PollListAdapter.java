package polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app74477447.R;

import java.util.List;

/**
 * The row of active polls in the activity feed: one card with its title per poll.
 */
public class PollListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PollObject> polls;

    /** The listener, context, module id and showResults are not needed to show the titles. */
    public PollListAdapter(List<PollObject> polls, SessionListener listener, Context context, String moduleId, boolean showResults) {
        this.polls = polls;
    }

    public void setPolls(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_poll_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView titleView = holder.itemView.findViewById(R.id.tv_poll_title);
        titleView.setText(polls.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }
}
