/*
 * Holds the signed-in user as Gson maps it from two different server replies, the token pair and
 * the profile. Any one reply may fill only one of the groups, leaving the other fields null. Only
 * id, name, email and phone have setters; the tokens, access level, version, teachers and students
 * can only be set by parsing.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {

    // from /oauth/v2/token
    @SerializedName("access_token")
    String accessToken;

    @SerializedName("refresh_token")
    String refreshToken;

    // from /api/user
    @SerializedName("id")
    String id;

    @SerializedName("name")
    String name;

    @SerializedName("email")
    String email;

    @SerializedName("contact_number")
    String phone;

    /**
     * Read from access_level here, while OtherUser reads accessLevel, so each class picks this
     * field out of a different JSON spelling.
     */
    @SerializedName("access_level")
    String accessLevel;

    @SerializedName("android_version")
    String androidVersion;

    /**
     * A plain string array, unlike students, which is a list of Student objects; either stays null
     * when its key is absent.
     */
    @SerializedName("teachers")
    String[] teachers;

    @SerializedName("students")
    List<Student> students;

    public User(){

    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String[] getTeachers() {
        return teachers;
    }

    public List<Student> getStudents() {
        return students;
    }
}
