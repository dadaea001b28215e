package constants;

/**
 * Each network's endpoint answers who an access token's user is; socialnetwork.NAME.url overrides it.
 */
public enum SocialNetworks {

	FACEBOOK("https://graph.facebook.com/me"),
	GOOGLE("https://www.googleapis.com/oauth2/v2/userinfo");

	private final String userEndpoint;

	SocialNetworks(String userEndpoint) {
		this.userEndpoint = userEndpoint;
	}

	public String getUserEndpoint() {
		return System.getProperty("socialnetwork." + name() + ".url", userEndpoint);
	}
}
