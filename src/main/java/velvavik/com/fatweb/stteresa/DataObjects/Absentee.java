/*
 * Plain data holder for one absence record, mapped from JSON by Gson. Each field takes its value
 * from the snake_case key in its @SerializedName, so renaming a Java field is harmless but
 * changing an annotation breaks the mapping. Every value is a string, including dates, flags and
 * ids. Only id and status have setters; the other fields are read through getters only.
 */
package velvavik.com.fatweb.stteresa.DataObjects;

import com.google.gson.annotations.SerializedName;

public class Absentee {

    @SerializedName("id")
    String id;

    @SerializedName("student_id")
    String studentId;

    /**
     * Holds whatever the server sends under student_name; the same holds for parentFirstName and
     * parent_name.
     */
    @SerializedName("student_name")
    String studentFirstName;

    @SerializedName("student_year")
    String studentYear;

    @SerializedName("parent_name")
    String parentFirstName;

    @SerializedName("parent_email_address")
    String parentEmailAddress;

    @SerializedName("parent_contact_number")
    String parentContactNumber;

    @SerializedName("absent_start_date")
    String absentStartDate;

    @SerializedName("absent_end_date")
    String absentEndDate;

    @SerializedName("absent_reason")
    String reason;

    // "true" / "false"
    @SerializedName("is_full_day")
    String isFullDay;

    @SerializedName("has_medical_certificate")
    String hasMedicalCertificate;

    // "pending", "approved" or "rejected"
    @SerializedName("status")
    String status;

    /**
     * The no-argument constructor lets Gson create an empty instance and then fill its fields from
     * the JSON keys.
     */
    public Absentee(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getStudentFirstName() {
        return studentFirstName;
    }

    public String getStudentYear() {
        return studentYear;
    }

    public String getParentFirstName() {
        return parentFirstName;
    }

    public String getParentEmailAddress() {
        return parentEmailAddress;
    }

    public String getParentContactNumber() {
        return parentContactNumber;
    }

    public String getAbsentStartDate() {
        return absentStartDate;
    }

    public String getAbsentEndDate() {
        return absentEndDate;
    }

    public String getReason() {
        return reason;
    }

    public String getIsFullDay() {
        return isFullDay;
    }

    public String getHasMedicalCertificate() {
        return hasMedicalCertificate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
