/*
 * Pairs a section title with its questions. getQuestions returns the stored list itself, so
 * changes to it show in the section.
 */
package gr.dorbeno.sfa.questionnaires;

import java.util.ArrayList;

public class Section {

    private ArrayList<QuestionDBInfo> questions;
    private String title;

    public Section(String title, ArrayList<QuestionDBInfo> questions) {
        this.title = title;
        this.questions = questions;
    }

    public ArrayList<QuestionDBInfo> getQuestions() {
        return questions;
    }

    public String getTitle() {
        return title;
    }
}
