/*
 * Holds one questionnaire question: a type string, body text and, depending on the constructor
 * used, either a list of options or a numeric range. Fields a constructor does not set stay null
 * or zero. getOptions is null for questions built without options, and min and max are 0 unless
 * the four-argument constructor is used.
 */
package gr.dorbeno.sfa.questionnaires;

import java.util.ArrayList;

class Question {

    static String DATE_TIME_TYPE = "DATE_TIME";
    static String SINGLE_CHOICE_TYPE = "SINGLE_CHOICE";
    static String NUMBER_TYPE = "NUMBER";
    static String TEXT_TYPE = "TEXT";
    static String MULTIPLE_CHOICE_TYPE = "MULTIPLE_CHOICE";

    private String type;
    private String body;
    private ArrayList<String> options;
    private int maxNumber;
    private int minNumber;

    Question(String type, String body) {
        this.type = type;
        this.body = body;
    }

    Question(String type, String body, ArrayList<String> options) {
        this.type = type;
        this.body = body;
        this.options = options;
    }


    Question(String type, String body, int minNumber, int maxNumber) {
        this.type = type;
        this.body = body;
        this.minNumber = minNumber;
        this.maxNumber = maxNumber;
    }


    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    ArrayList<String> getOptions() {
        return options;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public int getMinNumber() {
        return minNumber;
    }

}
