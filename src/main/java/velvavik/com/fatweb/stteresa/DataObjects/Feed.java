/*
 * Wraps one item of five possible kinds together with an int type that says which field holds it.
 * Each type-specific constructor sets one item field and the type. getTitle and getDateCreated
 * switch on type to reach the matching field, so the type and the filled field must agree.
 * DBAdapter stores whole Feed objects as Gson JSON, so the type and the filled item come back
 * together when a row is read.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

// One item of the feed. Types: 0 alert, 1 pin, 2 event, 3 news, 4 newsletter.
public class Feed {

    @SerializedName("type")
    int type;

    @SerializedName("alert")
    Alert alert;

    @SerializedName("pin")
    Pins pin;

    @SerializedName("event")
    Event event;

    @SerializedName("news")
    News news;

    @SerializedName("newsletter")
    Newsletter newsletter;

    public Feed(){

    }

    /**
     * No constructor or setter takes a Pins, so a type 1 Feed gets its pin only through Gson.
     */
    public Feed(Alert alert, int type) {
        this.alert = alert;
        this.type = type;
    }

    public Feed(Event event, int type) {
        this.event = event;
        this.type = type;
    }

    public Feed(News news, int type) {
        this.news = news;
        this.type = type;
    }

    public Feed(Newsletter newsletter, int type) {
        this.newsletter = newsletter;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    public Pins getPin() {
        return pin;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public News getNews() {
        return news;
    }

    public void setNews(News news) {
        this.news = news;
    }

    public Newsletter getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(Newsletter newsletter) {
        this.newsletter = newsletter;
    }

    // the wrapped item's title
    public String getTitle() {
        // An unknown type falls through to null; a known type whose field is null throws a
        // NullPointerException.
        switch (type) {
            case 0:
                return alert.getTitle();
            case 1:
                return pin.getTitle();
            case 2:
                return event.getTitle();
            case 3:
                return news.getTitle();
            case 4:
                return newsletter.getTitle();
        }
        return null;
    }

    // the wrapped item's "yyyy-MM-dd HH:mm:ss" creation date (a pin has none)
    public String getDateCreated() {
        // Type 1 and unknown types fall through to null; DBAdapter stores this value as the feed
        // row's date_created.
        switch (type) {
            case 0:
                return alert.getDateCreated();
            case 2:
                return event.getDateCreated();
            case 3:
                return news.getDateCreated();
            case 4:
                return newsletter.getDateCreated();
        }
        return null;
    }
}
