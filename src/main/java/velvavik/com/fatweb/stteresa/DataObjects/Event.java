/*
 * Holds one event as Gson fills it from JSON; every field is a string, the three dates included,
 * so any date parsing is left to callers.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Event {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    @SerializedName("description")
    String description;

    // "dd MMMM yyyy - HH:mm"
    @SerializedName("date_start")
    String dateStart;

    /**
     * Feed.getDateCreated returns this for type 2, and DBAdapter copies it into the feed table's
     * date_created column, which the feed is sorted and filtered by.
     */
    @SerializedName("date_created")
    String dateCreated;

    @SerializedName("date_updated")
    String dateUpdated;

    public Event(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }
}
