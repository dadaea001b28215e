/*
 * Identifies a social network user by network, user id and their combined id.
 */
package entities.interfaces;

public interface UserState {

	String getSocialNetworkUserId();

	String getUserStateId();

	String getSocialNetworkName();
}
