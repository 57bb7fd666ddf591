/*
 * Splits help contacts into a list of ordinary sections and one emergency section. These map from
 * contacts_section and emergency_contacts_section.
 */
package com.lorrelio.model.programme

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ProgrammeHelpContent : Serializable {

    @SerializedName("contacts_section")
    var contactsSection: List<HelpContactSection>? = null

    @SerializedName("emergency_contacts_section")
    var emergencyContactSection: HelpContactSection? = null
}
