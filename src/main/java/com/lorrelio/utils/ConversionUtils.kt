/*
 * Formats body measurements as locale-aware strings and converts them between metric and US units.
 * Values are taken as stored in kilograms, centimetres and mmol/L. The plain formatters divide or
 * multiply into pounds, inches or mg/dL for display. The Normalized variants apply the inverse
 * step, turning a US-unit entry back into metric with four decimals. The unit-label functions take
 * the same usSystem flag, so callers can pair each value with its label.
 */
package com.lorrelio.utils

import java.util.Locale

object ConversionUtils {

  /**
   * Pounds-to-kilograms factor: display divides by it (70 kg / 0.4536 → "154.3"), normalizing
   * multiplies by it (154.3 lbs * 0.4536 → "69.9905").
   */
  private var KG_PER_LB = 0.4536f
  private var CM_PER_INCH = 2.54f

  /**
   * Null and exactly zero both count as absent and give an empty string, while negative values are
   * still formatted. Output follows the default locale, so the decimal separator may be a comma.
   */
  fun weight(weight: Float?, usSystem: Boolean): String {

    if (weight != null && weight != 0f) {
      val formattedWeight =
        String.format(Locale.getDefault(), "%.1f", if (usSystem) weight / KG_PER_LB else weight)
      return formattedWeight
    }
    return ""
  }

  fun weightNormalized(weight: Float?, usSystem: Boolean): String {
    if (weight != null && weight != 0f) {
      return String.format(
        Locale.getDefault(),
        "%.4f",
        if (usSystem) weight * KG_PER_LB else weight
      )
    }
    return ""
  }

  fun weightNoDecimalPoints(weight: Float?, usSystem: Boolean): String {

    if (weight != null && weight != 0f) {
      val formattedWeight =
        String.format(Locale.getDefault(), "%.0f", if (usSystem) weight / KG_PER_LB else weight)
      return formattedWeight
    }
    return ""
  }

  /**
   * Inches are centimetres divided by 2.54, so 81.28 cm shows as "32.0".
   */
  fun waist(waist: Float?, usSystem: Boolean): String {
    if (waist != null && waist != 0f) {
      val formattedWaist =
        String.format(Locale.getDefault(), "%.1f", if (usSystem) waist / CM_PER_INCH else waist)
      return formattedWaist
    }
    return ""
  }

  fun waistNormalized(waist: Float?, usSystem: Boolean): String {
    if (waist != null && waist != 0f) {
      return String.format(
        Locale.getDefault(),
        "%.4f",
        if (usSystem) waist * CM_PER_INCH else waist
      )
    }
    return ""
  }

  /**
   * mg/dL is mmol/L times 18 and is shown without decimals, so 5.5 gives "99"; the metric value
   * keeps one decimal.
   */
  fun bloodGlucose(bloodGlucose: Float?, usSystem: Boolean): String {

    if (bloodGlucose != null && bloodGlucose != 0f) {

      val unitsFormat = if (usSystem) "%.0f" else "%.1f"
      val formattedBloodGlucose = String.format(
        Locale.getDefault(),
        unitsFormat,
        if (usSystem) bloodGlucose * 18 else bloodGlucose
      )
      return formattedBloodGlucose
    }
    return ""
  }

  /**
   * Inverse of bloodGlucose: 99 mg/dL / 18 gives "5.5000".
   */
  fun bloodGlucoseNormalized(bloodGlucose: Float?, usSystem: Boolean): String {

    if (bloodGlucose != null && bloodGlucose != 0f) {

      val formattedBloodGlucose = String.format(
        Locale.getDefault(),
        "%.4f",
        if (usSystem) bloodGlucose / 18 else bloodGlucose
      )
      return formattedBloodGlucose
    }
    return ""
  }

  /**
   * Rounds to one decimal and then drops a trailing ".0", so 2.96 becomes "3.0" and then "3",
   * while 2.94 stays "2.9".
   */
  fun oneDecimalPlace(value: Float?): String {
    if (value != null && value != 0f) {
      val formattedValue =
        String.format(Locale.getDefault(), "%.1f", value)

      if (formattedValue.endsWith(".0")) {
        return formattedValue.dropLast(2)
      }

      return formattedValue
    }
    return ""
  }

  fun noDecimalPlaces(value: Float?): String {

    if (value != null && value != 0f) {
      val formattedValue =
        String.format(Locale.getDefault(), "%.0f", value)
      return formattedValue
    }
    return ""
  }

  fun bloodGlucoseUnits(usSystem: Boolean): String {
    return if (usSystem) "mg/dL" else "mmol/L"
  }

  fun waistUnits(usSystem: Boolean): String {
    return if (usSystem) "inches" else "cm"
  }

  fun weightUnits(usSystem: Boolean): String {
    return if (usSystem) "lbs" else "kg"
  }
}
