/*
 * Checks registerSocialNetwork end to end against HTTP servers started on free ports before each
 * test. One is an in-memory Riak-style store, new and so empty for every test. The other is a user
 * endpoint answering for both networks from users.properties, where the tests expect token-ann to
 * name user 1001 and token-bob user 1002. Assertions read stored records as plain maps by the
 * entities' field names.
 */
package util;

import static constants.SocialNetworks.*;
import static org.junit.Assert.*;

import constants.SocialNetworks;

import exceptions.ServiceException;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import riak.Riak;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import standins.RiakStandIn;
import standins.SocialNetworkStandIn;

public class SocialNetworkServiceTest {

	@Before
	public void startStandInsWithEmptyRiak() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// before the properties redirect Riak and both networks.
		System.setProperty("riak.url", "http://localhost:" + RiakStandIn.start(0).getAddress().getPort());
		String socialNetworkUrl = "http://localhost:" + SocialNetworkStandIn.start(0, "stubs/standins/users.properties").getAddress().getPort();
		System.setProperty("socialnetwork.FACEBOOK.url", socialNetworkUrl);
		System.setProperty("socialnetwork.GOOGLE.url", socialNetworkUrl);
	}

	private static String register(String accountId, SocialNetworks socialNetwork, String accessToken, String numberOfSecondsUntilTokenExpire) throws Exception {
		// Waits at most 10 seconds. Await.result rethrows the future's own failure, which lets
		// assertThrows see NumberFormatException or ServiceException.
		return Await.result(SocialNetworkService.registerSocialNetwork(accessToken, numberOfSecondsUntilTokenExpire, socialNetwork, new Token(accountId)), Duration.create(10, TimeUnit.SECONDS)).getLevel3DNAAccountId();
	}

	private static void assertHolds(String level3DNAAccountId, String level1AccountId, String level2AccountId) throws Exception {
		// Checks the link both ways: the level3 record lists both ids, and each account record
		// names that level3 id back.
		Map<?, ?> level3Account = Riak.fetch("level3accounts", level3DNAAccountId, Map.class);
		assertTrue(((List<?>) level3Account.get("level1AccountIds")).contains(level1AccountId));
		assertTrue(((List<?>) level3Account.get("level2AccountIds")).contains(level2AccountId));
		assertEquals(level3DNAAccountId, Riak.fetch("level1accounts", level1AccountId, Map.class).get("level3DNAAccountId"));
		assertEquals(level3DNAAccountId, Riak.fetch("level2accounts", level2AccountId, Map.class).get("level3DNAAccountId"));
	}

	@Test
	public void newPairGetsNewLevel3TheSameOneOnRepeatAndANewOneOnceItIsGone() throws Exception {
		String level3DNAAccountId = register("ann", FACEBOOK, "token-ann", "3600");
		assertHolds(level3DNAAccountId, "ann", "FACEBOOK_1001");
		assertEquals(level3DNAAccountId, register("ann", FACEBOOK, "token-ann", "60"));
		// Expiry 3600 stored about an hour ahead, so staying below now plus 120,000 ms shows that
		// the repeat with 60 seconds rewrote it.
		assertTrue(((Number) Riak.fetch("level2accounts", "FACEBOOK_1001", Map.class).get("accessTokenExpiresAtMillis")).longValue() < System.currentTimeMillis() + 120000);
		// Once the level3 record is deleted while the accounts still link to it, registering again
		// must give a level3 record holding both accounts.
		Riak.delete("level3accounts", level3DNAAccountId);
		assertHolds(register("ann", FACEBOOK, "token-ann", "3600"), "ann", "FACEBOOK_1001");
	}

	@Test
	public void newTokenJoinsLevel3OfLinkedLoginAndNewLoginJoinsLevel3OfLinkedToken() throws Exception {
		String level3DNAAccountId = register("ann", FACEBOOK, "token-ann", "3600");
		// bob signing in with ann's token joins ann's level3 account, and ann signing in with
		// GOOGLE joins it as GOOGLE_1001.
		assertEquals(level3DNAAccountId, register("bob", FACEBOOK, "token-ann", "3600"));
		assertHolds(level3DNAAccountId, "bob", "FACEBOOK_1001");
		assertEquals(level3DNAAccountId, register("ann", GOOGLE, "token-ann", "3600"));
		assertHolds(level3DNAAccountId, "ann", "GOOGLE_1001");
	}

	@Test
	public void twoLevel3AccountsAreMergedIntoTheSocialNetworksOne() throws Exception {
		String level3OfSocialNetwork = register("ann", FACEBOOK, "token-ann", "3600");
		String level3OfLevel1 = register("bob", FACEBOOK, "token-bob", "3600");
		// bob already has his own level3 when he uses ann's token, so the two merge into the
		// level3 of FACEBOOK_1001 and bob's former record is deleted.
		assertEquals(level3OfSocialNetwork, register("bob", FACEBOOK, "token-ann", "3600"));
		assertHolds(level3OfSocialNetwork, "bob", "FACEBOOK_1002");
		assertNull(Riak.fetch("level3accounts", level3OfLevel1, Map.class));
	}

	@Test
	public void expiryThatIsNoNumberAndRefusedAccessTokenFailTheFuture() {
		assertThrows(NumberFormatException.class, () -> register("ann", FACEBOOK, "token-ann", "an hour"));
		assertThrows(ServiceException.class, () -> register("ann", GOOGLE, "unknown-token", "3600"));
	}
}
