package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

// An item's push notification as the phone keeps it: built from the pushed item's id and its type.
public class Notification {

    @SerializedName("id")
    String id;

    // "Alerts", "Events", "News" or "Newsletter"
    @SerializedName("resource_type")
    String resourceType;

    // "0" unread, "1" read
    @SerializedName("is_read")
    String isRead;

    public Notification(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
