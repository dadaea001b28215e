/*
 * Keeps one level2 account per user state id, such as FACEBOOK_1001, in the Riak bucket
 * level2accounts. Each record holds the network's access token, its expiry in epoch milliseconds
 * and the level3 link, which Level3DNAAccountEntity sets through the package-private field.
 * updateAccessToken overwrites the token and expiry on this instance and stores the whole record
 * again.
 */
package entities.common;

import akka.dispatch.Futures;

import constants.SocialNetworks;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import riak.Riak;

import scala.concurrent.Future;

public class Level2AccountEntity implements Level2Account {

	static final String BUCKET = "level2accounts";

	String level2AccountId;
	private String socialNetworkUserId;
	private SocialNetworks socialNetwork;
	private String accessToken;
	private long accessTokenExpiresAtMillis;
	String level3DNAAccountId;

	public static Future<Level2Account> fetchOrCreate(final String socialNetworkUserId, final String userStateId, final SocialNetworks socialNetwork, final String accessToken, final long accessTokenExpiresAtMillis, Token token) {
		return Futures.future(new Callable<Level2Account>() {
			@Override
			public Level2Account call() throws Exception {
				Level2AccountEntity level2Account = Riak.fetch(BUCKET, userStateId, Level2AccountEntity.class);
				// An existing record is returned as stored, so the access token and expiry passed
				// here are not applied to it.
				if(level2Account == null) {
					level2Account = new Level2AccountEntity();
					level2Account.level2AccountId = userStateId;
					level2Account.socialNetworkUserId = socialNetworkUserId;
					level2Account.socialNetwork = socialNetwork;
					level2Account.accessToken = accessToken;
					level2Account.accessTokenExpiresAtMillis = accessTokenExpiresAtMillis;
					Riak.store(BUCKET, userStateId, level2Account);
				}
				return level2Account;
			}
		}, Riak.getExecutionContext());
	}

	@Override
	public Future<Level2Account> updateAccessToken(final String newAccessToken, final String numberOfSecondsUntilTokenExpire, Token token) {
		return Futures.future(new Callable<Level2Account>() {
			@Override
			public Level2Account call() throws Exception {
				// Seconds count from now: "3600" at epoch millisecond 1,000,000 gives 4,600,000.
				// Text that is no integer throws NumberFormatException, which fails the future
				// before anything changes.
				accessTokenExpiresAtMillis = DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis();
				accessToken = newAccessToken;
				Riak.store(BUCKET, level2AccountId, Level2AccountEntity.this);
				return Level2AccountEntity.this;
			}
		}, Riak.getExecutionContext());
	}

	@Override
	public String getLevel3DNAAccountId() {
		return level3DNAAccountId;
	}
}
