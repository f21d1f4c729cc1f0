/*
 * Robolectric tests of the public chat API against a test server. Calls made before the chat opens
 * are queued. openChat then loads a session, and the tests read the requests the server stored for
 * that session through awaitRequest, requests and hasType. The tests cover configuration and
 * tokens, user and session data, segment overwrite, the serialization of shown messages, open and
 * close events, helpdesk requests, callbacks and forwarding, and session reset.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.storage.Storage;

public class CrispSessionTest extends HostTestBase {

    @Test
    public void configureStoresTheWebsiteAndTokenThatReachTheServer() throws JSONException {
        Crisp.configure(context, "website-1", "token-1");
        Crisp.setUserNickname("Queued for website 1");
        // Configuring a different website discards the nickname queued for website-1, which is why
        // no user:nickname:set request appears.
        Crisp.configure(context, "website-2");
        Crisp.setTokenID(context, "token-2");
        // While suspended, the website-3 configure and the token-3 call have no effect, so the
        // join still carries website-2 and token-2.
        Crisp.suspend();
        Crisp.configure(context, "website-3", "token-3");
        Crisp.setTokenID(context, "token-3");
        Crisp.resume();
        openChat();

        final JSONObject join = awaitRequest("session:join");
        assertEquals("website-2", join.getString("website_id"));
        assertEquals("token-2", join.getString("token_id"));
        assertFalse(hasType(requests(), "user:nickname:set"));
    }

    @Test
    public void configureResetsTheTokenOnlyWhenAsked() {
        Crisp.configure(context, "website", "token");
        // A configure with false keeps the token stored by the first call, and a configure with
        // true clears it to null.
        Crisp.configure(context, "website", false);
        assertEquals("token", Storage.getInstance(context).getTokenId());
        Crisp.configure(context, "website", true);
        assertNull(Storage.getInstance(context).getTokenId());
    }

    @Test
    public void userDataIsQueuedThenSentWhenTheSessionLoads() throws JSONException {
        Crisp.configure(context, "website");
        // Each setter returns whether the value passed validation. An unparsable URL, an email
        // without a domain or a phone without digits returns false, and the earlier valid value is
        // the one sent.
        assertTrue(Crisp.setUserAvatar("https://example.com/avatar.png"));
        assertFalse(Crisp.setUserAvatar("not a url"));
        Crisp.setUserCompany(new Company("Acme"));
        assertTrue(Crisp.setUserEmail("ann@example.com"));
        assertFalse(Crisp.setUserEmail("ann@"));
        Crisp.setUserNickname("Ann");
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        assertFalse(Crisp.setUserPhone("call me"));
        openChat();

        assertEquals("https://example.com/avatar.png", awaitRequest("user:avatar:set").getString("value"));
        assertEquals("Acme", awaitRequest("user:company:set").getJSONObject("value").getString("name"));
        assertEquals("ann@example.com", awaitRequest("user:email:set").getString("value"));
        assertEquals("Ann", awaitRequest("user:nickname:set").getString("value"));
        assertEquals("+33 6 12 34 56 78", awaitRequest("user:phone:set").getString("value"));

        // Once the session is loaded, null is rejected as an email, and a valid value reaches the
        // server without any queueing step.
        assertFalse(Crisp.setUserEmail(null));
        assertTrue(Crisp.setUserEmail("bob@example.com"));
        await(() -> server.getRequests(sessionId()).stream()
                .anyMatch(request -> request.toString().contains("bob@example.com")));
    }

    @Test
    public void sessionDataIsQueuedThenSentWhenTheSessionLoads() throws JSONException {
        Crisp.configure(context, "website");
        Crisp.setSessionBool("vip", true);
        Crisp.setSessionInt("orders", 3);
        Crisp.setSessionString("plan", "free");
        // Later data for the same key replaces earlier data, so "plan" is sent as null. Segments
        // from both calls are merged in order with overwrite false, and events are sent as an
        // array of objects.
        Crisp.setSessionString("plan", null);
        Crisp.setSessionSegment("a");
        Crisp.setSessionSegments(Arrays.asList("b", "c"));
        Crisp.pushSessionEvent(new SessionEvent("signup"));
        openChat();

        assertEquals(json("{\"vip\":true,\"orders\":3,\"plan\":null}").toString(),
                awaitRequest("session:data:set").getJSONObject("value").toString());
        assertEquals(json("{\"segments\":[\"a\",\"b\",\"c\"],\"overwrite\":false}").toString(),
                awaitRequest("session:segments:set").getJSONObject("value").toString());
        assertEquals("[{\"name\":\"signup\"}]", awaitRequest("session:events:push").getJSONArray("value").toString());
    }

    @Test
    public void anOverwriteReplacesTheQueuedSegmentsAndLaterOnesAreAdded() throws JSONException {
        Crisp.configure(context, "website");
        // Passing true overwrites: "dropped" is discarded and "kept" replaces it with overwrite
        // set. The later "added" is appended without clearing that flag.
        Crisp.setSessionSegment("dropped");
        Crisp.setSessionSegment("kept", true);
        Crisp.setSessionSegment("added");
        openChat();

        assertEquals(json("{\"segments\":[\"kept\",\"added\"],\"overwrite\":true}").toString(),
                awaitRequest("session:segments:set").getJSONObject("value").toString());
    }

    @Test
    public void valuesRefusedWithoutAJoinedSessionStayQueued() throws JSONException {
        Crisp.configure(context, "website");
        Crisp.setUserNickname("Ann");
        Crisp.setSessionInt("orders", 3);
        Crisp.setSessionSegment("kept");
        Crisp.pushSessionEvent(new SessionEvent("dropped"));
        // loadSession with a session id that was never joined is refused. The nickname, data and
        // segment queued before it are still sent once the chat opens, but the pushed event is
        // not.
        Crisp.loadSession("not-joined");
        Crisp.resume();
        openChat();

        assertEquals("Ann", awaitRequest("user:nickname:set").getString("value"));
        assertEquals(3, awaitRequest("session:data:set").getJSONObject("value").getInt("orders"));
        awaitRequest("session:segments:set");
        assertFalse(hasType(requests(), "session:events:push"));
    }

    @Test
    public void shownMessagesAreWrittenThroughTheirSerializedNames() throws JSONException {
        Crisp.configure(context, "website");
        final CarouselContent.Target.Action open = new CarouselContent.Target.Action("Open", "https://example.com");
        final PickerContent.Choice.Action link = new PickerContent.Choice.Action(
                PickerContent.Choice.Action.Type.LINK, "https://example.com/yes");
        // Each content type is written under its wire names. For example, the GIF becomes type
        // "image/gif" with its url, the audio adds duration 7, and the field's third argument goes
        // under "explain".
        Crisp.showMessage(AnimationContent.gif("https://example.com/a.gif"));
        Crisp.showMessage(new AudioContent("https://example.com/a.mp3", "audio/mpeg", 7));
        Crisp.showMessage(new CarouselContent("Pick", Collections.singletonList(
                new CarouselContent.Target.Builder("Card", "About", Collections.singletonList(open)).build())));
        Crisp.showMessage(new FieldContent.Builder("email", "Your e-mail", "you@example.com").setRequired(true).build());
        Crisp.showMessage(new PickerContent.Builder("answer", "Yes?", Collections.singletonList(
                new PickerContent.Choice.Builder("yes", "Yes").setSelected(true).setAction(link).build())).build());
        openChat();

        // The picker was built without setRequired, so its entry carries "required":false.
        assertEquals(new JSONArray("[{\"type\":\"image/gif\",\"url\":\"https://example.com/a.gif\"},"
                        + "{\"type\":\"audio/mpeg\",\"url\":\"https://example.com/a.mp3\",\"duration\":7},"
                        + "{\"text\":\"Pick\",\"targets\":[{\"title\":\"Card\",\"description\":\"About\","
                        + "\"actions\":[{\"label\":\"Open\",\"url\":\"https://example.com\"}]}]},"
                        + "{\"id\":\"email\",\"text\":\"Your e-mail\",\"explain\":\"you@example.com\",\"required\":true},"
                        + "{\"id\":\"answer\",\"text\":\"Yes?\",\"choices\":[{\"value\":\"yes\",\"label\":\"Yes\","
                        + "\"selected\":true,\"action\":{\"type\":\"link\",\"target\":\"https://example.com/yes\"}}],"
                        + "\"required\":false}]").toString(),
                awaitRequest("message:show").getJSONArray("value").toString());
    }

    @Test
    public void openingTheChatboxLoadsTheSessionAndClosingItFiresOnce() {
        Crisp.configure(context, "website");
        // Opening the chatbox records one "opened" event and stores the joined session, and
        // destroying the activity records "closed".
        final ActivityController<ChatActivity> chat = openChat();
        assertEquals(Arrays.asList("opened"), app.events);
        assertEquals(sessionId(), Crisp.getSessionIdentifier(context));
        assertEquals(sessionId(), Storage.getInstance(context).getSessionJoinedEvent().getSessionId());
        chat.destroy();
        assertEquals(Arrays.asList("opened", "closed"), app.events);

        final ActivityController<ChatActivity> again = Robolectric.buildActivity(ChatActivity.class).setup();
        // closeChat finishes a chat screen that was started directly rather than through openChat,
        // and destroying it adds a second opened/closed pair.
        Crisp.closeChat(context);
        assertTrue(again.get().isFinishing());
        again.destroy();
        assertEquals(Arrays.asList("opened", "closed", "opened", "closed"), app.events);
    }

    @Test
    public void helpdeskWaitsForTheOpenChatAndSettings() throws JSONException {
        Crisp.configure(context, "website");
        // A helpdesk article requested before the chat opens is sent after opening, with the
        // website, locale, search query and result id in its article object.
        Crisp.openHelpdeskArticle(context, "website", "en", "refund", "result-1");
        openChat();

        final JSONObject article = awaitRequest("helpdesk:article:open").getJSONObject("article");
        assertEquals(json("{\"website_id\":\"website\",\"locale\":\"en\",\"search_query\":\"refund\","
                + "\"search_result_id\":\"result-1\"}").toString(), article.toString());
        Crisp.searchHelpdesk(context);
        awaitRequest("helpdesk:search");
    }

    @Test
    public void helpdeskRequestsAreDroppedWhenSettingsDisableIt() throws Exception {
        server.close();
        // The server is restarted through startServer(false). With that server, neither helpdesk
        // request reaches the session, whether it was queued before opening or made after.
        startServer(false);
        Crisp.configure(context, "website");
        Crisp.searchHelpdesk(context);
        openChat();
        Crisp.openHelpdeskArticle(context, "website", "en");

        final List<JSONObject> requests = requests();
        assertFalse(hasType(requests, "helpdesk:search"));
        assertFalse(hasType(requests, "helpdesk:article:open"));
    }

    @Test
    public void callbacksAreRegisteredOnceAndForwardingNeedsALoadedSession() {
        Crisp.configure(context, "website");
        Crisp.addCallback(app);
        final Message sent = new Message(AnimationContent.gif("https://example.com/a.gif"));
        // Messages notified before any session exists still reach the registered callback in
        // order, so app records two messages, the sent one first.
        Crisp.notifyMessageSent(sent);
        Crisp.notifyMessageReceived(sent);
        assertEquals(2, app.messages.size());
        assertSame(sent, app.messages.get(0));
        Crisp.forwardToSession("before");
        // This callback removes itself inside its own onSessionLoaded, and it must still have
        // recorded exactly one session.
        final Recorder once = new Recorder() {
            @Override
            public void onSessionLoaded(final String sessionId) {
                super.onSessionLoaded(sessionId);
                Crisp.removeCallback(this);
            }
        };
        Crisp.addCallback(once);
        openChat();
        assertEquals(1, once.sessions.size());
        // While app is removed, notifyMessageSent does not reach it, so its count stays at 2 after
        // it is added again.
        Crisp.removeCallback(app);
        Crisp.notifyMessageSent(sent);
        Crisp.addCallback(app);
        assertEquals(2, app.messages.size());

        final List<JSONObject> requests = requests();
        // Exactly one stored request mentions forward, coming from the single forwardToSession
        // call made before the session loaded.
        assertEquals(1, requests.stream().filter(request -> request.toString().contains("forward")).count());
    }

    @Test
    public void resetOnALoadedSessionGivesANewSession() {
        Crisp.configure(context, "website");
        openChat();
        final String first = sessionId();
        // A reset on a loaded session makes the app see a second session load, with a new id that
        // getSessionIdentifier also returns.
        Crisp.resetChatSession(context);
        await(() -> app.sessions.size() == 2);
        assertNotEquals(first, sessionId());
        assertEquals(sessionId(), Crisp.getSessionIdentifier(context));
    }

    @Test
    public void resetOnAnUnloadedSessionRejoinsThenClearsIt() throws Exception {
        Crisp.configure(context, "website");
        openChat();
        final String stored = sessionId();
        final Storage storage = Storage.getInstance(context);
        Crisp.resume();
        Crisp.setUserNickname("Dropped by the reset");
        // The wait ends once the stored joined session is null and the server holds three
        // session:join requests for the old session id.
        Crisp.resetChatSession(context);
        await(() -> storage.getSessionJoinedEvent() == null);
        await(() -> server.getRequests(stored).stream()
                .filter(request -> request.optString("type").equals("session:join")).count() == 3);

        // A second reset, with nothing stored, leaves both the stored session and the identifier
        // null.
        Crisp.resetChatSession(context);
        assertNull(storage.getSessionJoinedEvent());
        assertNull(Crisp.getSessionIdentifier(context));
    }

    @Test
    public void resetClearsTheStoredSessionWhenTheServerIsUnreachable() throws Exception {
        Crisp.configure(context, "website");
        openChat();
        Crisp.resume();
        // With the server closed, the reset still clears the stored joined session.
        server.close();
        Crisp.resetChatSession(context);
        await(() -> Storage.getInstance(context).getSessionJoinedEvent() == null);
    }
}
