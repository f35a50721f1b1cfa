package pk.edu.evdaria.portal.data

/** An assessment's maximum marks, published flag and mark entries. */
data class AssessmentRoster(
    val maxMarks: Double,
    val published: Boolean,
    val entries: List<MarkEntry>,
)
