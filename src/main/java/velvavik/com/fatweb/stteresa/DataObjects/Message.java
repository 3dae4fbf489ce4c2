/*
 * Holds one message as Gson maps it from JSON: sender name, send date, subject and body, plus a
 * separate messages string under its own key. Subject, message and messages have setters, so
 * callers can fill or change them after parsing.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("id")
    String id;

    // the sender's name
    @SerializedName("from_user")
    String fromUser;

    // "yyyy-MM-dd HH:mm:ss"
    @SerializedName("date_sent")
    String dateSent;

    @SerializedName("subject")
    String subject;

    @SerializedName("message")
    String message;

    @SerializedName("messages")
    String messages;

    public Message(){

    }

    public String getId() {
        return id;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getDateSent() {
        return dateSent;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }
}
