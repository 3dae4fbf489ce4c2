/*
 * Holds one class as Gson maps it from JSON: its id, learning area, year level and the enrolled
 * students, each built as a Student from the nested students array.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Class {

    @SerializedName("id")
    String id;

    @SerializedName("learning_area")
    String learningArea;

    @SerializedName("year_level")
    String yearLevel;

    /**
     * Stays null when the JSON has no students key; getStudents hands back this field itself.
     */
    @SerializedName("students")
    List<Student> students;

    public Class(){

    }

    public String getId() {
        return id;
    }

    public String getLearningArea() {
        return learningArea;
    }

    public String getYearLevel() {
        return yearLevel;
    }

    public List<Student> getStudents() {
        return students;
    }
}
