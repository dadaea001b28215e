/*
 * Groups level1 and level2 accounts under one level3 record, keyed by a random UUID in the Riak
 * bucket level3accounts. That record lists the ids it holds, and each held account stores the
 * level3 id back. Every change goes through hold, which appends an id, sets the back link and
 * stores that account, and each change ends with a store of the level3 record. create,
 * attachLevel1Account and updateWithSocialNetwork do this inside a future on Riak's execution
 * context, and that future completes with this same instance; takeAccountsOf does it on the
 * calling thread.
 */
package entities.common;

import akka.dispatch.Futures;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import identity.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class Level3DNAAccountEntity {

	static final String BUCKET = "level3accounts";

	private String level3DNAAccountId;
	private List<String> level1AccountIds = new ArrayList<>();
	private List<String> level2AccountIds = new ArrayList<>();

	public static Future<Level3DNAAccountEntity> create(UserState userState, Level1AccountEntity level1Account, Level2Account level2Account, Token token) {
		Level3DNAAccountEntity level3Account = new Level3DNAAccountEntity();
		level3Account.level3DNAAccountId = UUID.randomUUID().toString();
		return level3Account.holdAndStore(level1Account, level2Account);
	}

	public static Future<Level3DNAAccountEntity> fetch(final String level3DNAAccountId, Token token) {
		return Futures.future(new Callable<Level3DNAAccountEntity>() {
			@Override
			public Level3DNAAccountEntity call() throws Exception {
				// Completes with null, not a failure, when the key answers 404.
				return Riak.fetch(BUCKET, level3DNAAccountId, Level3DNAAccountEntity.class);
			}
		}, Riak.getExecutionContext());
	}

	public Future<Level3DNAAccountEntity> attachLevel1Account(Level1AccountEntity level1Account, Token token) {
		return holdAndStore(level1Account, null);
	}

	public Future<Level3DNAAccountEntity> updateWithSocialNetwork(UserState userState, Level2Account level2Account, Token token) {
		return holdAndStore(null, level2Account);
	}

	public String getLevel3DNAAccountId() {
		return level3DNAAccountId;
	}

	public void takeAccountsOf(Level3DNAAccountEntity otherLevel3Account) throws IOException {
		// Each held account is fetched again, so its currently stored state gets this level3 id.
		// The other level3 record is deleted only after this one is stored.
		for(String level1AccountId : otherLevel3Account.level1AccountIds) {
			hold(Riak.fetch(Level1AccountEntity.BUCKET, level1AccountId, Level1AccountEntity.class));
		}
		for(String level2AccountId : otherLevel3Account.level2AccountIds) {
			hold(Riak.fetch(Level2AccountEntity.BUCKET, level2AccountId, Level2AccountEntity.class));
		}
		Riak.store(BUCKET, level3DNAAccountId, this);
		Riak.delete(BUCKET, otherLevel3Account.level3DNAAccountId);
	}

	private Future<Level3DNAAccountEntity> holdAndStore(final Level1AccountEntity level1Account, final Level2Account level2Account) {
		return Futures.future(new Callable<Level3DNAAccountEntity>() {
			@Override
			public Level3DNAAccountEntity call() throws Exception {
				if(level1Account != null) {
					hold(level1Account);
				}
				if(level2Account != null) {
					// A Level2Account that is not a Level2AccountEntity throws ClassCastException
					// here, failing the future after any level1 account was already stored.
					hold((Level2AccountEntity) level2Account);
				}
				Riak.store(BUCKET, level3DNAAccountId, Level3DNAAccountEntity.this);
				return Level3DNAAccountEntity.this;
			}
		}, Riak.getExecutionContext());
	}

	private void hold(Level1AccountEntity level1Account) throws IOException {
		// Ids are appended unchecked, so holding an account that is already listed lists it twice.
		level1AccountIds.add(level1Account.level1AccountId);
		level1Account.level3DNAAccountId = level3DNAAccountId;
		Riak.store(Level1AccountEntity.BUCKET, level1Account.level1AccountId, level1Account);
	}

	private void hold(Level2AccountEntity level2Account) throws IOException {
		level2AccountIds.add(level2Account.level2AccountId);
		level2Account.level3DNAAccountId = level3DNAAccountId;
		Riak.store(Level2AccountEntity.BUCKET, level2Account.level2AccountId, level2Account);
	}
}
