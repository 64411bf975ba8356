/*
 * Turns a RadioGroup callback into a call to PhoneRegistrationFlow.onRequirementChecked. The group
 * and checked id are added after the form state captured at construction. The Ref holders and the
 * mutable set are passed as the same objects, not copies. Whatever they hold when the callback
 * fires is what the handler sees. Any value the handler writes into them is seen by every other
 * holder of the same objects.
 */
package com.dravelix.app.ui.dialer

import android.content.Context
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.dravelix.app.network.TelnyxNumberTypeOption
import kotlin.jvm.internal.Ref

/** Forwards radio selection changes, with the captured form state, to the requirement handler. */
class PhoneRegistrationFlowCheckedChangeListener(
    private val requirementIdRef: Ref.ObjectRef<String?>,
    private val fieldsByKey: Map<String, Map<String, PhoneRegistrationFlow.RequirementField>>,
    private val container: LinearLayout,
    private val selectedIndex: Ref.IntRef,
    private val requiredFieldIds: MutableSet<String>,
    private val firstNameRef: Ref.ObjectRef<EditText?>,
    private val lastNameRef: Ref.ObjectRef<EditText?>,
    private val streetRef: Ref.ObjectRef<EditText?>,
    private val localityRef: Ref.ObjectRef<EditText?>,
    private val postalCodeRef: Ref.ObjectRef<EditText?>,
    private val endUserTypeRef: Ref.ObjectRef<String?>,
    private val isAddressRequired: Boolean,
    private val addressRequirementRef: Ref.ObjectRef<String?>,
    private val numberType: TelnyxNumberTypeOption,
    private val textFields: Map<String, EditText>,
    private val context: Context,
    private val textWatcher: TextWatcher,
    private val fragment: DialerFragment,
    private val submitButton: Button,
) : RadioGroup.OnCheckedChangeListener {
    /**
     * Arguments are positional, so the order must stay the same as onRequirementChecked's
     * parameter list. The group and checked id come last.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) =
        PhoneRegistrationFlow.onRequirementChecked(
            requirementIdRef, fieldsByKey, container, selectedIndex, requiredFieldIds,
            firstNameRef, lastNameRef, streetRef, localityRef, postalCodeRef,
            endUserTypeRef, isAddressRequired, addressRequirementRef,
            numberType, textFields, context, textWatcher, fragment, submitButton,
            group, checkedId
        )
}
