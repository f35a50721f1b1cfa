package pk.edu.evdaria.portal.ui

/** The login tabs, in tab order; [mode] is the login mode sent to the server. */
enum class LoginRole(val tabLabel: String, val mode: String) {
    STUDENT("Student", "student"),
    FACULTY("Faculty", "faculty"),
    PARENT("Parent", "parent"),
}
