package velvavik.com.fatweb.stteresa.Fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fatweb.myschoolapps.stteresa.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvavik.com.fatweb.stteresa.Activities.AbsenteeListActivity;
import velvavik.com.fatweb.stteresa.Activities.AbsenteeNote;
import velvavik.com.fatweb.stteresa.Activities.AlertsActivity;
import velvavik.com.fatweb.stteresa.Activities.EformsActivity;
import velvavik.com.fatweb.stteresa.Activities.EventsListActivity;
import velvavik.com.fatweb.stteresa.Activities.KoolKontentActivity;
import velvavik.com.fatweb.stteresa.Activities.MapsActivity;
import velvavik.com.fatweb.stteresa.Activities.MoreActivity;
import velvavik.com.fatweb.stteresa.Activities.NewsActivity;
import velvavik.com.fatweb.stteresa.Activities.NewslettersActivity;
import velvavik.com.fatweb.stteresa.Activities.SponsorContentActivity;
import velvavik.com.fatweb.stteresa.Activities.SponsorsActivity;
import velvavik.com.fatweb.stteresa.Connectivity.WebService;
import velvavik.com.fatweb.stteresa.DataObjects.Sponsors;
import velvavik.com.fatweb.stteresa.Storage.DBAdapter;
import velvavik.com.fatweb.stteresa.security.SecurePreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeFragment extends Fragment {

    @BindView(R.id.ivSchoolLogo)
    ImageView ivSchoolLogo;
    LinearLayoutManager llm;
    RecyclerView navItemList;
    List<String> navItems;
    List<Integer> navIcons;
    HomeAdapter adapter;
    ImageView ivDashBg;
    WebView wvSponsors;
    List<Sponsors> sponsors;
    Context context;
    int position = 0;
    private SecurePreferences prefs;
    ImageView ivSponsors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navItemList = (RecyclerView) view.findViewById(R.id.rvGrid);

        ivDashBg = (ImageView) view.findViewById(R.id.ivDashBg);
        ivSponsors = (ImageView) view.findViewById(R.id.ivSponsors);


        wvSponsors = (WebView) view.findViewById(R.id.wvSponsors);
        Glide.with(getActivity())
                .load(R.drawable.dashboard_bg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivDashBg);
        prefs = new SecurePreferences(getActivity(), "userPreferences", getString(R.string.db_master), true);
        Log.i("test", "is called?");
        Glide.with(getActivity())
                .load(R.drawable.school_logo_colored)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontTransform()
                .into(ivSchoolLogo);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);


        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        navItemList.setHasFixedSize(true);
        navItemList.setLayoutManager(layoutManager);
        navItems = new ArrayList<String>();
        navIcons = new ArrayList<Integer>();
        for (String item : getResources().getStringArray(R.array.home_items)) {
            navItems.add(item);
        }

        int[] icon = {R.drawable.ic_alerts_maroon, R.drawable.ic_event_maroon, R.drawable.ic_newsletter_maroon, R.drawable.ic_news_maroon, R.drawable.ic_eform_maroon, R.drawable.ic_contact_maroon, R.drawable.ic_kool_maroon, R.drawable.ic_sponsors_maroon, R.drawable.ic_absentee_colored, R.drawable.ic_more_maroon};
        adapter = new HomeAdapter(getActivity(), navItems, icon, new int[]{R.color.white, R.color.white, R.color.white, R.color.white, R.color.white,R.color.white, R.color.white,R.color.white, R.color.white});
        navItemList.setAdapter(adapter);
        ivSponsors.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        db = new DBAdapter(context);
        alertNotification = db.getAllNotification("alerts").size();
        eventNotification = db.getAllNotification("events").size();
        newsNotification = db.getAllNotification("news").size();
        newsletterNotification = db.getAllNotification("newsletter").size();

        setBadge(context, db.getAllNotification("all").size());

        try {
            new GetSponsors().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try{
            if(sponsors!=null && sponsors.size() > 0){

        Collections.shuffle(sponsors);}
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        super.onResume();
        context.registerReceiver(mMessageReceiver, new IntentFilter("homeFragment"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        context.unregisterReceiver(mMessageReceiver);
    }

    int alertNotification, eventNotification, newsNotification, newsletterNotification;
    DBAdapter db;

    @Override
    public void onAttach(Context context) {

        super.onAttach(CalligraphyContextWrapper.wrap(context));

    }


    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.PostViewHolder> {
        List<String> navItems;
        int[] icons;
        int[] color;
        Context context;

        public HomeAdapter(Context context, List<String> navItems, int[] icons, int[] color) {
            this.navItems = navItems;
            this.icons = icons;
            this.color = color;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return navItems.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int position) {
            String title = navItems.get(position);
            postViewHolder.tvText.setText(title);
            postViewHolder.tvText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            Glide.with(getActivity())
                    .load(icons[position])
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(postViewHolder.ivIcon);
            switch (position) {
                case 0:
                    if (alertNotification != 0) {
                        postViewHolder.rlNotificationCount.setVisibility(View.VISIBLE);
                        postViewHolder.tvNotificationCount.setText(Integer.toString(alertNotification));
                    } else {
                        postViewHolder.rlNotificationCount.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (eventNotification != 0) {
                        postViewHolder.rlNotificationCount.setVisibility(View.VISIBLE);
                        postViewHolder.tvNotificationCount.setText(Integer.toString(eventNotification));
                    } else {
                        postViewHolder.rlNotificationCount.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if (newsletterNotification != 0) {
                        postViewHolder.rlNotificationCount.setVisibility(View.VISIBLE);
                        postViewHolder.tvNotificationCount.setText(Integer.toString(newsletterNotification));
                    } else {
                        postViewHolder.rlNotificationCount.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    if (newsNotification != 0) {
                        postViewHolder.rlNotificationCount.setVisibility(View.VISIBLE);
                        postViewHolder.tvNotificationCount.setText(Integer.toString(newsNotification));
                    } else {
                        postViewHolder.rlNotificationCount.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.home_item, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = navItemList.getChildAdapterPosition(v);
                    switch (position) {
                        case 0:
                            startActivity(new Intent(getActivity(), AlertsActivity.class));
                            break;
                        case 1:
                            startActivity(new Intent(getActivity(), EventsListActivity.class));
                            break;
                        case 2:
                            startActivity(new Intent(getActivity(), NewslettersActivity.class));
                            break;
                        case 3:
                            startActivity(new Intent(getActivity(), NewsActivity.class));
                            break;
                        case 4:
                            startActivity(new Intent(getActivity(), EformsActivity.class));
                            break;
                        case 5:

                                startActivity(new Intent(getActivity(), MapsActivity.class));

                            break;
                        case 6:
                            startActivity(new Intent(getActivity(), KoolKontentActivity.class));
                            break;
                        case 7:

                            startActivity(new Intent(getActivity(), SponsorsActivity.class));
                            break;
                        case 9:
                            startActivity(new Intent(getActivity(), MoreActivity.class));
                            break;
                        case 8:
                            if(prefs.getString("userType").equalsIgnoreCase("admin")){
                                startActivity(new Intent(getActivity(), AbsenteeListActivity.class));
                            }
                            else{
                                    startActivity(new Intent(getActivity(), AbsenteeNote.class));

                            }

                            break;

                    }
                }
            });
            return new PostViewHolder(itemView);
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvText, tvSchoolName;
            protected ImageView ivIcon, ivLogo;
            protected CardView rlBg;
            protected RelativeLayout rlLogoArea, rlNotificationCount;
            protected TextView tvNotificationCount;


            public PostViewHolder(View v) {
                super(v);
                tvText = (TextView) v.findViewById(R.id.tvText);
                tvSchoolName = (TextView) v.findViewById(R.id.tvSchoolName);
                ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
                ivLogo = (ImageView) v.findViewById(R.id.ivLogo);
                rlBg = (CardView) v.findViewById(R.id.rlBg);
                rlLogoArea = (RelativeLayout) v.findViewById(R.id.rlLogoArea);
                rlNotificationCount = (RelativeLayout) v.findViewById(R.id.rlNotificationCount);
                tvNotificationCount = (TextView) v.findViewById(R.id.tvNotificationCount);
                Glide.with(getActivity())
                        .load(R.drawable.school_logo_trans)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivLogo);
            }
        }
    }

    // Updates the launcher icon badge via the BADGE_COUNT_UPDATE broadcast.
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            alertNotification = db.getAllNotification("alerts").size();
            eventNotification = db.getAllNotification("events").size();
            newsNotification = db.getAllNotification("news").size();
            newsletterNotification = db.getAllNotification("newsletter").size();
            adapter.notifyDataSetChanged();


        }
    };

    private class GetSponsors extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String s = null;
            try {
                sponsors = WebService.getSponsors(prefs.getString("accessToken"), getActivity());

                if (sponsors.size() > 0) {
                    s = "Success";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                if (sponsors.size() > 0) {

                    Collections.shuffle(sponsors);
                    StringBuilder images = new StringBuilder();
                    for (int i = 0; i < sponsors.size(); i++) {
                        images.append("<li><img id=\"" + htmlAttr(sponsors.get(i).getId()) + "\" src=\"" + htmlAttr(sponsors.get(i).getImageUrl()) + "\" width=\"180\" height=\"65\" onclick=\"getImage(this.id)\"></li>");


                    }

                    String mimeType = "text/html";
                    String encoding = "utf-8";
                    String htmlText = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<script type=\"text/javascript\" src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js\">\n</script>\n<script type=\"text/javascript\" src=\"file:///android_asset/jquery.simplyscroll.js\"></script>\n<link rel=\"stylesheet\" href=\"file:///android_asset/jquery.simplyscroll.css\" media=\"all\" type=\"text/css\">\n<script type=\"text/javascript\">\n(function($) {\n\t$(function() {\n\t\t$(\"#scroller\").simplyScroll();\n\t});\n})(jQuery);\n</script>\n</head><body>\n<ul id=\"scroller\" class=\"simply-scroll-list\">" + images.toString() + "</ul><script type=\"text/javascript\">\nfunction getImage(select_id) {\nAndroidFunction.getImageId(select_id);\n}</script></body></html>";

                    wvSponsors.loadDataWithBaseURL("file:///android_asset/", htmlText, mimeType, encoding, null);


                    // Lets clicks on a sponsor image call back into getImageId
                    MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(context);
                    wvSponsors.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
                    wvSponsors.getSettings().setDisplayZoomControls(false);

                    final WebSettings settings = wvSponsors.getSettings();
                    settings.setJavaScriptEnabled(true);

                }
            }
        }
    }

    private static String htmlAttr(Object value) {
        return value == null ? "" : TextUtils.htmlEncode(String.valueOf(value));
    }

    public class MyJavaScriptInterface {


        Context mContext;

        MyJavaScriptInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void getImageId(String s) {
            Log.v("id", s);
            for (Sponsors sp : sponsors) {
                if (sp.getId().equals(s)) {
                    EventBus.getDefault().postSticky(sp);
                    startActivity(new Intent(getActivity(), SponsorContentActivity.class));
                    break;
                }
            }

        }


    }



}
