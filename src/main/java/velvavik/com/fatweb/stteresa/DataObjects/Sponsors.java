/*
 * Holds one sponsor entry from JSON: its id and an image address kept as a string, with no loading
 * or checking here.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Sponsors {

    @SerializedName("id")
    String id;

    @SerializedName("image_url")
    String imageUrl;

    public Sponsors(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
