/*
 * Links a social-network login to a three-level account structure without blocking, with every
 * step scheduled on Riak's execution context. registerSocialNetwork runs three chained stages: it
 * builds a user state from the access token, fetches or creates the level-2 account and refreshes
 * its token, then fetches or creates the level-1 account for the caller's token. Each stage hands
 * a Bundle forward and fills in more of its fields, including any level-3 account that the level-2
 * or level-1 account points to. The last step compares those two possible level-3 accounts and
 * then creates, attaches, reuses or merges. Each stage times itself with a JAMon monitor that
 * stops when its future finishes, whether it succeeds or fails.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import riak.Riak;

import scala.concurrent.Future;

public class SocialNetworkService {

	/**
	 * Resolves to the single level-3 account now tied to both this social network identity and the
	 * token's level-1 account. A failure in any stage, such as a non-numeric expiry string, fails
	 * the returned future instead of throwing to the caller.
	 */
	public static Future<Level3DNAAccountEntity> registerSocialNetwork(String socialNetworkAccessToken, String numberOfSecondsUntilTokenExpire, SocialNetworks socialNetwork, Token token) {

		final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.registerSocialNetwork");

		final Future<UserState> userStateFuture = UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(socialNetworkAccessToken, socialNetwork, token);

		final Future<Bundle> firstBundleFuture = findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(userStateFuture, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, token);

		// This stage consumes the first stage's future and copies its userState, level2Account and
		// level3relatedToSocialNetwork into a new Bundle, so it must run after the first stage.
		final Future<Bundle> completedBundleFuture = findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(firstBundleFuture, token);

		return completedBundleFuture.flatMap(new Mapper<Bundle, Future<Level3DNAAccountEntity>>() {
			@Override
			public Future<Level3DNAAccountEntity> apply(Bundle completedBundle) {

				// The branches follow the two level-3 slots: neither found means create one; only
				// the social one found means attach level-1; only the level-1 one found means
				// attach the social account.
				if(completedBundle.level3relatedToSocialNetwork == null && completedBundle.level3relatedToLevel1account == null) { //create new level3account and attach level2account and level1account

					return Level3DNAAccountEntity.create(completedBundle.userState, completedBundle.level1AccountEntity, completedBundle.level2Account, token);

				} else if(completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account == null) { //here you attach level1account into the level3account found through level2account

					return completedBundle.level3relatedToSocialNetwork.attachLevel1Account(completedBundle.level1AccountEntity, token);

				} else if(completedBundle.level3relatedToSocialNetwork == null && completedBundle.level3relatedToLevel1account != null) { //here you need to attach Level2Account to existing level3DNAAccountEntity

					return completedBundle.level3relatedToLevel1account.updateWithSocialNetwork(completedBundle.userState, completedBundle.level2Account, token);

				} else if(completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account != null && completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())) {

					return Futures.successful(completedBundle.level3relatedToSocialNetwork);

				} else if(completedBundle.level3relatedToSocialNetwork != null && completedBundle.level3relatedToLevel1account != null && !completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())) {

					return DNAAccountConflictResolver.mergeTwoConflictsAccounts(completedBundle.level3relatedToSocialNetwork, completedBundle.level3relatedToLevel1account, token);

				} else {
					// An exception thrown inside the mapper fails the returned future, and the
					// ServiceException carries the caller's account id.
					throw new ServiceException("Unable connect the network", token.getAccountId());
				}
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
			@Override
			public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
				monitor.stop();
			}
		}, Riak.getExecutionContext());

	}

	/**
	 * Produces a Bundle whose level-1 slots are always null; only userState, level2Account and
	 * level3relatedToSocialNetwork are filled here.
	 */
	private static Future<Bundle> findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(Future<UserState> userStateFuture, String socialNetworkAccessToken, String numberOfSecondsUntilTokenExpire, Token token) {

		final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2");

		return userStateFuture.flatMap(new Mapper<UserState, Future<Bundle>>() {
			@Override
			public Future<Bundle> apply(final UserState userState) {

				//here we do:
				//	1. fetch level2account or create if it doesnt exist
				//	2. always update access token inside level2account obj
				//	3. fetch level3account based on level2account.level3accountId inside level2account, if level2account.level3accountId is set
				//	4. return attached level3account, if found

				Future<Level2Account> level2AccountFuture = Level2AccountEntity.fetchOrCreate(userState.getSocialNetworkUserId(), userState.getUserStateId(), SocialNetworks.valueOf(userState.getSocialNetworkName()), socialNetworkAccessToken, DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis(), token);

				// The fetchOrCreate call above receives an absolute expiry in epoch milliseconds,
				// so "3600" becomes now plus one hour. A social network name that matches no
				// SocialNetworks constant makes valueOf throw and fails the future.
				return level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
					@Override
					public Future<Bundle> apply(Level2Account fetchedOrCreatedLevel2Account) {

						// The token is refreshed even when the account was just created. This call
						// receives the raw seconds string, not the computed millisecond timestamp.
						Future<Level2Account> updateAccessTokenFuture = fetchedOrCreatedLevel2Account.updateAccessToken(socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, token);

						return updateAccessTokenFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
							@Override
							public Future<Bundle> apply(final Level2Account updatedLevel2account) {
								// A null level-3 id means this social account is not yet linked to
								// anything, so the bundle's level-3 slot stays null.
								if(updatedLevel2account.getLevel3DNAAccountId() == null) {		//new user
									Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
									return Futures.successful(resultBundle);

								} else {
									return Level3DNAAccountEntity.fetch(updatedLevel2account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
										@Override
										public Future<Bundle> apply(Level3DNAAccountEntity fetchedLevel3) {
											// An id that points to no stored level-3 account is
											// treated the same as no link at all. The final step
											// may then create a new level-3 account.
											if(fetchedLevel3 == null) { //new user
												Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
												return Futures.successful(resultBundle);

											} else { //user connected
												// The fetched account goes into the fourth
												// constructor slot, level3relatedToSocialNetwork.
												Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, fetchedLevel3, null);
												return Futures.successful(resultBundle);
											}
										}
									}, Riak.getExecutionContext());
								}
							}
						}, Riak.getExecutionContext());
					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Bundle>() {
			@Override
			public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
				monitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	/**
	 * The caller's token is the only key used to find or create the level-1 account. Everything
	 * else is carried over from the incoming bundle.
	 */
	private static Future<Bundle> findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(Future<Bundle> bundleFuture, final Token token) {

		final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist");

		return bundleFuture.flatMap(new Mapper<Bundle, Future<Bundle>>() {
			@Override
			public Future<Bundle> apply(final Bundle givenBundle) {

				//here we do:
				//  1. fetch or create level1account for the token
				//  2. fetch level3account referenced by level1account, if set
				//  3. return attached level3account, if found

				Future<Level1AccountEntity> level1AccountFuture = Level1AccountEntity.fetchOrCreate(token);

				return level1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<Bundle>>() {
					@Override
					public Future<Bundle> apply(final Level1AccountEntity fetchedOrCreatedLevel1account) {

						// With no level-3 id on the level-1 account, the bundle is rebuilt with
						// the new level-1 entity and an empty level3relatedToLevel1account slot.
						if(fetchedOrCreatedLevel1account.getLevel3DNAAccountId() == null) {

							return Futures.future(new Callable<Bundle>() {
								@Override
								public Bundle call() throws Exception {

									return new Bundle(givenBundle.userState, fetchedOrCreatedLevel1account, givenBundle.level2Account,
											givenBundle.level3relatedToSocialNetwork, null);
								}
							}, Riak.getExecutionContext());

						} else {
							// The fetched account may be null. It is passed through unchecked, and
							// registerSocialNetwork then treats a null here as not found.
							return Level3DNAAccountEntity.fetch(fetchedOrCreatedLevel1account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
								@Override
								public Future<Bundle> apply(final Level3DNAAccountEntity fetchedOldLevel3account) {

									return Futures.future(new Callable<Bundle>() {
										@Override
										public Bundle call() throws Exception {

											return new Bundle(givenBundle.userState, fetchedOrCreatedLevel1account, givenBundle.level2Account,
													givenBundle.level3relatedToSocialNetwork, fetchedOldLevel3account);
										}
									}, Riak.getExecutionContext());
								}
							}, Riak.getExecutionContext());
						}

					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Bundle>() {
			@Override
			public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
				monitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	/**
	 * Immutable carrier passed between the stages. A null field means nothing was found, or the
	 * field has not been filled yet; for example, level1AccountEntity stays null after the first
	 * stage.
	 */
	public static class Bundle {
		public final UserState userState;
		public final Level1AccountEntity level1AccountEntity;
		public final Level2Account level2Account;
		/**
		 * This is the level-3 account reached through the level-2 account's stored id.
		 */
		public final Level3DNAAccountEntity level3relatedToSocialNetwork;
		/**
		 * This is the level-3 account reached through the level-1 account's stored id.
		 * registerSocialNetwork compares its id with the field above to detect a conflict.
		 */
		public final Level3DNAAccountEntity level3relatedToLevel1account;

		public Bundle(UserState userState, Level1AccountEntity level1AccountEntity, Level2Account level2Account, Level3DNAAccountEntity level3relatedToSocialNetwork, Level3DNAAccountEntity level3relatedToLevel1account) {
			this.userState = userState;
			this.level1AccountEntity = level1AccountEntity;
			this.level2Account = level2Account;
			this.level3relatedToSocialNetwork = level3relatedToSocialNetwork;
			this.level3relatedToLevel1account = level3relatedToLevel1account;
		}
	}
}
