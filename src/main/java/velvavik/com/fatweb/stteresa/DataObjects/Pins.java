/*
 * Holds one pinned note from JSON: id, title and content. Feed type 1 wraps it; Feed.getTitle
 * reads its title, but it has no creation date.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Pins {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    @SerializedName("content")
    String content;

    public Pins(){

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

    public String getContent() {
        return content;
    }
}
