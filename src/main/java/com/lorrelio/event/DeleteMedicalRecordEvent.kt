/*
 * Event carrying the medical record to delete; the record may be null.
 */
package com.lorrelio.event

import com.lorrelio.model.MedicalRecord

class DeleteMedicalRecordEvent(val medicalRecord: MedicalRecord?)
