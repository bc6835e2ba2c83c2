/*
 * Plain holder for one student's fields, filled through setters. StudentListAdapter reads the
 * name, roll and mobile number; scode and sgender have setters only.
 */
package com.talrotor.parentsteachersassociation;

/**
 * One student row of the student list.
 */
public class StudentInfo {
    /**
     * Package-private, and null until set.
     */
    String scode, sid, sname, sgender, smobileno, sRoll;

    public void setScode(String scode) {
        this.scode = scode;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public void setSgender(String sgender) {
        this.sgender = sgender;
    }

    public String getSmobileno() {
        return smobileno;
    }

    public void setSmobileno(String smobileno) {
        this.smobileno = smobileno;
    }

    public String getsRoll() {
        return sRoll;
    }

    public void setsRoll(String sRoll) {
        this.sRoll = sRoll;
    }
}
