/*
 * Holds one student as Gson maps it, as found in a Class's or a User's students list. It carries
 * two ids: id belongs to this record, and studentId is kept separately.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Student {

    @SerializedName("id")
    String id;

    // the student's own user id (messages to a class go to it)
    @SerializedName("student_id")
    String studentId;

    @SerializedName("name")
    String name;

    @SerializedName("year_level")
    String yearLevel;

    public Student(){

    }

    public String getId() {
        return id;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getName() {
        return name;
    }

    public String getYearLevel() {
        return yearLevel;
    }
}
