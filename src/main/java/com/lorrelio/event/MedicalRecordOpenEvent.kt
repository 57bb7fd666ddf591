/*
 * Open event holding one medical record, which may be null.
 */
package com.lorrelio.event

import com.lorrelio.model.MedicalRecord

class MedicalRecordOpenEvent(val medicalRecord: MedicalRecord?)
