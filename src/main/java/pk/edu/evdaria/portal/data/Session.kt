package pk.edu.evdaria.portal.data

/** An authenticated session: the token and the profile it belongs to. */
data class Session(val token: String, val profile: Profile)
