/*
 * Holds one content item as Gson reads it from JSON: id, title, description, an attachment string
 * and the update date, each bound to the server key in its SerializedName annotation.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class CoolContent {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    @SerializedName("description")
    String description;

    @SerializedName("attachment")
    String attachment;

    @SerializedName("date_updated")
    String dateUpdated;

    public CoolContent(){

    }

    public String getId() {
        return id;
    }

    /**
     * id is the only field with a setter; the rest are filled by Gson when the JSON is read.
     */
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

    public String getDateUpdated() {
        return dateUpdated;
    }
}
