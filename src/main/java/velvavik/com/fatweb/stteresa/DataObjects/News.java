/*
 * Holds one news item as Gson maps it from JSON, with the attachment and both dates kept as plain
 * strings. DBAdapter wraps it as feed type 3, and its dateCreated drives the feed table's sort
 * order and month filter.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class News {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    @SerializedName("description")
    String description;

    @SerializedName("attachment")
    String attachment;

    @SerializedName("date_created")
    String dateCreated;

    @SerializedName("date_updated")
    String dateUpdated;

    public News(){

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

    public String getAttachment() {
        return attachment;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }
}
