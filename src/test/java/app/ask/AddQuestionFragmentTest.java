/*
 * Drives the ask-a-question screen in a Robolectric activity against the server started by serve,
 * with five speakers and their session links written to the app's database before each test. show
 * builds the screen's arguments and waits until the speaker row has settled. send presses the send
 * menu item and reads back any snackbar, and sent waits for the single question the server
 * received and returns its fields. view, text and shown read from the activity that show stores,
 * so each test calls show before touching views, and again to reopen the screen.
 */
package app.ask;

import static com.melvovio.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app74477447.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import session.FeatureFlags;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest {

    private StandInServer server;
    private TCActivity activity;
    private AddQuestionFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Speakers here come from the database rows written below, not from the server data, which
        // is empty.
        server = serve("");
        // Five columns per speaker. The tests expect s4, with 0 in the last column, never to be
        // offered, and s5, under event 2, to stay out of event 1's list unless it is passed as
        // speakerid.
        sql("INSERT INTO speakers VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                "s1", "1", "Zoe", "Adams", 1, "s2", "1", "Amy", "Brown", 1, "s3", "1", "bob", "adams", 1,
                "s4", "1", "No", "Qa", 0, "s5", "2", "Eve", "Other", 1);
        // Session x1 links s1 to s4, x2 only s2 and x3 only s4, so the tests see a choice, a
        // single fixed speaker and no speaker row.
        sql("INSERT INTO speaker_session VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)",
                "s1", "x1", "s2", "x1", "s3", "x1", "s4", "x1", "s2", "x2", "s4", "x3");
        // Signs in with id, first name, name and company; the guest tests sign out again with
        // signIn().
        signIn("7", "Dana", "Kim", "Acme");
    }

    /** Opens the screen for event 1 with the given string arguments; waits for the speakers. */
    private void show(boolean anonymous, String... args) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("eventid", "1");
        // The title carries HTML, which q1 expects the action bar to show as plain text.
        extras.putString("title", "Ask <b>now</b>");
        extras.putBoolean("anonymous", anonymous);
        // args are read two at a time as key then value, for example "sessionid", "x1".
        for (int i = 0; i < args.length; i += 2) {
            extras.putString(args[i], args[i + 1]);
        }
        fragment = screen(open(AddQuestionFragment.class, extras));
        activity = (TCActivity) fragment.getActivity();
        // For x3 the speaker row is hidden and the name never fills, so the wait also ends when
        // that row is not visible.
        waitFor(() -> text(R.id.tv_speaker_name).length() > 0 || !shown(R.id.rel_show_speakers));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Lets an earlier message go, presses the menu's send item and returns the message shown, or null. */
    private String send() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(9000));
        // Idling runs the click's main-thread work, so a validation snackbar is in place before
        // message reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return message();
    }

    private String message() {
        View bar = view(R.id.snackbar_text);
        // Null when no snackbar view is attached, as after a send that passes every check.
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private Map<String, String> sent() throws Exception {
        // Polls until exactly one question has arrived, since the send runs on a real background
        // thread.
        waitFor(() -> server.questions().size() == 1);
        return server.questions().get(0);
    }

    private List<TextView> speakerList() {
        view(R.id.iv_arrow_down).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each child of the dialog's list is taken as a TextView row; only rows that have been
        // laid out are read.
        ViewGroup list = dialog.findViewById(R.id.recycle_view_speakers);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((TextView) list.getChildAt(i));
        }
        return rows;
    }

    private List<String> names(List<TextView> rows) {
        List<String> names = new ArrayList<>();
        for (TextView row : rows) {
            names.add(row.getText().toString());
        }
        return names;
    }

    @Test
    public void q1SessionSpeakersWithAllSpeakersSelected() throws Exception {
        show(false, "sessionid", "x1");
        assertEquals("Ask now", activity.getSupportActionBar().getTitle().toString());
        // With several speakers on x1 the default choice is All speakers, and the arrow offers the
        // list.
        assertEquals("All speakers", text(R.id.tv_speaker_name));
        assertTrue(shown(R.id.iv_arrow_down));
    }

    @Test
    public void q1SpeakerRules() throws Exception {
        // The single speaker on x2 is chosen outright and no list is offered.
        show(false, "sessionid", "x2");
        assertEquals("Amy Brown", text(R.id.tv_speaker_name));
        assertFalse(shown(R.id.iv_arrow_down));

        // x3 links only s4, which is never offered, so the whole speaker row hides.
        show(false, "sessionid", "x3");
        assertFalse(shown(R.id.rel_show_speakers));

        // Without a session, every offered speaker of event 1 is listed.
        show(false);
        assertEquals("All speakers", text(R.id.tv_speaker_name));
        List<String> names = names(speakerList());
        assertEquals("All speakers", names.get(0));
        // The TreeSet sorts the three names by String order, uppercase before lowercase, so only
        // membership is checked here: s4 and s5 stay out.
        assertEquals(Arrays.asList("Amy Brown", "Zoe Adams", "bob adams"), new ArrayList<>(new TreeSet<>(names.subList(1, 4))));

        // An explicit speakerid wins over the session, even one from another event, and is sent as
        // given.
        show(false, "speakerid", "s5", "sessionid", "x1");
        assertEquals("Eve Other", text(R.id.tv_speaker_name));
        assertFalse(shown(R.id.iv_arrow_down));
        type(R.id.tv_question, "Q");
        send();
        assertEquals("s5", sent().get("speakerid"));
    }

    @Test
    public void q2ChooseSpeaker() throws Exception {
        show(false, "sessionid", "x1");
        List<TextView> rows = speakerList();
        // The test expects bob adams, then Zoe Adams, then Amy Brown after the All speakers row.
        assertEquals(Arrays.asList("All speakers", "bob adams", "Zoe Adams", "Amy Brown"), names(rows));
        // Row 2 is Zoe Adams, s1, and picking it also closes the dialog.
        rows.get(2).performClick();
        assertEquals("Zoe Adams", text(R.id.tv_speaker_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(R.id.tv_question, "Q");
        send();
        assertEquals("s1", sent().get("speakerid"));
    }

    @Test
    public void q3SendClosesOnSuccess() throws Exception {
        show(false, "sessionid", "x1");
        // Leading and trailing spaces are trimmed and the markup is escaped, giving Why
        // &lt;b&gt;?.
        type(R.id.tv_question, "  Why <b>? ");
        assertNull(send());
        Map<String, String> q = sent();
        assertEquals("1", q.get("eventid"));
        assertEquals("x1", q.get("sessionid"));
        assertEquals("Why &lt;b&gt;?", q.get("description"));
        assertEquals("0", q.get("anonymous"));
        assertEquals("7", q.get("registrant"));
        // With All speakers selected no speakerid is sent, and a signed-in user sends registrant
        // rather than askbyname.
        assertFalse(q.containsKey("speakerid") || q.containsKey("askbyname"));
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void aScreenOpenedAgainInTheActivityLoadsItsOwnSpeakers() throws Exception {
        show(false, "sessionid", "x1");
        type(R.id.tv_question, "Q");
        // Sends from the first screen without waiting, then replaces it with a new one on x2
        // before the reply comes.
        fragment.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(9000));
        // Copies the first screen's arguments, so only sessionid differs.
        Bundle extras = new Bundle(fragment.getArguments());
        extras.putString("sessionid", "x2");
        fragment = new AddQuestionFragment();
        fragment.setArguments(extras);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fragment).commitNow();
        waitFor(() -> text(R.id.tv_speaker_name).length() > 0);
        assertEquals("Amy Brown", text(R.id.tv_speaker_name));
        sent();
        // Gives the first screen's reply time to arrive on its real thread, then runs what it
        // posted; the activity must stay open because the screen that sent is gone.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void guestChecksInOrder() throws Exception {
        // signIn with no values clears the session, so the screen shows the name and company
        // inputs.
        signIn();
        show(false, "sessionid", "x2");
        assertFalse(shown(R.id.rel_attendee_detail));
        assertTrue(shown(R.id.rel_attendee_data_input));
        // The anonymous box shows only when the anonymous argument is true.
        assertFalse(shown(R.id.rel_attendee_anonynmous));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The network check comes before any field check: with no network the message is the
        // offline one, even though every field is empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No internet connection. Your question was not sent.", send());
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals("Please enter your name and company", send());
        // A name alone, padded with spaces, leaves only the company missing.
        type(R.id.et_name_attendee, " Ann ");
        assertEquals("Please enter your company", send());
        type(R.id.et_name_attendee, "");
        type(R.id.et_company_attendee, "Stark");
        assertEquals("Please enter your name", send());
        type(R.id.et_name_attendee, "Ann Lee");
        // Name and company pass before the question is checked, and nothing has reached the server
        // yet.
        assertEquals("Please enter a question", send());
        assertTrue(server.questions().isEmpty());
        type(R.id.tv_question, "Q");
        send();
        Map<String, String> q = sent();
        assertEquals("Ann Lee", q.get("askbyname"));
        assertEquals("Stark", q.get("askbycompany"));
        // x2's single speaker is sent as speakerid, and a guest's registrant is the empty string.
        assertEquals("s2", q.get("speakerid"));
        assertEquals("", q.get("registrant"));
        assertEquals("0", q.get("anonymous"));
    }

    @Test
    public void anonymousOnAndOff() throws Exception {
        signIn();
        // x3 has no offered speaker, so the question goes without speakerid.
        show(true, "sessionid", "x3");
        assertTrue(shown(R.id.rel_attendee_anonynmous));
        ImageView box = (ImageView) view(R.id.image_button_checked_anonymous);
        // Checking the box marks both fields optional; unchecking restores the required labels and
        // checks.
        box.performClick();
        assertEquals("Name (optional)", text(R.id.tv_label_name));
        assertEquals("Company (optional)", text(R.id.tv_label_company));
        box.performClick();
        assertEquals("Name", text(R.id.tv_label_name));
        type(R.id.tv_question, "Q");
        assertEquals("Please enter your name and company", send());
        // With the box checked again, an empty name and company pass and no askbyname is sent.
        box.performClick();
        send();
        Map<String, String> q = sent();
        assertEquals("1", q.get("anonymous"));
        assertFalse(q.containsKey("askbyname") || q.containsKey("speakerid"));

        // Signed in, the input fields hide, but an anonymous question still carries the registrant
        // and the profile's company.
        signIn("7", "Dana", "Kim", "Acme");
        show(true, "sessionid", "x3");
        assertFalse(shown(R.id.rel_attendee_data_input));
        view(R.id.image_button_checked_anonymous).performClick();
        type(R.id.tv_question, "Q2");
        send();
        waitFor(() -> server.questions().size() == 2);
        q = server.questions().get(1);
        assertEquals("1", q.get("anonymous"));
        assertEquals("7", q.get("registrant"));
        assertEquals("Acme", q.get("askbycompany"));
    }

    @Test
    public void serverErrorShowsAndAllowsRetry() throws Exception {
        show(false, "sessionid", "x2");
        type(R.id.tv_question, "Q");
        // Stopping the server makes the send fail with the generic error and leaves the screen
        // open for another try.
        server.stop();
        send();
        waitFor(() -> "Something went wrong".equals(message()));
        assertFalse(activity.isFinishing());

        server = serve("");
        // Signing out while the screen keeps its signed-in layout leaves no name, and the send is
        // expected to show the name message instead of closing.
        signIn();
        send();
        waitFor(() -> "A name is needed for a question that is not anonymous.".equals(message()));
        assertFalse(activity.isFinishing());

        // Signing in again makes the same question go through with registrant 7 and close the
        // screen.
        signIn("7", "Dana", "Kim", "Acme");
        send();
        assertEquals("7", sent().get("registrant"));
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void q4SignedInHeader() throws Exception {
        // With a company, both the name and company lines show and the centred name hides; the
        // initials come from the first letters of first name and name.
        show(false);
        assertEquals("Dana Kim", text(R.id.tv_name_attendee));
        assertEquals("Acme", text(R.id.tv_company_name_attendee));
        assertFalse(shown(R.id.tv_questioner_name_center) || shown(R.id.rel_attendee_data_input));
        assertEquals("DK", text(R.id.tv_profile_initial));
        assertFalse(shown(R.id.rounded_image_attendee));

        // Without a company only the centred name shows.
        signIn("7", "Dana", "Kim");
        show(false);
        assertEquals("Dana Kim", text(R.id.tv_questioner_name_center));
        assertFalse(shown(R.id.tv_name_attendee) || shown(R.id.tv_company_name_attendee));

        // photo adds imageurl to the current session, and a reachable image replaces the initials.
        photo(server.baseUrl() + "images/dana.png");
        show(false);
        ImageView pic = (ImageView) view(R.id.rounded_image_attendee);
        waitFor(() -> pic.getDrawable() != null);
        assertTrue(shown(R.id.rounded_image_attendee));
        assertFalse(shown(R.id.tv_profile_initial));

        // A url the server does not serve falls back to the initials once the load fails.
        photo(server.baseUrl() + "missing");
        show(false);
        waitFor(() -> shown(R.id.tv_profile_initial));
        assertEquals("DK", text(R.id.tv_profile_initial));
        assertFalse(shown(R.id.rounded_image_attendee));
    }

    private void photo(String url) {
        // Unlike signIn, this edit does not clear the session, so the signed-in user stays, and
        // FeatureFlags is reloaded from it as signIn does.
        TCApplication.context.getSharedPreferences("session", 0).edit().putString("imageurl", url).commit();
        FeatureFlags.load(TCApplication.context);
    }
}
