/*
 * Wraps the school server's REST API in static calls. Each call builds a URL from the url_main
 * string resource, talks to the server through JSONParser or Rest, and either maps the reply onto
 * data objects with Gson or returns the raw reply text. The list readers fetch one JSON object,
 * read one named key and turn each array element into a typed object. Most of them return a single
 * placeholder whose id is the string "null" when that key is JSON null or an empty array. Every
 * method catches Exception and returns null, so callers must check for both a null result and the
 * placeholder. Writers wrap their fields in an object under one top-level key before sending, and
 * most calls append an access token to the query string without encoding it.
 */
package velvavik.com.fatweb.stteresa.Connectivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.fatweb.myschoolapps.stteresa.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import velvavik.com.fatweb.stteresa.DataObjects.Absentee;
import velvavik.com.fatweb.stteresa.DataObjects.Alert;
import velvavik.com.fatweb.stteresa.DataObjects.Category;
import velvavik.com.fatweb.stteresa.DataObjects.CoolContent;
import velvavik.com.fatweb.stteresa.DataObjects.Event;
import velvavik.com.fatweb.stteresa.DataObjects.Feed;
import velvavik.com.fatweb.stteresa.DataObjects.Gallery;
import velvavik.com.fatweb.stteresa.DataObjects.News;
import velvavik.com.fatweb.stteresa.DataObjects.Newsletter;
import velvavik.com.fatweb.stteresa.DataObjects.OtherUser;
import velvavik.com.fatweb.stteresa.DataObjects.Pins;
import velvavik.com.fatweb.stteresa.DataObjects.Sponsors;
import velvavik.com.fatweb.stteresa.DataObjects.User;
import velvavik.com.fatweb.stteresa.Fragments.NewsletterFragment;
import velvavik.com.fatweb.stteresa.security.JSONParser;
import velvavik.com.fatweb.stteresa.security.Rest;

/**
 * Has no fields, so each call is independent and shares nothing with other calls except the
 * Context passed in, which supplies the server URL and port resources.
 */
public class WebService {

    /*
        name : authenticateLogin
        description : generate a token
    */
    public static  User authenticateLogin(String userName, String password, Context c) {
        User user;
        // Uri.encode percent-escapes the user name and password, so a character such as & or = in
        // them cannot split the query into extra parameters; the grant values around them are
        // joined as literal text.
        String url = c.getString(R.string.url_main)
                + "/oauth/v2/token" + "?"
                + "client_id="
                + "YOUR_CLIENT_ID" + "&"
                + "client_secret="
                + "YOUR_CLIENT_SECRET" + "&"
                + "grant_type=password"
                + "&username=" + Uri.encode(userName) + "&password=" + Uri.encode(password);

        try {

            HttpPost httppost = new HttpPost(url);
            // The port is stored as a string resource and parsed here, so a non-numeric value
            // throws NumberFormatException; the outer catch turns that into a null result before
            // any request is sent.
            DefaultHttpClient httpclient = Rest.securePostClient(Integer.parseInt(c.getString(R.string.port)));
            JSONObject holder = new JSONObject();
            try {

                // The same two credentials are repeated in the JSON body; if building it throws,
                // the method returns null without posting anything.
                holder.put("username", userName);
                holder.put("password", password);

            } catch (Exception ex) {
                ex.printStackTrace();

                return null;

            }

            // Rest sends the JSON text with the prepared client and request and hands back the
            // reply body. Gson maps any matching fields onto User and leaves absent fields at
            // their default values.
            String response = Rest.postResponse(holder.toString(), httpclient, httppost);

            Gson gson = new Gson();
            user = gson.fromJson(response, User.class);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return user;

    }

    /*
        name : loginUser
        description : generate a token
    */
    public static  User loginUser(String userName, String password, Context c) {
        User user;
        String url = c.getString(R.string.url_main)
                + "/oauth/v2/token" + "?";

        Log.i("loginUser url", url);
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
            nameValuePairs.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
            nameValuePairs.add(new BasicNameValuePair("username", userName));
            nameValuePairs.add(new BasicNameValuePair("password", password));

            JSONParser jsonParser = new JSONParser();
            String response = jsonParser.post(url, nameValuePairs);

            Gson gson = new Gson();
            // Reply text that is not a JSON object makes Gson throw, which gives null. An empty
            // reply makes fromJson return null, and that null is passed on as the result.
            user = gson.fromJson(response, User.class);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return user;

    }

    /*
        name : getAlerts
        description : retrieve all alerts from db
    */
    public static  List<Alert> getAlerts(String token, Context c) {
        List<Alert> alert;

        String url = c.getString(R.string.url_main)
                + "/api/alerts" + "?"
                + "access_token=" + token;

        Log.i("getAlerts url", url);

        try {

            alert = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                // getString renders a JSON null as the text "null" and an empty array as "[]".
                // Both are caught here before getJSONArray, which would throw on the null value.
                if (response.getString("alerts").equals("null") ||
                        response.getString("alerts").equals("[]")) {

                    // The one-item list whose id is the string "null" lets callers tell an empty
                    // result from a failed call, since a failure returns null instead of a list.
                    alert.add(new Alert());
                    alert.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("alerts");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Alert newAlert = gson.fromJson(jObject.toString(), Alert.class);
                        alert.add(newAlert);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return alert;
    }

    /*
        name : getUserDetails
        description : retrieve user details from current token
    */
    public static  User getUserDetails(String token, Context c) {
        User user;
        String url = c.getString(R.string.url_main)
                + "/api/user" + "?"
                + "access_token=" + token;

        user = new User();

        Log.i("getUser url", url);

        try {

            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("user").equals("null") ||
                        response.getString("user").equals("[]")) {

                    user.setId("null");

                } else {

                Gson gson = new Gson();
                // The User created before the request is replaced here, so that blank instance is
                // returned only in the null or empty case.
                user = gson.fromJson(response.getString("user"), User.class);

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return user;
    }

    /*
        name : getUsers
        description : retrieve all users from db
    */
    public static  List<OtherUser> getUsers(String token, String accessLevel, Context c) {
        List<OtherUser> users;
        String url = c.getString(R.string.url_main)
                + "/api/users" + "?"
                + "access_token=" + token;

        Log.i("getUsers url", url);

        try {

            users = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                // The key read is user, in the singular. The placeholder list appears only when
                // that value is null or empty; if entries exist but the filter drops every one, an
                // empty list is returned instead.
                if (response.getString("user").equals("null") ||
                        response.getString("user").equals("[]")) {

                    users.add(new OtherUser());
                    users.get(0).setId("null");

                } else {


                    JSONArray jArray = response.getJSONArray("user");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);

                        // Each element must carry name and accessLevel values. getString throws
                        // for a missing key, so one incomplete entry makes the whole call return
                        // null rather than skipping that user.
                        Log.i("test", jObject.getString("name") + " " + jObject.getString("accessLevel"));

                        Gson gson = new Gson();
                        OtherUser newUser = gson.fromJson(jObject.toString(), OtherUser.class);
                        // When the array has elements, a null accessLevel throws
                        // NullPointerException here; the catch below turns it into a null result.
                        if (accessLevel.equalsIgnoreCase("Parent")) {
                            if (jObject.getString("accessLevel").equalsIgnoreCase("teacher")) {
                                users.add(newUser);
                            }
                        } else if (accessLevel.equalsIgnoreCase("Teacher")) {
                            if (!jObject.getString("accessLevel").equalsIgnoreCase("admin")) {
                                users.add(newUser);
                            }
                        } else if (accessLevel.equalsIgnoreCase("Student")) {
                            if (jObject.getString("accessLevel").equalsIgnoreCase("teacher")) {
                                users.add(newUser);
                            }
                        } else {
                            users.add(newUser);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return users;

    }

    /*
        name : getNews
        description : retrieve all news from db
    */
    public static  List<News> getNews(String token, Context c) {
        List<News> news;
        String url = c.getString(R.string.url_main)
                + "/api/news" + "?"
                + "access_token=" + token;

        Log.i("getNews url", url);

        try {

            news = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("news").equals("null") ||
                        response.getString("news").equals("[]")) {

                    news.add(new News());
                    news.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("news");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        News newNews = gson.fromJson(jObject.toString(), News.class);
                        news.add(newNews);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return news;
    }

    /*
        name : getNewsLetters
        description : retrieve all news letters from db
    */
    public static  List<Newsletter> getNewsLetters(String token, Context c) {
        List<Newsletter> news;
        String url = c.getString(R.string.url_main)
                + "/api/newsletter" + "?"
                + "access_token=" + token;

        Log.i("getNewsLetters url", url);

        try {

            news = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("newsletter").equals("null") ||
                        response.getString("newsletter").equals("[]")) {

                    news.add(new Newsletter());
                    news.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("newsletter");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Newsletter newNews = gson.fromJson(jObject.toString(), Newsletter.class);
                        news.add(newNews);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return news;
    }

    /*
        name : getNewsLetterAdapter
        description : retrieve all news letters from db, grouped by month
    */
    public static  NewsletterFragment.ExpandableListAdapter getNewsLetterAdapter(String token, Context c) {
        List<String> listDataHeader;
        HashMap<String, List<Newsletter>> listDataChild;
        List<Newsletter> news;
        NewsletterFragment.ExpandableListAdapter adapter;

        // initializing data
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        news = new ArrayList<>();

        String url = c.getString(R.string.url_main)
                + "/api/newsletter" + "?"
                + "access_token=" + token;

        Log.i("getNewsLetters url", url);

        try {


            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("newsletter").equals("null") ||
                        response.getString("newsletter").equals("[]")) {

                    return null;

                } else {

                    // adding header titles
                    JSONArray jArray = response.getJSONArray("newsletter");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);

                        // date_created must match yyyy-MM-dd HH:mm:ss, or parse throws
                        // ParseException. The header uses the full month name and the year in the
                        // default locale, so a value in the third month becomes a header like
                        // "March" followed by its year. A second newsletter from the same month
                        // adds no new header.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = dateFormat.parse(jObject.getString("date_created"));
                        DateFormat headerFormat = new SimpleDateFormat("MMMM yyyy");
                        if (!listDataHeader.contains(headerFormat.format(date.getTime()))) {
                            listDataHeader.add(headerFormat.format(date.getTime()));
                        }

                        Gson gson = new Gson();
                        Newsletter newNews = gson.fromJson(jObject.toString(), Newsletter.class);
                        news.add(newNews);

                    }

                    // grouping newsletters under their month header
                    for (int i = 0; i < listDataHeader.size(); i++) {

                        // For each header, every newsletter's getDateCreated value is parsed again
                        // and checked, so the work grows with headers times newsletters. Within a
                        // group, newsletters keep their reply order.
                        ArrayList<Newsletter> forChild = new ArrayList<>();

                        for (int ii = 0; ii < news.size(); ii++) {

                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = dateFormat.parse(news.get(ii).getDateCreated());
                            DateFormat headerFormat = new SimpleDateFormat("MMMM yyyy");

                            // A newsletter goes under a header when that header contains its
                            // formatted month and year. Its own month's header was built by the
                            // same pattern, so that header always matches.
                            if (listDataHeader.get(i).contains(headerFormat.format(date))) {
                                forChild.add(news.get(ii));
                            }

                        }

                        // Each header gets a map entry. Every header came from at least one
                        // newsletter, so its child list is never empty.
                        listDataChild.put(listDataHeader.get(i), forChild);

                    }

                    // ExpandableListAdapter is an inner class of NewsletterFragment, so a new
                    // fragment instance is created here as its required enclosing instance.
                    adapter = new NewsletterFragment().new ExpandableListAdapter(c, listDataHeader, listDataChild);

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return adapter;
    }

    /*
        name : getPins
        description : retrieve list of pins from db
    */
    public static  List<Pins> getPins(String token, Context c) {
        List<Pins> pins;
        String url = c.getString(R.string.url_main)
                + "/api/pins" + "?"
                + "access_token=" + token;

        Log.i("getPins url", url);

        try {

            pins = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("pins").equals("null") ||
                        response.getString("pins").equals("[]")) {

                    pins.add(new Pins());
                    pins.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("pins");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Pins newPins = gson.fromJson(jObject.toString(), Pins.class);
                        pins.add(newPins);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pins;
    }

    /*
        name : getFeed
        description : retrieves all events, alerts, news and newsletters
    */
    public static  List<Feed> getFeed(String token, Context c) {
        List<Feed> feeds;
        String[] url = {
                c.getString(R.string.url_main)
                        + "/api/events" + "?"
                        + "access_token=" + token,
                c.getString(R.string.url_main)
                        + "/api/alerts" + "?"
                        + "access_token=" + token,
                c.getString(R.string.url_main)
                        + "/api/news" + "?"
                        + "access_token=" + token,
                c.getString(R.string.url_main)
                        + "/api/newsletter" + "?"
                        + "access_token=" + token
        };
        // resource[ii] is the JSON key read from the reply to url[ii]. Both arrays must keep the
        // same order and length, and the switch cases below rely on the same indexes.
        String[] resource = {
                "events", "alerts", "news", "newsletter"
        };

        feeds = new ArrayList<>();

        try {

            JSONParser jsonParser = new JSONParser();
            try {

                for (int ii = 0; ii < url.length; ii++) {

                    Log.i("getFeed url", url[ii]);

                    JSONObject response = jsonParser.getJson(url[ii]);
                    Log.i("Response:", jsonParser.getJson(url[ii]).toString());

                    if (response.getString(resource[ii]).equals("null") ||
                            response.getString(resource[ii]).equals("[]")) {

                        // an empty resource gets one blank item and the feed goes on with the next
                        feeds.add(new Feed());
                        // Only the field matching the current source index is set to null on the
                        // blank Feed. For example, an empty alerts reply leaves one such Feed
                        // between the event items and the news items.
                        switch (ii) {
                            case 0 : feeds.get(feeds.size() - 1).setEvent(null); break;
                            case 1 : feeds.get(feeds.size() - 1).setAlert(null); break;
                            case 2 : feeds.get(feeds.size() - 1).setNews(null); break;
                            case 3 : feeds.get(feeds.size() - 1).setNewsletter(null); break;
                        }
                        continue;

                    } else {

                        JSONArray jArray = response.getJSONArray(resource[ii]);
                        for (int i = 0; i < jArray.length(); ++i) {

                            JSONObject jObject = jArray.getJSONObject(i);

                            switch (ii) {
                                case 0 :
                                    Event event = new Gson().fromJson(jObject.toString(), Event.class);
                                    // The second constructor argument is the per-source type code.
                                    // Keep each code paired with its source index when adding or
                                    // reordering endpoints.
                                    feeds.add(new Feed(event, 2));
                                    break;
                                case 1 :
                                    Alert alert = new Gson().fromJson(jObject.toString(), Alert.class);
                                    feeds.add(new Feed(alert, 0));
                                    break;
                                case 2 :
                                    News news = new Gson().fromJson(jObject.toString(), News.class);
                                    feeds.add(new Feed(news, 3));
                                    break;
                                case 3 :
                                    Newsletter newsletter = new Gson().fromJson(jObject.toString(), Newsletter.class);
                                    feeds.add(new Feed(newsletter, 4));
                                    break;
                            }

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return feeds;
    }

    /*
        name : getEvents
        description : retrieve all events from db
    */
    public static  List<Event> getEvents(String token, Context c) {
        List<Event> event;
        String url = c.getString(R.string.url_main)
                + "/api/events" + "?"
                + "access_token=" + token;

        Log.i("getEvents url", url);

        try {

            event = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("events").equals("null") ||
                        response.getString("events").equals("[]")) {

                    event.add(new Event());
                    event.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("events");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Event newEvents = gson.fromJson(jObject.toString(), Event.class);
                        event.add(newEvents);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return event;
    }

    /*
        name : postPin
        description : save pin in db
    */
    public static  String postPin(String token, String[] resources, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/pins" + "?"
                + "access_token=" + token;

        Log.i("postPin url", url);
        try {

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("resource_id",resources[0]);
            jsonObject.accumulate("record_id", resources[1]);

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("pin",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), token);
            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : postAbsenteeData
        description : saves the absentee data in the db
    */
    public static  String postAbsenteeData(Bitmap image, String token, String[] resources, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/absentee" + "?"
                + "access_token=" + token;

        Log.i("postAbsenteeData url", url);

        try {

            // convert image into base 64
            ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps the most detail at the largest size. Base64.DEFAULT
            // inserts line breaks into the encoded text, and that text is sent as is in the
            // attachment field.
            image.compress(Bitmap.CompressFormat.JPEG, 100, imageOutputStream);
            byte[] byteArray = imageOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

            Log.i("Base 64 encoded", encoded);

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("student_id",resources[0]);
            jsonObject.accumulate("student_name", resources[1]);
            jsonObject.accumulate("student_year", resources[2]);
            jsonObject.accumulate("parent_name",resources[3]);
            jsonObject.accumulate("parent_email_address", resources[4]);
            jsonObject.accumulate("parent_contact_number", resources[5]);
            jsonObject.accumulate("absent_start_date",resources[6]);
            jsonObject.accumulate("absent_end_date", resources[7]);
            jsonObject.accumulate("absent_reason", resources[8]);
            // The two flags are sent as the caller's strings, not JSON booleans, whereas
            // processAbsentee converts them with Boolean.parseBoolean.
            jsonObject.accumulate("is_full_day", resources[9]);
            jsonObject.accumulate("has_medical_certificate", resources[10]);
            jsonObject.accumulate("attachment", encoded);

            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("absentee",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), token);

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : newUser
        description : create a new user and save it in the db
    */
    public static  String newUser(String[] resources, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/user" + "?";

        Log.i("newUser url", url);

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
            nameValuePairs.add(new BasicNameValuePair("email", "test@email.com"));
            nameValuePairs.add(new BasicNameValuePair("name", "test user"));
            nameValuePairs.add(new BasicNameValuePair("access_level", "student"));

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.post(url, nameValuePairs);
            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : registerUser
        description : save a user from registration
    */
    public static  String registerUser(String[] resources, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/user" + "?";

        Log.i("registerUser url", url);

        try {

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("email",resources[0]);
            jsonObject.accumulate("name", resources[1]);
            jsonObject.accumulate("client_id", "YOUR_CLIENT_ID");
            jsonObject.accumulate("access_level", resources[2]);
            // resources[3] must itself be JSON object text with a students array, such as
            // {"students":[…]}. Otherwise JSONObject or getJSONArray throws and the method returns
            // null. Only the array is copied into the request.
            jsonObject.accumulate("students", new JSONObject(resources[3]).getJSONArray("students"));
            jsonObject.accumulate("contact_number", resources[4]);

            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("users",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), "");

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : registerToken
        description : register the device token in db
    */
    public static  String registerToken(String token, String[] resources, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/notification_credentials?"
                + "access_token=" + token;

        Log.i("registerUser url", url);

        try {

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("device_id", resources[0]);
            jsonObject.accumulate("device_type", "android");
            jsonObject.accumulate("token", resources[1]);

            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("notification_credentials",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), "");

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : getAbsenteeForms
        description : return all absentee from db
    */
    public static  List<Absentee> getAbsenteeForms(String token, Context c) {
        List<Absentee> absentee;
        String url = c.getString(R.string.url_main)
                + "/api/absentee" + "?"
                + "access_token=" + token;

        Log.i("getAbsenteeForms url", url);

        try {

            absentee = new ArrayList<>();

            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("absentee").equals("null") ||
                        response.getString("absentee").equals("[]")) {

                    absentee.add(new Absentee());
                    absentee.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("absentee");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Absentee newAbsentee = gson.fromJson(jObject.toString(), Absentee.class);
                        absentee.add(newAbsentee);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return absentee;
    }

    /*
        name : processAbsentee
        description : update the status of the absentee note
    */
    public static  String processAbsentee(String token, Absentee data, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/absentee" + "?"
                + "access_token=" + token;

        Log.i("processAbsentee url", url);

        try {

            // create data structure
            JSONObject jsonObject = new JSONObject();
            // put is used here instead of accumulate. When a getter returns null, put removes the
            // key, so that field is left out of the body rather than sent as null.
            jsonObject.put("id",data.getId());
            jsonObject.put("student_id",data.getStudentId());
            jsonObject.put("student_name", data.getStudentFirstName());
            jsonObject.put("student_year", data.getStudentYear());
            jsonObject.put("parent_name",data.getParentFirstName());
            jsonObject.put("parent_email_address", data.getParentEmailAddress());
            jsonObject.put("parent_contact_number", data.getParentContactNumber());
            jsonObject.put("absent_start_date",data.getAbsentStartDate());
            jsonObject.put("absent_end_date", data.getAbsentEndDate());
            jsonObject.put("absent_reason", data.getReason());
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
            // and null, gives false, so these go out as real JSON booleans.
            jsonObject.put("is_full_day",Boolean.parseBoolean(data.getIsFullDay()));
            jsonObject.put("has_medical_certificate", Boolean.parseBoolean(data.getHasMedicalCertificate()));
            jsonObject.put("status", data.getStatus());
            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.put("absentee",jsonObject);
            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.putJson(url, json_data.toString(), token);

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : getCategories
        description : retrieve all categories from db
    */
    public static  List<Category> getCategories(String token, Context c) {
        List<Category> category;
        String url = c.getString(R.string.url_main)
                + "/api/category" + "?"
                + "access_token=" + token;

        Log.i("getCategory url", url);

        try {

            category = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("category").equals("null") ||
                        response.getString("category").equals("[]")) {

                    category.add(new Category());
                    category.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("category");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Category newCategory = gson.fromJson(jObject.toString(), Category.class);
                        category.add(newCategory);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return category;
    }

    /*
        name : getCoolContent
        description : retrieve all cool content of a category from db
    */
    public static  List<CoolContent> getCoolContent(String category_id, String token, Context c) {
        List<CoolContent> coolContent;
        String url = c.getString(R.string.url_main)
                + "/api/cool_content" + "?"
                + "access_token=" + token;

        Log.i("getCoolContent url", url);

        try {

            coolContent = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("cool_content").equals("null") ||
                        response.getString("cool_content").equals("[]")) {

                    coolContent.add(new CoolContent());
                    coolContent.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("cool_content");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Log.d("category_id", jObject.getJSONObject("category").getString("id"));
                        // The match is a case-sensitive string comparison. getString turns a
                        // numeric id into its decimal text, so an id of 7 in the JSON matches the
                        // category_id "7".
                        if (category_id.equals(jObject.getJSONObject("category").getString("id"))) {

                            Gson gson = new Gson();
                            CoolContent newCoolContent = gson.fromJson(jObject.toString(), CoolContent.class);
                            coolContent.add(newCoolContent);

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return coolContent;
    }

    /*
        name : getSponsors
        description : retrieve all sponsors from db
    */
    public static  List<Sponsors> getSponsors(String token, Context c) {
        List<Sponsors> sponsor;
        String url = c.getString(R.string.url_main)
                + "/api/sponsors" + "?"
                + "access_token=" + token;

        Log.i("getSponsors url", url);

        try {

            sponsor = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("sponsor").equals("null") ||
                        response.getString("sponsor").equals("[]")) {

                    sponsor.add(new Sponsors());
                    sponsor.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("sponsor");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Sponsors newSponsor = gson.fromJson(jObject.toString(), Sponsors.class);
                        sponsor.add(newSponsor);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sponsor;
    }

    /*
        name : clickCount
        description : update the count of clicks on sponsors
    */
    public static  String clickCount(String id, String token, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/sponsors/click" + "?"
                + "access_token=" + token;

        Log.i("clickCount url", url);

        try {

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("sponsor_id", id);

            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("sponsor_click",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), token);

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        name : getPhotos
        description : retrieve all photos from db
    */
    public static  List<Gallery> getPhotos(String token, Context c) {
        List<Gallery> photo;
        String url = c.getString(R.string.url_main)
                + "/api/gallery" + "?"
                + "access_token=" + token;

        Log.i("getPhoto url", url);

        try {

            photo = new ArrayList<>();
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject response = jsonParser.getJson(url);
                Log.i("Response:", jsonParser.getJson(url).toString());

                if (response.getString("gallery").equals("null") ||
                        response.getString("gallery").equals("[]")) {

                    photo.add(new Gallery());
                    photo.get(0).setId("null");

                } else {

                    JSONArray jArray = response.getJSONArray("gallery");
                    for (int i = 0; i < jArray.length(); ++i) {

                        JSONObject jObject = jArray.getJSONObject(i);
                        Gson gson = new Gson();
                        Gallery newPhoto = gson.fromJson(jObject.toString(), Gallery.class);
                        photo.add(newPhoto);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return photo;
    }

    /*
        name : uploadImage
        description : uploads selected image into the db
    */
    public static  String uploadImage(Gallery photo, Bitmap image, String token, Context c) {
        String response;
        String url = c.getString(R.string.url_main)
                + "/api/gallery" + "?"
                + "access_token=" + token;

        Log.i("uploadImage url", url);

        try {

            // convert image into base 64
            ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, imageOutputStream);
            byte[] byteArray = imageOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

            Log.i("Base 64 encoded", encoded);

            // create data structure
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("title",photo.getTitle());
            jsonObject.accumulate("description", photo.getDescription());
            jsonObject.accumulate("attachment", encoded);

            Log.i("json string", jsonObject.toString());

            // create json structure
            JSONObject json_data = new JSONObject();
            json_data.accumulate("gallery",jsonObject);

            Log.i("json string", json_data.toString());

            JSONParser jsonParser = new JSONParser();
            response = jsonParser.postJson(url, json_data.toString(), token);

            Log.i("Response:", response);

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



}
