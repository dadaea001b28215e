/*
 * Keeps one level1 account per token account id in the Riak bucket level1accounts. It is created
 * on first fetch with no level3 link, and Level3DNAAccountEntity later sets and stores that link
 * through the package-private fields.
 */
package entities.common;

import akka.dispatch.Futures;

import identity.Token;

import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class Level1AccountEntity {

	static final String BUCKET = "level1accounts";

	String level1AccountId;
	String level3DNAAccountId;

	public static Future<Level1AccountEntity> fetchOrCreate(final Token token) {
		return Futures.future(new Callable<Level1AccountEntity>() {
			@Override
			public Level1AccountEntity call() throws Exception {
				Level1AccountEntity level1Account = Riak.fetch(BUCKET, token.getAccountId(), Level1AccountEntity.class);
				// Riak.fetch gives null only on a 404, so an id seen for the first time is stored
				// at once, before the future completes.
				if(level1Account == null) {
					level1Account = new Level1AccountEntity();
					level1Account.level1AccountId = token.getAccountId();
					Riak.store(BUCKET, level1Account.level1AccountId, level1Account);
				}
				return level1Account;
			}
		}, Riak.getExecutionContext());
	}

	public String getLevel3DNAAccountId() {
		return level3DNAAccountId;
	}
}
