/*
 * Checks the rules that sharing rests on. The first test covers how a Share combines its stored
 * link, a ReferralCode, a host and a path into a share URL. The second covers how the StatsTracker
 * issues and parses referral codes, how the event serializer writes codes, links and shares, and
 * how SharingManager stores shares. The second test starts Garlador through GarladorTestBase's
 * launch and LINK, and reaches SharingManager by reflection, so it depends on the private field
 * names "instance" and "sharingManager".
 */
package co.garlador.garlador;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The rules the sharing jobs rest on: share links, referral codes and stored shares.
 */
public class ShareRulesTest extends GarladorTestBase {

    @Test
    public void shareLinkKeepsPathQueryAndFragmentAndAddsTheCode() {
        ReferralCode code = new ReferralCode("u1", "s1", null);
        // Host "other" is replaced by "h" and "p" is put in front of the old path. The query keeps
        // its percent-encoding, "_m=u1.s1" is appended after it, and the fragment "#top" stays at
        // the end.
        assertEquals("https://h/p/level/3?name=Tom%20%26%20Jerry&_m=u1.s1#top",
                new Share(Uri.parse("https://other/level/3?name=Tom%20%26%20Jerry#top")).buildShareUrl(code, "h", "p").toString());
        // A relative link "level" becomes a path segment after "p", and "_m" is the only query
        // parameter.
        assertEquals("https://h/p/level?_m=u1.s1", new Share(Uri.parse("level")).buildShareUrl(code, "h", "p").toString());
        // With no link and a code without a user id, no "_m" parameter is added at all.
        assertEquals("https://h/p", new Share(null).buildShareUrl(new ReferralCode(null, "s1", null), "h", "p").toString());
    }

    @Test
    public void referralCodesRoundTripAndStoredSharesNeedOne() throws Exception {
        Garlador.start(launch().get(), LINK);
        StatsTracker tracker = Garlador.getStatsTracker();
        // The stored link carries only a user id, "u5". The next code takes its user id from that
        // link and gets a fresh share id.
        tracker.storeReferralLink("https://h/play?_m=u5");
        ReferralCode next = tracker.nextReferralCode();
        // getLatest must hand back the very instance nextReferralCode returned, not an equal copy.
        assertSame(next, tracker.getLatest().getReferralCode());
        assertEquals("u5", next.getUserId());
        // A code's toString, "userId.shareId", parses back to the same user and share id.
        ReferralCode back = tracker.getReferralCode(next.toString());
        assertEquals("u5", back.getUserId());
        assertEquals(next.getShareId(), back.getShareId());
        // A null string, a string with no dot, an empty user id and an empty share id each give
        // null.
        for (String notACode : new String[] {null, "u5", ".s1", "u5."}) {
            assertNull(tracker.getReferralCode(notACode));
        }

        EventSerializer gson = Utils.createEventSerializer(RuntimeEnvironment.getApplication());
        // A ReferralCode is written as a bare JSON string, not as an object.
        assertEquals("\"u5.s1\"", gson.serialize(new ReferralCode("u5", "s1", null)));
        assertEquals("u5.s1", gson.<ReferralCode>deserialize("\"u5.s1\"", ReferralCode.class).toString());
        assertNull(gson.deserialize(gson.serialize((Uri) null), Uri.class));
        // A share's "id" holds the full code, and getShareId returns the part after the dot. Null
        // dates stay null.
        Share bare = gson.deserialize("{\"id\":\"u5.s1\",\"createdAt\":null,\"updatedAt\":null}", Share.class);
        assertEquals("s1", bare.getShareId());
        assertNull(bare.getUpdatedAt());

        SharingManager sharing = (SharingManager) get(Garlador.class, get(Garlador.class, null, "instance"), "sharingManager");
        Map<String, String> expected = new HashMap<>();
        // The share ids become "s-u7" and "s-null", since concatenating a null user gives "null".
        // This covers a code with no user.
        for (String user : new String[] {"u7", null}) {
            Share share = new Share();
            share.setReferralCode(new ReferralCode(user, "s-" + user, null));
            sharing.saveShare(share);
            expected.put("s-" + user, share.getReferralCode().toString());
        }
        // This share has no referral code, and the count of 2 below expects it not to be stored.
        sharing.saveShare(new Share());
        List<List<Share>> synced = new java.util.Vector<>();
        // getShares returns the stored list at once and hands a later update to the callback.
        List<Share> stored = Garlador.getShares(synced::add);
        assertEquals(2, stored.size());
        for (Share share : stored) assertEquals(expected.get(share.getShareId()), share.getReferralCode().toString());
        // The callback must run exactly once for this one call.
        await(() -> synced.size() == 1);
    }
}
