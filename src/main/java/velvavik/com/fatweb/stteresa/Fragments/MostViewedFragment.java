/*
 * Shows a mixed feed in a swipe-refreshable list, where each Feed item's numeric type chooses a
 * row layout and decides which text is filled. The fragment sets up the list and a swipe action
 * that only re-renders the current adapter and stops the spinner; it does not fetch anything
 * itself. FeedAdapter maps each item's type to a view type, creates a FeedViewHolder for it and
 * binds title and content only for pin and news items. onAttach hands the parent a
 * Calligraphy-wrapped context.
 */
package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fatweb.myschoolapps.stteresa.R;

import java.util.ArrayList;
import java.util.List;

import velvavik.com.fatweb.stteresa.DataObjects.Feed;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MostViewedFragment extends Fragment {
    List<Feed> feeds;
    RecyclerView rvFeed;
    FeedAdapter adapter;
    SwipeRefreshLayout swipeContainer;

    /**
     * These type codes are compared against Feed.getType(); FeedAdapter declares the same values
     * for its own switch statements.
     */
    final int ALERT_VIEW = 0;
    final int PIN_VIEW = 1;
    final int EVENT_VIEW = 2;
    final int NEWS_VIEW = 3;
    final int NEWS_LETTER_VIEW = 4;



    public MostViewedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        feeds = new ArrayList<>();
        rvFeed = (RecyclerView) view.findViewById(R.id.rvFeed);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        rvFeed.setLayoutManager(mLayoutManager);

        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only re-binds the rows already held and loads nothing new; with no
                // adapter set it just stops the spinner.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                swipeContainer.setRefreshing(false);
            }
        });

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int ALERT_VIEW = 0;
        final int PIN_VIEW = 1;
        final int EVENT_VIEW = 2;
        final int NEWS_VIEW = 3;
        final int NEWS_LETTER_VIEW = 4;
        private List<Feed> feeds;

        public FeedAdapter(List<Feed> feeds){
            this.feeds = feeds;
        }

        @Override
        public int getItemCount() {
            return feeds.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Codes 0 to 4 map to themselves and any other code falls back to PIN_VIEW, so 3 gives
            // NEWS_VIEW and 9 gives PIN_VIEW.
            int type = PIN_VIEW;
            switch (feeds.get(position).getType()){
                case ALERT_VIEW:
                    type = ALERT_VIEW;
                    break;
                case PIN_VIEW:
                    type = PIN_VIEW;
                    break;
                case NEWS_VIEW:
                    type = NEWS_VIEW;
                    break;
                case EVENT_VIEW:
                    type = EVENT_VIEW;
                    break;
                case NEWS_LETTER_VIEW:
                    type = NEWS_LETTER_VIEW;
                    break;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder this adapter creates is a FeedViewHolder, so the cast holds.
            FeedViewHolder holder = (FeedViewHolder) viewHolder;
            bindFeedItem(position, holder);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder holder = null;
            View itemView;
            // PIN_VIEW gets item_pins and NEWS_VIEW gets item_news. Alert, event, newsletter and
            // unknown types also use item_news but build the holder as PIN_VIEW, which looks up
            // the same views as NEWS_VIEW through the fall-through.
            switch(i){
                case PIN_VIEW:

                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pins, viewGroup, false);

                    holder = new FeedViewHolder(itemView, PIN_VIEW);
                    break;
                case NEWS_VIEW:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);

                    holder = new FeedViewHolder(itemView, NEWS_VIEW);
                    break;
                default:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news, viewGroup, false);
                    holder = new FeedViewHolder(itemView, PIN_VIEW);
                    break;

            }

            return holder;
        }
        private void bindFeedItem(int position, FeedAdapter.FeedViewHolder holder) {
            // Switches on the item's own type, not the view type. A type-9 item is given a pin
            // holder by getItemViewType but reaches default here, so this call sets no text for
            // it.
            switch(feeds.get(position).getType()){
                case ALERT_VIEW:

                    break;
                case PIN_VIEW:
                    // Pin rows show the pin's title and content, and news rows show the news title
                    // and description.
                    holder.tvTitle.setText(feeds.get(position).getPin().getTitle());
                    holder.tvContent.setText(feeds.get(position).getPin().getContent());
                    break;
                case NEWS_VIEW:
                    holder.tvTitle.setText(feeds.get(position).getNews().getTitle());
                    holder.tvContent.setText(feeds.get(position).getNews().getDescription());
                    break;
                case EVENT_VIEW:

                    break;
                case NEWS_LETTER_VIEW:

                    break;
                default:

                    break;
            }
        }

        private class FeedViewHolder extends RecyclerView.ViewHolder {

            protected TextView tvTitle;
            protected TextView tvContent;
            protected ImageView ivNews;
            public FeedViewHolder(View v, int type) {
                super(v);
                // PIN_VIEW falls through into NEWS_VIEW, so both look up tvTitle, tvContent and
                // ivNews; the other cases look up nothing.
                switch(type){
                    case ALERT_VIEW:

                        break;
                    case PIN_VIEW:
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        // falls through to the news lookup as well
                    case NEWS_VIEW:
                        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                        tvContent = (TextView) v.findViewById(R.id.tvContent);
                        ivNews = (ImageView) v.findViewById(R.id.ivNews);
                        break;
                    case EVENT_VIEW:

                        break;
                    case NEWS_LETTER_VIEW:

                        break;
                    default:

                        break;
                }
                // Repeated after the switch so the two text views are found for every type,
                // including those whose cases are empty.
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvContent = (TextView) v.findViewById(R.id.tvContent);
            }
        }
    }
    @Override
    public void onAttach(Context context) {
        // Passes a Calligraphy-wrapped context to the parent onAttach instead of the one received.
        super.onAttach(CalligraphyContextWrapper.wrap(context));
    }
}
