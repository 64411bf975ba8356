/*
 * Builds and binds the Circle views for a fragment: home list cards, invitation cards with accept
 * switches, the manage dialog and the create dialog. It talks to the server through the ApiService
 * it is given. Most network reads run in the fragment's view lifecycle scope, turn a thrown
 * exception or an unsuccessful response into an empty list, and check that the fragment is still
 * added before touching views. List renderers clear their container, rebuild it, and pass each
 * card a refresh callback that re-renders the list and then calls the caller's onChanged. Several
 * actions are handed to separate invokable helpers, which receive this instance and the coroutine
 * scope.
 */
package com.dravelix.app.ui.circle

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.data.CircleLastOpenedStore
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.Circle
import com.dravelix.app.network.CircleActiveRequest
import com.dravelix.app.network.CircleInvitation
import com.dravelix.app.network.FindFriendCandidate
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.RaisedCardStyle
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.UiExperiments

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * UI compartida para Circles: tarjetas, modal de gestión, switch para
 * compartir ubicación, invitaciones y creación.
 */
class CircleUi(
    internal val fragment: Fragment,
    internal val api: ApiService,
    private val pickImage: ((Uri) -> Unit) -> Unit
) {

    /**
     * Resolved on each access through requireContext, so reading it while the fragment is detached
     * throws; this is why toast and the coroutines below check isAdded first.
     */
    internal val context: Context get() = fragment.requireContext()

    /**
     * Drops the message when the fragment is no longer added, so coroutines that finish after the
     * user left the screen can still call it.
     */
    internal fun toast(message: String) {
        if (fragment.isAdded) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // =========================
    // INVITACIONES
    // =========================

    /** Pinta las invitaciones a Circles como tarjetitas. */
    fun renderInvites(invitesContainer: LinearLayout, onChanged: () -> Unit = {}) {
        // Tied to the view lifecycle, so the fetch is cancelled when the fragment's view is
        // destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // An exception and a non-2xx response both become an empty list, so a failure clears
            // the invitation cards without showing an error.
            val invitations = runCatching { api.getCircleInvitations() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            // The request suspended, so the fragment may have been detached meanwhile; stop before
            // touching views.
            if (!fragment.isAdded) return@launch

            // Given to each card so that after an invite is accepted the whole list is fetched and
            // rebuilt, and only then is the caller told.
            fun refresh() {
                renderInvites(invitesContainer, onChanged)
                onChanged()
            }

            // Cleared before adding, so repeated renders do not stack duplicate cards.
            invitesContainer.removeAllViews()
            invitations.forEach { invitesContainer.addView(buildInviteCard(invitesContainer, it, ::refresh)) }
        }
    }

    /**
     * Círculos activos del usuario.
     *
     * Si el call falla, devuelve lista vacía.
     */
    suspend fun fetchCircles(): List<Circle> {
        // Exceptions and unsuccessful responses both yield an empty list, so callers cannot tell a
        // failure from having no Circles.
        val response = runCatching { api.getCircles() }.getOrNull()
        return response?.takeIf { it.isSuccessful }?.body().orEmpty()
    }

    /**
     * Circles del usuario, también los que ya dejó.
     * Si el call falla, devuelve lista vacía.
     */
    suspend fun fetchCirclesIncludingLeft(): List<Circle> {
        // Same failure handling as fetchCircles; only the endpoint differs.
        val response = runCatching { api.getCirclesIncludingLeft() }.getOrNull()
        return response?.takeIf { it.isSuccessful }?.body().orEmpty()
    }

    // =========================
    // TARJETA DE CIRCLE
    // =========================

    private fun bindCircleAvatar(card: View, circle: Circle) {
        val placeholder = card.findViewById<TextView>(R.id.circleCardPlaceholder)
        val avatarImage = card.findViewById<ImageView>(R.id.circleCardAvatar)
        val avatarUrl = circle.avatarUrl

        if (!avatarUrl.isNullOrBlank()) {
            placeholder.visibility = View.GONE
            avatarImage.visibility = View.VISIBLE
            // The tag remembers which URL this ImageView last loaded. Rebinding a recycled card
            // with the same URL skips a second load, while a different URL starts a new one.
            if (avatarImage.tag != circle.avatarUrl) {
                avatarImage.tag = circle.avatarUrl
                ContactUiUtils.loadAvatarInto(
                    fragment.viewLifecycleOwner.lifecycleScope,
                    context.resources,
                    { fragment.isAdded },
                    avatarImage,
                    circle.avatarUrl
                )
            }
        } else {
            placeholder.visibility = View.VISIBLE
            avatarImage.visibility = View.GONE
            // Cleared so that if this card is later rebound with a URL, the tag comparison cannot
            // match a stale value and skip the load.
            avatarImage.tag = null
            // Shows the first non-blank character in upper case. For example, "  trip" gives "T".
            // A blank name falls back to the "◎" glyph.
            placeholder.text = circle.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "◎"
        }
    }

    private fun bindCircleCardVisuals(card: View, circle: Circle) {
        bindCircleAvatar(card, circle)

        // The experiment flag is read once and used for both the card style and the dots, so the
        // two match.
        val raised = UiExperiments.groupRowRaised(context)
        applyCardStyle(card, raised)
        card.findViewById<TextView>(R.id.circleCardName).text = "GROUP: ${circle.name}"
        // Order matters. A closed Circle shows the closed hint even if it has a last message.
        // Otherwise the last message wins, and only then the member count: 1 gives "1 member" and
        // 3 gives "3 members".
        card.findViewById<TextView>(R.id.circleCardSubtitle).text = when {
            !circle.isActive -> "Closed - open it again from Find Friends"
            !circle.lastMessageText.isNullOrBlank() -> circle.lastMessageText
            else -> "Group chat · ${circle.memberCount} member${if (circle.memberCount == 1) "" else "s"}"
        }
        // Prefers lastActivityAt and falls back to lastMessageAt. If both are null or unparseable,
        // the time text is empty.
        card.findViewById<TextView>(R.id.circleCardLastMessageTime).text =
            formatCardTime(circle.lastActivityAt ?: circle.lastMessageAt)

        val dotsRow = card.findViewById<LinearLayout>(R.id.circleCardDotsRow)
        // Un punto con el color de cada miembro.
        renderCircleDotsRow(dotsRow, circle.memberIds, raised = raised)
    }

    /** Aplica el estilo elevado o el convex según el experimento activo. */
    private fun applyCardStyle(card: View, raised: Boolean) {
        // Converts dp to pixels for the elevation, margins, padding and sizes below.
        val density = context.resources.displayMetrics.density
        // raíz de la card; si no existe, la propia card
        val root = card.findViewById<View>(R.id.circleCardRoot) ?: card
        // The avatar's parent serves as the well. The safe cast yields null if that parent is not
        // a View, and then the well steps are skipped.
        val avatarWell = (card.findViewById<View>(R.id.circleCardAvatar).parent as? View)
        val nameView = card.findViewById<TextView>(R.id.circleCardName)
        val secondLineView = card.findViewById<TextView>(R.id.circleCardSubtitle)
        val timeView = card.findViewById<TextView>(R.id.circleCardLastMessageTime)
        val dotsRow = card.findViewById<LinearLayout>(R.id.circleCardDotsRow)

        // Both branches set the same properties (background, elevation, margins, well padding and
        // size, text colours, engraving, dots row), so a recycled card rebound after the flag
        // changes keeps no styling from the other mode.
        if (raised) {
            // fondo en capas: halo verde debajo de la card elevada. El halo
            // desborda la card, por eso el padre no recorta a sus hijos.
            val e = 8f * density
            val neutral = ContextCompat.getDrawable(context, R.drawable.circle_card_raised)
            // The layered glow needs API 28 or later and a loadable raised drawable. Otherwise
            // only the raised drawable is set, with no glow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && neutral != null) {
                val base = RaisedCardStyle.GlowDrawable(
                    Color.parseColor("#BF76C96B"), 9f * density, 2.5f * density,
                    31f * density, 14f * density, 1
                )
                // Glow first and neutral second, so the glow is drawn beneath the card surface.
                root.background = LayerDrawable(arrayOf(base, neutral))
                // permitir que el halo pinte fuera de los bordes de la card
                root.post { (root.parent as? ViewGroup)?.apply { clipChildren = false; clipToPadding = false } }
            } else root.setBackgroundResource(R.drawable.circle_card_raised)
            root.elevation = e
            // The shadow colour setters exist only from API 28, hence the version check here and
            // in the convex branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                root.setOutlineSpotShadowColor(Color.parseColor("#66BB6A"))
                root.setOutlineAmbientShadowColor(Color.parseColor("#81C784"))
            }
            (root.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Same margins as the convex branch. At density 2 these become 5px top and 9px
                // bottom.
                it.topMargin = (2.5f * density).toInt()
                it.bottomMargin = (4.5f * density).toInt()
                root.layoutParams = it
            }
            // avatar dentro de un hueco con relleno
            avatarWell?.let {
                // The well gets 2dp of padding per side. At density 2 that is a 110px well with
                // 4px padding, so the inner avatar is 102px.
                val pad = (2f * density).toInt()
                it.setBackgroundResource(R.drawable.circle_avatar_well)
                it.setPadding(pad, pad, pad, pad)
                val lp = it.layoutParams
                val avatarSize = (55f * density).toInt()
                lp.width = avatarSize
                lp.height = avatarSize
                it.layoutParams = lp
                // The inner views are shrunk by both paddings so they fit inside the well.
                sizeAvatarViews(card, avatarSize - pad * 2)
            }
            // paleta grabada: los textos se hunden en la superficie
            nameView.setTextColor(RaisedCardStyle.NAME_COLOR)
            secondLineView.setTextColor(RaisedCardStyle.SECOND_LINE_COLOR)
            timeView.setTextColor(RaisedCardStyle.TIME_COLOR)
            // All three text views are engraved so their relief matches.
            engrave(density, nameView, true)
            engrave(density, secondLineView, true)
            engrave(density, timeView, true)
            // la fila de puntos no lleva fondo propio
            dotsRow.background = null
            dotsRow.setPadding(0, 0, 0, 0)
        } else {
            root.setBackgroundResource(R.drawable.neu_list_row_convex_green_border)
            val e = 2f * density
            root.elevation = e
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                root.setOutlineSpotShadowColor(Color.BLACK)
                root.setOutlineAmbientShadowColor(Color.BLACK)
            }
            (root.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = (2.5f * density).toInt()
                it.bottomMargin = (4.5f * density).toInt()
                root.layoutParams = it
            }
            avatarWell?.let {
                // No padding in this style, so the avatar and placeholder fill the full 55dp well.
                val pad = 0
                it.background = null
                it.setPadding(pad, pad, pad, pad)
                val lp = it.layoutParams
                val avatarSize = (55f * density).toInt()
                lp.width = avatarSize
                lp.height = avatarSize
                it.layoutParams = lp
                sizeAvatarViews(card, avatarSize)
            }
            nameView.setTextColor(Color.BLACK)
            secondLineView.setTextColor(Color.parseColor("#3D3D3D"))
            timeView.setTextColor(Color.BLACK)
            // limpia las sombras grabadas heredadas al reciclar la card
            engrave(density, nameView, false)
            engrave(density, secondLineView, false)
            engrave(density, timeView, false)
            // The dots row is reset the same way in both styles.
            dotsRow.background = null
            dotsRow.setPadding(0, 0, 0, 0)
        }
    }

    /** Graba el relieve del texto en modo elevado o lo limpia en modo convex. */
    private fun engrave(
        density: Float,
        text: TextView,
        raised: Boolean
    ) = RaisedCardStyle.engrave(text, raised, density)

    /** Redimensiona los dos lienzos del avatar que comparten tamaño. */
    private fun sizeAvatarViews(card: View, px: Int) {
        // The image and the letter placeholder get the same square, so toggling visibility between
        // them keeps the card layout in place.
        for (id in intArrayOf(R.id.circleCardAvatar, R.id.circleCardPlaceholder)) {
            card.findViewById<View>(id)?.let { v ->
                val lp = v.layoutParams
                // layoutParams is reassigned only when the size differs, avoiding a layout request
                // on every rebind.
                if (lp.width != px || lp.height != px) {
                    lp.width = px
                    lp.height = px
                    v.layoutParams = lp
                }
            }
        }
    }

    /** Hora si es hoy, "d MMM" si es más viejo, "" si no hay fecha. */
    private fun formatCardTime(iso: String?): String {
        // Null or blank input returns an empty string at once.
        if (iso.isNullOrBlank()) return ""
        // A parse failure also returns an empty string, through runCatching.
        val date = runCatching {
            // The pattern has no fraction or zone, so take(19) keeps only the date-time prefix and
            // drops any fractional seconds or offset. The time is always read as UTC.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(iso.take(19))
        }.getOrNull() ?: return ""

        // Both calendars use the device's default time zone, so "today" is judged in local time. A
        // time late in the UTC day can fall on a different local day.
        val calMsg = Calendar.getInstance().apply { time = date }
        val calNow = Calendar.getInstance()
        val sameDay = calMsg.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
            calMsg.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)

        // A same-day time shows as local "HH:mm". Any other day, including a future one, shows the
        // day and short month.
        return if (sameDay) SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        else SimpleDateFormat("d MMM", Locale.getDefault()).format(date)
    }

    /** Punto hundido para el estilo elevado. */
    private fun recessedDot(color: Int, density: Float): Drawable =
        RaisedCardStyle.recessedDot(color)

    /** Un punto por miembro; en el estilo elevado los puntos van hundidos. */
    private fun renderCircleDotsRow(container: LinearLayout, memberIds: List<String>, raised: Boolean = false) {
        // Cleared first because the row is reused when a card is rebound.
        container.removeAllViews()

        val density = context.resources.displayMetrics.density

        // Each dot is 11dp square, for example 33px at density 3.
        val size = (11 * density).toInt()

        val totalMembers = memberIds.size

        // menos separación cuantos más miembros
        val margin = when {
            // Up to 10 members use a 3dp gap, 11 to 18 use 1.5dp, and more use 0.5dp. For example,
            // 12 members at density 3 give 4.5, truncated to a 4px right margin.
            totalMembers <= 10 -> 3f
            totalMembers <= 18 -> 1.5f
            else -> 0.5f
        }

        // One dot per entry: duplicate ids give duplicate dots, and an empty list leaves the row
        // empty.
        memberIds.forEach { senderId ->
            val dot = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(0, 0, (margin * density).toInt(), 0)
                }
                // Raised cards use the recessed dot from RaisedCardStyle and convex cards use a
                // plain oval. Both take the colour CircleColors.colorForSender returns for the id.
                background = if (raised) recessedDot(CircleColors.colorForSender(senderId), density) else {
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(CircleColors.colorForSender(senderId))
                    }
                }
            }
            container.addView(dot)
        }
    }

    /** Tap a la tarjeta -> abre el chat; si no está activa, no. */
    private fun bindHomeCircleCardClick(card: View, circle: Circle) {
        // setOnClickListener replaces any earlier listener, so a rebound card cannot keep a click
        // bound to a previous Circle.
        card.setOnClickListener {
            // The click sound plays before the closed check, so closed Circles click too.
            UiClick.play(context)

            // A closed Circle only shows a toast; nothing is recorded and no navigation happens.
            if (!circle.isActive) {
                toast("${circle.name} is closed. Switch it back on in Find Friends.")
                return@setOnClickListener
            }

            // guarda cuándo se abrió este Circle
            CircleLastOpenedStore.markOpened(context, circle.id)
            (fragment.requireActivity() as MainActivity).showCircleChatScreen(circle.id, circle.name)
        }
    }

    /**
     * Inflated with attachToRoot false so it gets the parent's layout params; the caller adds the
     * card itself.
     */
    fun buildHomeCircleCard(parent: ViewGroup, circle: Circle): View {
        val card = LayoutInflater.from(context)
            .inflate(R.layout.circle_card_item, parent, false)
        bindCircleCardVisuals(card, circle)
        bindHomeCircleCardClick(card, circle)
        return card
    }

    /**
     * For reusing an existing card view. Both binders overwrite everything they set, so no state
     * from the previous Circle remains.
     */
    fun rebindHomeCircleCard(card: View, circle: Circle) {
        bindCircleCardVisuals(card, circle)
        bindHomeCircleCardClick(card, circle)
    }

    // =========================
    // INVITACIONES DE CIRCLE
    // =========================

    /** Invitaciones a grupos, cada una con un switch para aceptar. */
    fun renderCircleInvites(
        invitesHeading: TextView,
        invitesList: LinearLayout,
        onChanged: () -> Unit = {}
    ) {
        // Same fetch and failure handling as renderInvites. This variant also hides the heading
        // when there are no invitations.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val invitations = runCatching { api.getCircleInvitations() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            if (!fragment.isAdded) return@launch

            fun refresh() {
                renderCircleInvites(invitesHeading, invitesList, onChanged)
                onChanged()
            }

            // A failed fetch also hides the heading, since it becomes an empty list.
            invitesHeading.visibility = if (invitations.isEmpty()) View.GONE else View.VISIBLE
            invitesList.removeAllViews()
            invitations.forEach { invitesList.addView(buildInviteCard(invitesList, it, ::refresh)) }
        }
    }

    // =========================
    // MODAL DE GESTIÓN
    // =========================

    fun openManageModal(circle: Circle, onChanged: () -> Unit) {
        // Public entry point; it only delegates.
        showCircleModal(circle, onChanged)
    }

    private fun showCircleModal(circle: Circle, onChanged: () -> Unit) {
        // Inflated without a parent because the AlertDialog hosts the view.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_circle_manage, null)
        val dialog = AlertDialog.Builder(context).setView(view).create()
        // The window background is made transparent, so only the layout's own background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<View>(R.id.circleManageCloseButton).setOnClickListener { dialog.dismiss() }

        // Avatar: ícono genérico, o foto si tiene.
        fun showAvatar(
            placeholder: TextView,
            avatarImage: ImageView,
            ui: CircleUi,
            avatarUrl: String?
        ) {
            // Unlike bindCircleAvatar there is no tag check, so each call starts a new load.
            if (!avatarUrl.isNullOrBlank()) {
                placeholder.visibility = View.GONE
                avatarImage.visibility = View.VISIBLE
                ContactUiUtils.loadAvatarInto(
                    ui.fragment.viewLifecycleOwner.lifecycleScope,
                    ui.context.resources,
                    { ui.fragment.isAdded },
                    avatarImage,
                    avatarUrl
                )
            } else {
                placeholder.visibility = View.VISIBLE
                avatarImage.visibility = View.GONE
            }
        }

        // The placeholder's parent is used as the tappable well. The cast throws if that parent is
        // not a View.
        val avatarWell = view.findViewById<TextView>(R.id.circleManagePlaceholder).parent as View
        val circlePlaceholder = view.findViewById<TextView>(R.id.circleManagePlaceholder)
        val circleAvatarImage = view.findViewById<ImageView>(R.id.circleManageAvatar)
        showAvatar(circlePlaceholder, circleAvatarImage, this@CircleUi, circle.avatarUrl)

        // Solo el creador cambia la foto
        if (circle.isCreator) {
            // Only creators get a click listener on the well.
            avatarWell.isClickable = true
            avatarWell.setOnClickListener {
                // pickImage receives a callback. When it delivers a Uri, the upload runs, and on
                // success the returned URL is shown in this open dialog.
                pickImage { uri ->
                    uploadCircleAvatar(
                        circle, uri,
                        { url -> showAvatar(circlePlaceholder, circleAvatarImage, this@CircleUi, url) }, onChanged
                    )
                }
            }
        }
        view.findViewById<TextView>(R.id.circleManageName).text = circle.name
        // For example, memberCount 3, pendingCount 2 and a comment give "3 members, 2 invited and
        // not answered", followed by the comment on a new line.
        view.findViewById<TextView>(R.id.circleManageSubtitle).text = buildString {
            append("${circle.memberCount} member${if (circle.memberCount == 1) "" else "s"}")
            if (circle.pendingCount > 0) append(", ${circle.pendingCount} invited and not answered")
            if (!circle.comment.isNullOrBlank()) append("\n${circle.comment}")
        }

        // Todos los miembros ven el switch de compartir ubicación
        val shareSwitch = view.findViewById<Switch>(R.id.circleManageShareSwitch)
        // Set before the listener is attached, so the initial state does not trigger a request.
        shareSwitch.isChecked = circle.shareLocation
        // Each toggle launches its own coroutine and hands the work to CircleUiShareLocation with
        // that scope.
        shareSwitch.setOnCheckedChangeListener { _, isOn ->
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                CircleUiShareLocation(shareSwitch, isOn, this@CircleUi, onChanged, circle)(this)
            }
        }

        val friendsList = view.findViewById<LinearLayout>(R.id.circleManageFriendsList)

        if (circle.isCreator) {
            // El creador añade/quita manejando un switch por amigo
            renderMembershipSwitches(circle, friendsList, onChanged)

            // Abrir/cerrar el Circle para todos sus miembros.
            val activeRow = view.findViewById<View>(R.id.circleManageActiveRow)
            val activeLabel = view.findViewById<TextView>(R.id.circleManageActiveLabel)
            val activeSwitch = view.findViewById<Switch>(R.id.circleManageActiveSwitch)
            // Creators see this row; the dialog shows the delete button to them instead of the
            // leave button.
            activeRow.visibility = View.VISIBLE
            // switch en rojo
            activeSwitch.thumbTintList = ColorStateList.valueOf(Color.parseColor("#D32F2F"))
            activeSwitch.trackTintList = ColorStateList.valueOf(Color.parseColor("#D32F2F"))

            fun paintActiveRow(isOn: Boolean) {
                activeSwitch.isChecked = isOn
                activeLabel.text = if (isOn) "Circle is open to its members"
                                   else "Circle is CLOSED for everyone"
                activeLabel.setTextColor(Color.parseColor(if (isOn) "#333333" else "#C62828"))
            }
            // Painted before the listener below is attached, so setting the initial state does not
            // fire it.
            paintActiveRow(circle.isActive)

            // Apagarlo pide confirmación; encenderlo va directo.
            activeSwitch.setOnCheckedChangeListener { _, turningOn ->
                // Si el switch solo vuelve al estado actual del Circle, no hay nada que cambiar.
                if (turningOn == circle.isActive) return@setOnCheckedChangeListener
                // Cancel, back-out and failed requests set the switch back to circle.isActive. The
                // guard above turns that echo into a no-op instead of a new request.
                if (!turningOn) {
                    AlertDialog.Builder(context)
                        .setTitle("Close \"${circle.name}\" for everyone?")
                        .setMessage(
                            "You created this Circle, so switching this off stops it working for ALL of its members: nobody will be able to open its group chat or its map, and it disappears from their list. Nothing is deleted - the members, their answers and every message stay as they are, and switching it back on restores the Circle exactly as it was."
                        )
                        .setPositiveButton("Close the Circle") { _, _ ->
                            applyCircleActive(circle, active = false, activeSwitch) {
                                // On success the whole manage dialog closes and the caller
                                // refreshes, so this dialog never shows the new state.
                                dialog.dismiss()
                                onChanged()
                            }
                        }
                        .setNegativeButton("Cancel") { _, _ -> activeSwitch.isChecked = true }
                        .setOnCancelListener { activeSwitch.isChecked = true }
                        .show()
                    // Returns so the open path below is not reached. The switch stays off while
                    // the confirmation is showing.
                    return@setOnCheckedChangeListener
                }

                // Turning the Circle on needs no confirmation.
                applyCircleActive(circle, active = true, activeSwitch) {
                    dialog.dismiss()
                    onChanged()
                }
            }

            // Visible to creators only. After confirmation, CircleUiDeleteCircle receives this
            // manage dialog and onChanged.
            val deleteButton = view.findViewById<View>(R.id.circleManageDeleteButton)
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener {
                confirm("Delete \"${circle.name}\" for everyone? Its group chat is deleted too.") {
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        CircleUiDeleteCircle(this@CircleUi, dialog, onChanged, circle)(this)
                    }
                }
            }
        } else {
            // Quien entró por invitación no gestiona a los demás: solo ve
            // quiénes están en el Circle.
            view.findViewById<TextView>(R.id.circleManageFriendsHint).text =
                "Only the person who created this Circle can add or remove members."
            // Non-creators get a read-only list of names instead of switches.
            renderMemberNames(circle, friendsList)

            // Quien entró por invitación puede salir del Circle
            val leaveButton = view.findViewById<View>(R.id.circleManageLeaveButton)
            // Visible to non-creators only. After confirmation, CircleUiLeaveCircle receives this
            // manage dialog and onChanged.
            leaveButton.visibility = View.VISIBLE
            leaveButton.setOnClickListener {
                confirm("Leave \"${circle.name}\"? You will need a new invitation from the creator to rejoin.") {
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        CircleUiLeaveCircle(this@CircleUi, circle, dialog, onChanged)(this)
                    }
                }
            }
        }

        // Shown only after every listener is wired.
        dialog.show()
    }

    /** Abre o cierra el Circle en el servidor; si falla, devuelve el switch a su estado. */
    private fun applyCircleActive(
        circle: Circle,
        active: Boolean,
        activeSwitch: Switch,
        onDone: () -> Unit
    ) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val response = runCatching {
                api.setCircleActive(circle.id, CircleActiveRequest(active))
            }.getOrNull()

            // `== true` treats both a thrown exception (null response) and an unsuccessful
            // response as failure.
            if (response?.isSuccessful == true) {
                toast(if (active) "Circle is open again" else "Circle closed for everyone")
                onDone()
            } else {
                // Reverting fires the switch listener again with a value equal to circle.isActive,
                // so the guard in showCircleModal sends nothing. For example, a failed close sets
                // the switch back on.
                activeSwitch.isChecked = !active
                toast("Could not change the Circle")
            }
        }
    }

    /**
     * Lista de amigos como SWITCH: encendido si ya es miembro o está invitado;
     * tocarlo cambia su pertenencia al círculo.
     *
     * Carga primero la red de amigos y luego los miembros, y entonces pinta:
     * cada amigo con su estado real (invitado / rechazó) antes de poder tocarlo.
     */
    internal fun renderMembershipSwitches(circle: Circle, container: LinearLayout, onChanged: () -> Unit) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // The two requests run one after the other. Each failure becomes an empty list: no
            // friends shows the hint, and no members leaves every switch off with plain labels.
            val outgoing = runCatching { api.getOutgoingAccess() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            val members = runCatching { api.getCircleMembers(circle.id) }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            if (!fragment.isAdded) return@launch

            // userId -> estado, para saber a quién ya se invitó antes de tocar su switch
            val status = members.associate { it.userId to it.status }

            container.removeAllViews()
            // With no friends only the hint is added; the loop below adds nothing.
            if (outgoing.isEmpty()) {
                container.addView(TextView(context).apply {
                    text = "You have no friends to add yet."
                    textSize = 13f
                })
            }

            for (candidate in outgoing) {
                val row = LayoutInflater.from(context)
                    .inflate(R.layout.find_friend_result_item, container, false)

                // Statuses come from associate, which keeps the last entry if a user appears
                // twice. "pending" adds " - invited", "rejected" adds " - declined", and any other
                // status or none shows the plain label.
                row.findViewById<TextView>(R.id.resultName).text = when (status[candidate.id]) {
                    "pending" -> "${candidate.displayLabel} - invited"
                    "rejected" -> "${candidate.displayLabel} - declined"
                    else -> candidate.displayLabel
                }
                val sw = row.findViewById<Switch>(R.id.resultAccessSwitch)
                // "accepted" y "pending" ya están en el círculo → encendido.
                sw.isChecked = status[candidate.id] == "accepted" || status[candidate.id] == "pending"

                // The checked state is set before this listener exists, so filling the list sends
                // no requests. The switch is disabled at once, so a second tap cannot start an
                // overlapping request while CircleUiMembershipToggle runs.
                sw.setOnCheckedChangeListener { _, isOn ->
                    sw.isEnabled = false
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        CircleUiMembershipToggle(isOn, this@CircleUi, candidate, circle, container, onChanged, sw)(this)
                    }
                }
                container.addView(row)
            }
        }
    }

    /** Lista de nombres de los miembros para quien no es el creador. */
    private fun renderMemberNames(circle: Circle, container: LinearLayout) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val members = runCatching { api.getCircleMembers(circle.id) }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            if (!fragment.isAdded) return@launch

            container.removeAllViews()
            // Only accepted and pending members are listed; rejected and other statuses are
            // hidden.
            members.filter { it.status == "accepted" || it.status == "pending" }.forEach { member ->
                container.addView(TextView(context).apply {
                    // A missing displayName falls back to the first 8 characters of the userId,
                    // and pending members get " - invited".
                    text = "• ${member.displayName ?: member.userId.take(8)}" +
                        if (member.status == "pending") " - invited" else ""
                    textSize = 14f
                    // 4dp of vertical padding, converted through dp.
                    setPadding(0, dp(4), 0, dp(4))
                })
            }
        }
    }

    /** Sube la foto elegida como avatar del Circle y la muestra al terminar. */
    private fun uploadCircleAvatar(
        circle: Circle,
        uri: Uri,
        showAvatar: (String?) -> Unit,
        onChanged: () -> Unit
    ) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The file is read on the IO dispatcher. A null result throws, which the catch
                // below turns into the toast "Upload error: Could not read file".
                val bytes = withContext(Dispatchers.IO) {
                    readCircleAvatarBytes(this@CircleUi, uri)
                } ?: throw IllegalStateException("Could not read file")
                val body = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("avatar", "circle_avatar.jpg", body)
                // A network exception here also lands in the catch below.
                val response = api.uploadCircleAvatar(circle.id, part)
                // The upload suspended, so the fragment may be gone; its views are not touched
                // then.
                if (!fragment.isAdded) return@launch
                if (response.isSuccessful) {
                    // If the body has no avatarUrl, showAvatar gets null and falls back to the
                    // placeholder.
                    showAvatar(response.body()?.avatarUrl)
                    onChanged()
                } else {
                    toast("Could not update the Circle's photo")
                }
            } catch (e: Exception) {
                if (fragment.isAdded) {
                    toast("Upload error: ${e.message}")
                }
            }
        }
    }

    // =========================
    // INVITACIÓN (aceptar)
    // =========================

    private fun buildInviteCard(
        parent: ViewGroup,
        invite: CircleInvitation,
        onChanged: () -> Unit
    ): View {
        val card = LayoutInflater.from(context)
            .inflate(R.layout.circle_invite_item, parent, false)

        card.findViewById<TextView>(R.id.circleInviteName).text = invite.name

        // A missing creator name becomes "A contact".
        val from = invite.creatorName ?: "A contact"
        // The comment is appended after " - " only when it is not blank.
        card.findViewById<TextView>(R.id.circleInviteText).text =
            "$from invites you. You are invited to the group \"${invite.name}\". Grant access by turning on the switch." +
                (if (invite.comment.isNullOrBlank()) "" else " - ${invite.comment}")

        // Encender el switch = aceptar.
        val acceptSwitch = card.findViewById<Switch>(R.id.circleInviteSwitch)
        // Reset before the listener is attached, so the card starts unaccepted without firing a
        // join.
        acceptSwitch.isChecked = false
        acceptSwitch.setOnCheckedChangeListener { _, isOn ->
            if (!isOn) return@setOnCheckedChangeListener
            // Turning the switch off is ignored. Only turning it on launches CircleUiInviteJoin,
            // which receives the switch and the refresh callback.
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                CircleUiInviteJoin(this@CircleUi, invite, onChanged, acceptSwitch)(this)
            }
        }

        return card
    }

    // =========================
    // CREAR GROUP CHAT
    // =========================

    fun showCreateCircleDialog(onCreated: () -> Unit) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_create_circle, null)
        val nameInput = view.findViewById<EditText>(R.id.createCircleNameInput)
        val commentInput = view.findViewById<EditText>(R.id.createCircleCommentInput)
        val friendsList = view.findViewById<LinearLayout>(R.id.createCircleFriendsList)
        val noFriendsText = view.findViewById<TextView>(R.id.createCircleNoFriendsText)
        val saveButton = view.findViewById<Button>(R.id.createCircleSaveButton)
        val progress = view.findViewById<ProgressBar>(R.id.createCircleProgress)

        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<View>(R.id.createCircleCloseButton).setOnClickListener { dialog.dismiss() }

        // Los miembros del group chat salen de la red de amigos (outgoing access).
        val selectedFriendIds = linkedSetOf<String>()

        // The friend list loads while the dialog is already showing, so Save can be pressed before
        // any rows appear, with an empty selection.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val outgoing = runCatching { api.getOutgoingAccess() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            if (!fragment.isAdded) return@launch

            // A failed fetch also shows the no-friends text, since it becomes an empty list.
            noFriendsText.visibility = if (outgoing.isEmpty()) View.VISIBLE else View.GONE
            outgoing.forEach { friendsList.addView(friendSwitchRow(friendsList, it, selectedFriendIds)) }
        }

        saveButton.setOnClickListener {
            // The name is trimmed, so a whitespace-only name counts as empty and shows the error.
            val name = nameInput.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) {
                nameInput.error = "Enter a group name"
                nameInput.requestFocus()
                return@setOnClickListener
            }

            // Hiding Save while the progress bar shows blocks a second submit from this dialog.
            // Both views are passed to sendCreateCircle.
            saveButton.visibility = View.GONE
            progress.visibility = View.VISIBLE

            fragment.viewLifecycleOwner.lifecycleScope.launch {
                // sendCreateCircle receives the selection set and the comment EditText themselves,
                // not snapshots of their contents.
                sendCreateCircle(this@CircleUi, progress, dialog, selectedFriendIds, onCreated, saveButton, name, commentInput)
            }
        }

        dialog.show()
    }

    /** Fila amigo + switch; el switch alimenta el set de seleccionados. */
    private fun friendSwitchRow(
        parent: ViewGroup,
        friend: FindFriendCandidate,
        selectedFriendIds: MutableSet<String>
    ): View {
        val row = LayoutInflater.from(context)
            .inflate(R.layout.find_friend_result_item, parent, false)
        row.findViewById<TextView>(R.id.resultName).text = friend.displayLabel
        val sw = row.findViewById<Switch>(R.id.resultAccessSwitch)
        // Unchecked before the listener exists. Afterwards each toggle adds or removes the id, so
        // the shared set mirrors the switches: on then off leaves nothing.
        sw.isChecked = false
        sw.setOnCheckedChangeListener { _, isOn ->
            if (isOn) selectedFriendIds.add(friend.id) else selectedFriendIds.remove(friend.id)
        }
        return row
    }

    // =========================
    // HELPERS
    // =========================

    private fun confirm(message: String, onYes: () -> Unit) {
        // The Cancel button has no listener, so it only dismisses. onYes runs only on "Yes".
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton("Yes") { _, _ -> onYes() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Truncates toward zero: 4dp at density 2.625 is 10.5, which gives 10px.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
