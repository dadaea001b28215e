/*
 * Lets a level2 account take a refreshed access token and name its level3 account.
 */
package entities.interfaces;

import identity.Token;

import scala.concurrent.Future;

public interface Level2Account {

	Future<Level2Account> updateAccessToken(String accessToken, String numberOfSecondsUntilTokenExpire, Token token);

	String getLevel3DNAAccountId();
}
