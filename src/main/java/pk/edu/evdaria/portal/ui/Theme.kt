package pk.edu.evdaria.portal.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import pk.edu.evdaria.portal.R

/** Brand colours: the college ink (res/values/colors.xml brand_ink) and the attendance statuses. */
object Brand {
    val Ink = Color(0xFF1B3A57)
    val present = Color(0xFF2E7D32)
    val absent = Color(0xFFC62828)
    val late = Color(0xFFE65100)
    val leave = Color(0xFF1565C0)
}

/** Material 3 theme in the college colours: ink for primary, paper for the background. */
@Composable
fun EvdariaTheme(content: @Composable () -> Unit) {
    val ink = colorResource(R.color.brand_ink)
    val paper = colorResource(R.color.brand_paper)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ink,
            secondary = ink,
            background = paper,
            surface = paper,
        ),
        content = content,
    )
}
