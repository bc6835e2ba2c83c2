/*
 * Holds four strings (a question's date, class, section and text) that the constructor sets and
 * that are read as package-private fields.
 */
package com.talrotor.parentsteachersassociation.QuestionHistory;

public class HistoryChildObject{

    String questionDate, questionClass, questionSection, question;

    public HistoryChildObject(String questionDate, String questionClass, String questionSection, String question) {
        this.questionDate = questionDate;
        this.questionClass = questionClass;
        this.questionSection = questionSection;
        this.question = question;
    }
}
