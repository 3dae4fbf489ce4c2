/*
 * Holds one category as Gson fills it from the JSON keys id and title; the empty constructor lets
 * Gson create it before setting the fields.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    public Category(){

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
}
