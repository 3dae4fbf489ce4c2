package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class OtherUser {

    @SerializedName("id")
    String id;

    @SerializedName("name")
    String name;

    @SerializedName("email")
    String email;

    @SerializedName("contact_number")
    String phone;

    // /api/users items carry it in this form (WebService.getUsers filters on it)
    @SerializedName("accessLevel")
    String accessLevel;

    // set on the phone only: the recipients list's check box and a teacher's class shown as a user
    transient boolean checked;

    transient Class teacherClass;

    public OtherUser(){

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

    public String getPhone() {
        return phone;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Class getTeacherClass() {
        return teacherClass;
    }

    public void setTeacherClass(Class teacherClass) {
        this.teacherClass = teacherClass;
    }
}
