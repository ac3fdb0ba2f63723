/*
 * Collects named string values in one class with no methods, so every use reads the literal value
 * and nothing is computed or checked at run time.
 */
package com.obvidor.nimbus.Util;

/**
 * Each constant's value is its literal string, so constants with equal values name the same entry
 * wherever they serve as keys.
 */
public class Constants {



    /**
     * SharedPreferencesManager opens its file under its own SHARED_PREFS_NAME, so this value is
     * not the file that class reads or writes.
     */
    public static final String PREFS_NAME = "asdf";
    public static final String PREFS_IS_USER_LOGGED_IN = "is_user_login";
    public static final String PREFS_EMAIL_ID = "a@a.com";
    public static final String PREFS_PHONE = "9823";
    public static final String PREFS_STUDENT_ID ="123";
    public static final String PREFS_SOLVED_QUES ="2,5,6";
    public static final String PREFS_SOLVED_ANS ="1,2,3";
    public static final String PREFS_SOLVED_QUES_TOTAL ="5";
    /**
     * PREFS_ALL_QUESTIONS, PREFS_QUESTIONARIES and PREFS_POSITION_APPLIED all hold the same value,
     * so a store keyed by any of them shares one entry, and writing one overwrites the others.
     */
    public static final String PREFS_ALL_QUESTIONS ="abc";

    public static final String PREFS_SESSION_CODE ="Morgan";
    public static final String PREFS_SESSION_TIMING ="00:10:00";

    public static final String PREFS_SESSION_OVER ="";
    public static final String PREFS_QUESTIONARIES ="abc";


    public static final String PREFS_TUTORIALID = "6";
    public static final String PREFS_TUTORIAL_NAME = "Nimbus";
    public static final String PREFS_DEPT_TYPE = "department_type";
    public static final String PREFS_TUTORIAL_COMPLETED = "1";

    public static final String PREFS_POSITION_APPLIED = "abc";

    public static final String PREFS_CDC_NO = "cdc_number";
    public static final String PREFS_CDC_ISSUED_PLACE = "mumbai";
    public static final String PREFS_PASSPORT_NO = "passport_number";
    public static final String PREFS_PASSPORT_ISSUED_PLACE = "india";
    public static final String PREFS_INDOS_NO = "aw123";
    public static final String PREFS_ADDRESS = "Address";
}
