/*
 * Plain data holder that pairs two EditText references with a string id, annotated so that Gson
 * maps the fields studentYear, studentName and id to the keys student_first_name, user_id and id.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import android.widget.EditText;

import com.google.gson.annotations.SerializedName;

public class SignUpExtraFields {

    @SerializedName("student_first_name")
    EditText studentYear;

    @SerializedName("user_id")
    EditText studentName;

    @SerializedName("id")
    String id;

    public SignUpExtraFields(){

    }

    /**
     * Leaves id null, so it only gets a value through setId or when Gson fills it in.
     */
    public SignUpExtraFields(EditText studentName, EditText studentYear) {
        this.studentName = studentName;
        this.studentYear = studentYear;
    }

    public EditText getStudentYear() {
        return studentYear;
    }

    public void setStudentYear(EditText studentYear) {
        this.studentYear = studentYear;
    }

    public EditText getStudentName() {
        return studentName;
    }

    public void setStudentName(EditText studentName) {
        this.studentName = studentName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
