/*
 * Unchecked failure whose message ends with the account id, as "(account ann)".
 */
package exceptions;

public class ServiceException extends RuntimeException {

	public ServiceException(String message, String accountId) {
		super(message + " (account " + accountId + ")");
	}
}
