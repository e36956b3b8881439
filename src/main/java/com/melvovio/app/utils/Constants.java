/*
 * The values are lookup keys for translated texts, not the texts themselves. The shown text comes
 * from looking each key up, as Strings.getString does elsewhere with keys like these.
 */
package com.melvovio.app.utils;

/**
 * Text keys of the ask-a-question screen.
 */
public class Constants {
    public static final String ACTION_SEND = "askaquestion_action_send";
    public static final String LABEL_NAME = "askaquestion_label_name";
    public static final String LABEL_COMPANY = "askaquestion_label_company";
    public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "askaquestion_label_post_anonymously";
    public static final String HINT_QUESTION = "askaquestion_hint_question";
    /**
     * These are the counterparts of LABEL_NAME and LABEL_COMPANY for a question posted
     * anonymously.
     */
    public static final String LABEL_NAME_ANONYMOUS = "askaquestion_label_name_anonymous";
    public static final String LABEL_COMPANY_ANONYMOUS = "askaquestion_label_company_anonymous";
    /**
     * There is a separate message key for each empty case: name and company together, name alone
     * and company alone.
     */
    public static final String ERROR_NAME_AND_COMPANY_EMPTY = "askaquestion_error_name_and_company_empty";
    public static final String ERROR_NAME_EMPTY = "askaquestion_error_name_empty";
    public static final String ERROR_COMPANY_EMPTY = "askaquestion_error_company_empty";
    /**
     * This key, like the three above, stays separate from ERROR_QUESTION_EMPTY, so that each
     * missing field has its own message.
     */
    public static final String ERROR_NOT_ANONYMOUS_DETAILS_EMPTY = "askaquestion_error_not_anonymous_details_empty";
    public static final String ERROR_QUESTION_EMPTY = "askaquestion_error_question_empty";
    public static final String ERROR_NO_NETWORK = "askaquestion_error_no_network";
    public static final String ALL_SPEAKERS = "askaquestion_label_all_speakers";
    public static final String TITLE_SELECT_SPEAKER = "askaquestion_title_select_speaker";
}
