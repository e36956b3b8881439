/*
 * A screen for composing a question and sending it, either to one speaker or to the speakers of a
 * session or event. onCreateView reads the arguments, binds the views and calls loadSpeakers,
 * which either fixes the speaker from a database row or starts loader 10002 to fetch the eligible
 * speakers. Tapping the send item runs validation in onOptionsItemSelected, and sendQuestion then
 * builds name/value parameters that loader 10001 submits. onLoadFinished routes both loader
 * results by id, and after a successful send it posts message 2 to the handler, which closes the
 * screen. The anonymous flag, toggled in onClick, drives both updateInputVisibility and the
 * identity fields that sendQuestion sends.
 */
package app.ask;

import android.app.Activity;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app74477447.R;

import localization.Strings;
import database.Database;
import session.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Inflated layout root, also used as the Snackbar anchor; it is cleared in onDestroyView
     * together with the other view references.
     */
    private View rootView;
    /**
     * A new dialog is built on each showSpeakerList call, and a tap on a row dismisses it.
     */
    private Dialog speakerDialog;
    /**
     * Read once in onCreateView before bindViews, since both the attendee header and
     * updateInputVisibility branch on it.
     */
    private boolean loggedIn;
    private EditText questionInput;
    private EditText companyInput;
    private EditText nameInput;
    private ImageView anonymousCheckbox;
    private ImageView dropdownArrow;
    /**
     * Set from the checkbox; it picks the labels, the showNameInputs value and whether the
     * "anonymous" parameter is sent as "1" or "0".
     */
    private boolean anonymous;
    private RelativeLayout dataInputLayout;
    private RelativeLayout speakersLayout;
    private RelativeLayout anonymousLayout;
    private RelativeLayout detailLayout;
    private TextView nameLabel;
    private TextView companyLabel;
    private TextView speakerNameView;
    private TextView centerNameView;

    private String speakerId;
    private String sessionId;
    private String eventId;
    /**
     * Taken from the "anonymous" argument; it decides whether the anonymous row is shown and gates
     * the second validation block in onOptionsItemSelected.
     */
    private boolean anonymousAllowed = false;
    /**
     * Only updateInputVisibility writes this, and only for a logged-out user, where it is true
     * unless anonymous is set; for a logged-in user it keeps its default of false. Validation of
     * the typed name and company and their sending depend on it.
     */
    private boolean showNameInputs;
    /**
     * The row loaded for a fixed speakerid argument; in that case speakers stays empty, so the
     * dropdown never opens.
     */
    private DataRecord currentSpeaker = null;
    /**
     * Starts empty so the size check in onClick works before loader 10002 returns. With more than
     * one speaker, an "all speakers" row is put at index 0.
     */
    private List<DataRecord> speakers = new ArrayList<>();
    /**
     * Its id is sent as "speakerid", unless it is the "all speakers" row; when it is null, no
     * speaker parameter is sent.
     */
    private DataRecord selectedSpeaker;
    /**
     * Blocks a second send while one is running. It is cleared only on a failed or unparsable
     * response, because a success closes the screen.
     */
    private boolean submitting;

    /**
     * Caps analytics at one event per tap of send; onOptionsItemSelected resets it before each
     * attempt.
     */
    private boolean analyticsSent;

    /**
     * Message 2 is the only one handled; onLoadFinished posts it after a successful send, and
     * onDestroyView removes any that is still queued.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                closeScreen();
            }
        }
    };

    /**
     * Without this flag, onCreateOptionsMenu is not called and the send item never appears.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9000 is the id that onOptionsItemSelected matches to start a send;
        // SHOW_AS_ACTION_ALWAYS keeps the item in the action bar rather than the overflow menu.
        menu.add(0, 9000, 0, Strings.getString(Constants.ACTION_SEND)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The order matters: loggedIn must be set before bindViews fills the header, and bindViews
     * must run before loadSpeakers, which writes to the bound views through updateInputVisibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        anonymousAllowed = args.getBoolean("anonymous");
        loggedIn = FeatureFlags.isLoggedIn(getActivity());
        bindViews(rootView);
        loadSpeakers();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        dropdownArrow = null;
        dataInputLayout = null;
        speakersLayout = null;
        anonymousLayout = null;
        detailLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        centerNameView = null;
        speakerDialog = null;
        rootView = null;
        // A close still queued from a send would run without an activity.
        handler.removeMessages(2);
    }

    /**
     * There are two paths. A speakerid argument gives a synchronous lookup with the dropdown
     * hidden; otherwise a query runs on loader 10002, and onLoadFinished handles its result.
     */
    private void loadSpeakers() {
        // Runs first so the input and header layouts and showNameInputs match the login state
        // before anything else shows.
        updateInputVisibility();

        if (speakerId != null) {
            currentSpeaker = Database.findRow("speakers", "id", speakerId);
            // Pointing selectedSpeaker at the same row makes sendQuestion send this speaker's id.
            selectedSpeaker = currentSpeaker;
            speakerNameView.setText(StringUtils.getFullName(currentSpeaker.getString("firstname"), currentSpeaker.getString("name")));
            dropdownArrow.setVisibility(View.GONE);
        } else {
            String query;

            if (sessionId != null) {
                // Joins on speaker_session to keep the session's speakers that allow Q&A, sorted
                // without regard to case by last name, then first name. sqlEscapeString wraps the
                // id in single quotes and doubles any quotes inside it.
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) +
                        " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {
                // Filters by event only, with no ordering. String.valueOf turns a null eventId
                // into the text "null" before it is escaped.
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + DatabaseUtils.sqlEscapeString(String.valueOf(eventId));
            }

            QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10002, questionRequestObject);
            Bundle bundle = new Bundle();
            // onCreateLoader reads the request back from the bundle under this same key.
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
            // initLoader reuses an existing loader with id 10002 and ignores the new bundle;
            // forceLoad starts the load at once.
            LoaderManager.getInstance(this).initLoader(10002, bundle, this).forceLoad();
        }
    }

    /**
     * Reached only through handler message 2; it hands the screen to the activity's back handling.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Finds the views, applies font and theme color, sets the localized labels, wires the two
     * click targets and, for a logged-in user, fills the attendee header.
     */
    private void bindViews(View rootView) {
        final RoundedImageView profilePic = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        profilePic.setContentDescription("general_label_image");
        final TextView attendeeNameView = (TextView) rootView.findViewById(R.id.tv_name_attendee);
        final TextView attendeeCompanyView = (TextView) rootView.findViewById(R.id.tv_company_name_attendee);
        this.nameInput = (EditText) rootView.findViewById(R.id.et_name_attendee);
        this.companyInput = (EditText) rootView.findViewById(R.id.et_company_attendee);
        this.anonymousCheckbox = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
        this.dropdownArrow = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        this.speakerNameView = (TextView) rootView.findViewById(R.id.tv_speaker_name);
        this.dataInputLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
        this.detailLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        this.anonymousLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);

        this.nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
        this.companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) rootView.findViewById(R.id.tv_speaker);
        final TextView anonymousLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
        this.questionInput = (EditText) rootView.findViewById(R.id.tv_question);
        this.speakersLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
        this.centerNameView = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(attendeeNameView);
        ViewUtils.applyFont(attendeeCompanyView);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameView);
        ViewUtils.applyFont(this.nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(anonymousLabel);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(centerNameView);

        // Each view is looked up again by id inside rootView and given the theme's "textcolor".
        ViewUtils.setTextColor(R.id.tv_name_attendee, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_company_name_attendee, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.et_name_attendee, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.et_company_attendee, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_speaker_name, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_label_name, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_label_company, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_post_question_anonymously, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_question, Strings.getColor("textcolor"), rootView);
        ViewUtils.setTextColor(R.id.tv_questioner_name_center, Strings.getColor("textcolor"), rootView);


        this.nameLabel.setText(Strings.getString(Constants.LABEL_NAME));
        this.companyLabel.setText(Strings.getString(Constants.LABEL_COMPANY));
        speakerLabel.setText(Strings.getString(Constants.LABEL_SPEAKER));
        anonymousLabel.setText(Strings.getString(Constants.LABEL_POST_ANONYMOUSLY));
        questionInput.setHint(Strings.getString(Constants.HINT_QUESTION));
        rootView.setBackgroundColor(Color.TRANSPARENT);


        // Both targets go to onClick, which switches on the view id.
        anonymousCheckbox.setOnClickListener(this);
        dropdownArrow.setOnClickListener(this);
        dropdownArrow.setContentDescription("general_action_filter");

        // When logged out the header is left as inflated, and updateInputVisibility hides it
        // anyway.
        if (loggedIn) {
            final DataRecord user = FeatureFlags.getUser(getActivity());
            if (user.has("imageurl")) {

                // A failed image load falls back to the same initials view that the no-image
                // branch uses.
                ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        profilePic.setVisibility(View.GONE);
                        final TextView nameText = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                        nameText.setVisibility(View.VISIBLE);
                        String initialValue = StringUtils.getInitials(user.getString("firstname"), user.getString("name"));
                        nameText.setText(initialValue);
                    }

                };
                ImageLoader.load(profilePic, user.getString("imageurl"), callback);
            } else {
                profilePic.setVisibility(View.GONE);
                final TextView nameText = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                nameText.setVisibility(View.VISIBLE);
                String initialValue = StringUtils.getInitials(user.getString("firstname"), user.getString("name"));
                nameText.setText(initialValue);
            }
            attendeeNameView.setText(user.getStringOrDefault("firstname", "") + " " + user.getStringOrDefault("name", ""));

            // getStringOrDefault gives "" for missing parts, so with no first name and no last
            // name this is " ", which the trim check below rejects and leaves the header
            // untouched.
            String name = user.getStringOrDefault("firstname", "") + " " + user.getStringOrDefault("name", "");

            if (name != null && name.trim().length() > 0) {
                attendeeNameView.setVisibility(View.VISIBLE);
                attendeeCompanyView.setVisibility(View.VISIBLE);
                attendeeNameView.setText(name);
                centerNameView.setVisibility(View.GONE);
                // With a company the header shows name and company on two lines; without one, only
                // the centered name view shows.
                if (user.has("company")) {
                    attendeeCompanyView.setText(user.getString("company"));

                } else {
                    //only show name and center it
                    attendeeNameView.setVisibility(View.GONE);
                    attendeeCompanyView.setVisibility(View.GONE);
                    centerNameView.setVisibility(View.VISIBLE);
                    centerNameView.setText(name);
                }

            }
        }
    }

    /**
     * Parameters go in this order: eventid, then optional sessionid and speakerid, description,
     * anonymous, the identity fields, and finally the typed name and company. The list is
     * parcelled for loader 10001.
     */
    private void sendQuestion(String question) {

        DateUtils.refresh();
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("eventid", eventId));

        // A session event takes precedence; the speaker event is logged only when there is no
        // session, so one tap gives at most one event.
        if (sessionId != null) {
            parameters.add(new ParcelableNameValuePair("sessionid", sessionId));
            if (!analyticsSent) {
                Analytics.instance.logEvent("addquestion", "session", sessionId);
                analyticsSent = true;
            }
        }

        // The "all speakers" row is recognised by comparing its full name, without regard to case,
        // to the localized label; it has no id, so no speakerid is sent for it.
        if (selectedSpeaker != null && !StringUtils.getFullName(selectedSpeaker.getString("firstname"), selectedSpeaker.getString("name")).equalsIgnoreCase(Strings.getString(Constants.ALL_SPEAKERS))) {
            parameters.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.getString("id")));
            if (sessionId == null && !analyticsSent) {
                Analytics.instance.logEvent("addquestion", "speaker", selectedSpeaker.getString("id"));
                analyticsSent = true;
            }
        }


        // The trimmed text from onOptionsItemSelected goes through StringUtils.sanitize before
        // being sent as "description".
        question = StringUtils.sanitize(question);
        parameters.add(new ParcelableNameValuePair("description", question));

        String anonymous;

        if (this.anonymous) {
            anonymous = "1";
        } else {
            anonymous = "0";
        }
        parameters.add(new ParcelableNameValuePair("anonymous", anonymous));
        // The user is read again at send time rather than reusing the record read in bindViews.
        FeatureFlags.load(getContext());
        DataRecord user = FeatureFlags.getUser(getActivity());
        // Both branches need a non-empty user id. A named question sends only the registrant id,
        // while an anonymous one also sends the stored name and company.
        if (!this.anonymous) {
            if (user != null && !StringUtils.isEmpty(user.getString("id")))
                parameters.add(new ParcelableNameValuePair("registrant", user.getString("id")));

        } else {
            if ((user != null && !StringUtils.isEmpty(user.getString("id")))) {
                parameters.add(new ParcelableNameValuePair("registrant", user.getString("id")));
                parameters.add(new ParcelableNameValuePair("askbyname", user.getString("name")));
                parameters.add(new ParcelableNameValuePair("askbycompany", user.getString("company")));
            }
        }

        // The typed fields are sent only for a logged-out, non-anonymous user; they are trimmed,
        // and empty ones are skipped.
        if (showNameInputs) {
            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString()))
                parameters.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString()))
                parameters.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
        }


        QuestionRequestObject questionRequestObject = new QuestionRequestObject(parameters, false);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10001, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // restartLoader lets a second send carry its new bundle, since initLoader would keep the
        // old loader with its old arguments.
        Loader<Object> addQuestionLoader = LoaderManager.getInstance(this).getLoader(10001);
        if (addQuestionLoader != null) {
            LoaderManager.getInstance(this).restartLoader(10001, bundle, this).forceLoad();
        } else {
            LoaderManager.getInstance(this).initLoader(10001, bundle, this).forceLoad();
        }
    }

    /**
     * A logged-out user gets the input form and no header, and anonymous mode switches the labels
     * and turns off showNameInputs. A logged-in user gets the header and no input form, with
     * showNameInputs left unchanged.
     */
    private void updateInputVisibility() {

        if (!loggedIn) {
            detailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);
            if (!anonymous) {
                nameLabel.setText(Strings.getString(Constants.LABEL_NAME));
                companyLabel.setText(Strings.getString(Constants.LABEL_COMPANY));
                this.showNameInputs = true;
            } else {
                nameLabel.setText(Strings.getString(Constants.LABEL_NAME_ANONYMOUS));
                companyLabel.setText(Strings.getString(Constants.LABEL_COMPANY_ANONYMOUS));
                this.showNameInputs = false;
            }

        } else {
            detailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);
        }
        // The anonymous row is visible only when the arguments allow anonymous questions.
        if (!this.anonymousAllowed) {
            anonymousLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Checks run in order: the submitting guard, the network, the required name and company, the
     * non-anonymous details, then a non-empty question. Each failure shows a Snackbar and returns
     * without sending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 9000:
                if (!submitting) {
                    // Reset before each attempt so this send can log its own analytics event.
                    analyticsSent = false;
                    if (NetworkUtils.isOnline()) {

                        String question = questionInput.getText().toString().trim();
                        if (showNameInputs) {
                            // Example: name "Ann" with company "  " trims to an empty company and
                            // shows ERROR_COMPANY_EMPTY; both empty shows the combined message.
                            if ((nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0)) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_NAME_AND_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (nameInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }

                        // This block only applies while the input form is visible, that is for a
                        // logged-out user, and when anonymity is allowed but not chosen.
                        if (!anonymous && anonymousAllowed && dataInputLayout.getVisibility() == View.VISIBLE) {

                            if ((nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0)) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_NOT_ANONYMOUS_DETAILS_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (nameInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_NAME_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Strings.getString(Constants.ERROR_COMPANY_EMPTY), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }

                        // The question was trimmed above, so text made only of whitespace counts
                        // as empty.
                        if (question.length() > 0) {
                            // Set before the send so a second tap during the request falls through
                            // the guard.
                            submitting = true;
                            sendQuestion(question);
                        } else {
                            Snackbar.make(rootView, Strings.getString(Constants.ERROR_QUESTION_EMPTY), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    } else {
                        Snackbar.make(rootView, Strings.getString(Constants.ERROR_NO_NETWORK), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }
                // Every path returns super's result, including a successful send.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both loader ids use the same loader type; the parcel carries the operation id and its
     * request, and a null bundle yields a null request.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        AsyncInputOperations asyncInputOperations = null;

        if (bundle != null) {
            asyncInputOperations = bundle.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<Object>(getActivity(), new ReceiverUtils(getActivity()), asyncInputOperations);
    }

    /**
     * Id 10001 is the send result and id 10002 is the speaker list; any other id is ignored.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 10001:
                if (data != null) {
                    // A send counts as successful only when "status" is "200" and "error" is
                    // empty, compared without regard to case.
                    JSONObject jsonObject = (JSONObject) data;
                    String status = "";
                    String error = "";
                    try {
                        // If "status" parses but "error" is missing, error stays "" and a "200"
                        // status still counts as success; if "status" is missing, status stays ""
                        // and the error branch runs.
                        status = jsonObject.getString("status");
                        error = jsonObject.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        AppLogger.Logger.debug("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }

                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {

                        // The close is posted through the handler instead of being done here, so
                        // back navigation runs after this loader callback has returned.
                        handler.sendEmptyMessage(2);

                    } else {
                        submitting = false;
                        // The server's error text becomes the Snackbar message; it can be empty
                        // when parsing failed.
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            case 10002:
                if (data != null) {
                    // A copy, as the "all speakers" row is added to it and the loader hands its
                    // list again when the screen comes back.
                    speakers = new ArrayList<>((ArrayList<DataRecord>) data);
                    // Zero speakers hides the whole speaker row, and one speaker hides the arrow
                    // because there is nothing to choose.
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        dropdownArrow.setVisibility(View.GONE);
                    }
                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String name = StringUtils.getFullName(selectedSpeaker.getString("firstname"), selectedSpeaker.getString("name"));
                        speakerNameView.setText(name);
                    }
                    // Example: three speakers become a list of four with "all speakers" at index 0
                    // and selected, so sendQuestion sends no speakerid until a real speaker is
                    // picked.
                    if (speakers.size() > 1) {
                        // The added row holds only a "name" value set to the label, and no id.
                        DataRecord all = new DataRecord();
                        String allName = Strings.getString(Constants.ALL_SPEAKERS);
                        all.values.put("name", allName);
                        speakers.add(0, all);
                        selectedSpeaker = speakers.get(0);
                        speakerNameView.setText(allName);
                    }

                }
                break;

            default:
                break;
        }

    }

    /**
     * There is nothing to release: the speaker list is a copy and the send result is not kept.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * The action bar title is getTitle() parsed as HTML: below API 24 with the one-argument
     * fromHtml, otherwise in legacy mode. The cast needs a TCActivity host.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            //noinspection deprecation
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle()));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
        }

    }


    /**
     * The checkbox toggles the flag and its icon, then re-derives the labels and showNameInputs.
     * The arrow opens the list only when there is more than one row to pick from.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!anonymous) {
                    anonymous = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    updateInputVisibility();
                } else {
                    anonymous = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    updateInputVisibility();
                }
                break;

            case R.id.iv_arrow_down:
                if (speakers.size() > 1) {
                    showSpeakerList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog lists the fragment's own speakers list, so adapter positions match the indices
     * that the row click reads back.
     */
    private void showSpeakerList() {
        speakerDialog = new Dialog(getActivity());
        String title = Strings.getString(Constants.TITLE_SELECT_SPEAKER);
        speakerDialog.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogView);
        speakerDialog.setCancelable(true);
        RecyclerView speakerList = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        speakerList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(speakerList.getContext(), linearLayoutManager.getOrientation());
        GradientDrawable shape = new GradientDrawable();
        // DividerItemDecoration draws with the drawable's intrinsic height, so the shape is given
        // an explicit 2x2 size to draw a 2-pixel line.
        shape.setSize(2, 2);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Strings.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(shape);
        speakerList.addItemDecoration(dividerItemDecoration);
        speakerList.setAdapter(new SpeakerAdapter(speakers));
        speakerDialog.show();

    }

    /**
     * Binds each row to a full name; the click handler writes the selection back to the fragment's
     * fields.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {
        private List<DataRecord> speakers;

        SpeakerAdapter(List<DataRecord> speakers) {
            this.speakers = speakers;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            DataRecord currentRow = speakers.get(position);
            // The full name is parsed as HTML to plain text, then passed through
            // TextFormatter.normalize before display.
            String nameToDisplay = StringUtils.getFullName(currentRow.getString("firstname"), currentRow.getString("name"));
            holder.nameView.setText(TextFormatter.normalize(Html.fromHtml(nameToDisplay).toString()));

        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        /**
         * Each holder installs its click listener once and reads getAdapterPosition when tapped,
         * so a recycled holder selects the row it currently shows.
         */
        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;

            SpeakerViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index is taken into the fragment's list, which is the same list the
                        // adapter was given, including any "all speakers" row.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        String speakerName = StringUtils.getFullName(selectedSpeaker.getString("firstname"), selectedSpeaker.getString("name"));
                        speakerNameView.setText(speakerName);
                        // A new dialog is built each time the list is opened.
                        speakerDialog.dismiss();
                    }
                });
                // Each row gets the same font and theme text color as the main form, on a
                // transparent background.
                nameView = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(nameView);
                ViewUtils.setTextColor(R.id.text_view_speaker_name, Strings.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);

            }
        }
    }


}
