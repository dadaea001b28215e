/*
 * Describes who a social network says a token's user is. The user state id joins the network name
 * and the user id, so user 1001 on FACEBOOK gives FACEBOOK_1001, the key of the level2 account.
 */
package entities.common;

import constants.SocialNetworks;

import entities.interfaces.UserState;

public class UserStateEntity implements UserState {

	private final String socialNetworkUserId;
	private final SocialNetworks socialNetwork;

	public UserStateEntity(String socialNetworkUserId, SocialNetworks socialNetwork) {
		this.socialNetworkUserId = socialNetworkUserId;
		this.socialNetwork = socialNetwork;
	}

	@Override
	public String getSocialNetworkUserId() {
		return socialNetworkUserId;
	}

	@Override
	public String getUserStateId() {
		return socialNetwork.name() + "_" + socialNetworkUserId;
	}

	@Override
	public String getSocialNetworkName() {
		return socialNetwork.name();
	}
}
