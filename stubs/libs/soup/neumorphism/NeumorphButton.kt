/*
 * Stand-in for the Neumorphism library's button, which no package registry serves. The app uses it as a
 * plain button (a click listener on the account screen's top-up button); the soft-shadow look is not drawn.
 */
package soup.neumorphism

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class NeumorphButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatButton(context, attrs)
