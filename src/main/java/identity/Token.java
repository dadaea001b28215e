/*
 * Carries the caller's account id, which is the key of its level1 account.
 */
package identity;

public class Token {

	private final String accountId;

	public Token(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return accountId;
	}
}
