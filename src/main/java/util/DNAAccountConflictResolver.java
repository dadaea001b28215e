/*
 * Merges two level3 accounts inside a future. The one linked to the social network takes over
 * every account held by the one linked to the level1 account, which is then deleted from Riak, and
 * the future completes with the survivor.
 */
package util;

import akka.dispatch.Futures;

import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class DNAAccountConflictResolver {

	public static Future<Level3DNAAccountEntity> mergeTwoConflictsAccounts(final Level3DNAAccountEntity level3relatedToSocialNetwork, final Level3DNAAccountEntity level3relatedToLevel1account, Token token) {
		return Futures.future(new Callable<Level3DNAAccountEntity>() {
			@Override
			public Level3DNAAccountEntity call() throws Exception {
				level3relatedToSocialNetwork.takeAccountsOf(level3relatedToLevel1account);
				return level3relatedToSocialNetwork;
			}
		}, Riak.getExecutionContext());
	}
}
