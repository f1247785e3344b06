/*
 * Builds interval labels over UTF-16 code units, 0 to 0xffff. domain makes a constant range,
 * within merges a label with such a range, and equalTo ties a range to a named parameter plus an
 * offset. Each builder checks its bounds through validateBounds first and returns Bottom when
 * nothing can match.
 */
package Valbetec

import Valbetec.internal.interval.IntervalSemantics
import Valbetec.model.{Add, Const, Infinity, Interval, Var}
import Valbetec.spi.NamedVariable
import scala.math.{max, min}

object ParametricUtf16Dsl:
  val MinCodeUnit: Int = 0
  val MaxCodeUnit: Int = 0xffff
  private val Bottom: Interval = Interval(List(Infinity(true)), List(Infinity(false)))

  def domain(lower: Int = MinCodeUnit, upper: Int = MaxCodeUnit): Interval =
    validateBounds("domain", lower, upper)
    Interval(List(Const(lower)), List(Const(upper)))

  def within(
      label: Interval,
      lower: Int = MinCodeUnit,
      upper: Int = MaxCodeUnit
  ): Interval =
    // Checks bounds under the domain tag, and domain repeats the same check.
    validateBounds("domain", lower, upper)
    label
      .merge(domain(lower, upper))
      .filterNot(IntervalSemantics.isEmpty)
      .getOrElse(Bottom)

  def equalTo(
      parameter: NamedVariable,
      offset: Int = 0,
      parameterLower: Int = MinCodeUnit,
      parameterUpper: Int = MaxCodeUnit
  ): Interval =
    validateBounds("parameter", parameterLower, parameterUpper)
    // Shift the parameter range by the offset and clamp it to the code unit range.
    val shiftedLower = parameterLower.toLong + offset.toLong
    val shiftedUpper = parameterUpper.toLong + offset.toLong
    val currentLower = max(MinCodeUnit.toLong, shiftedLower)
    val currentUpper = min(MaxCodeUnit.toLong, shiftedUpper)
    // Example: a parameter range of [0,0xffff] with offset -70000 shifts to [-70000,-4465] and
    // clamps to [0,-4465], giving Bottom; offset 10 gives [10,0xffff].
    if currentLower > currentUpper then Bottom
    else
      // Each bound list holds the clamped constant together with offset plus the parameter.
      val affineParameter = Add(offset, Var(parameter))
      Interval(
        List(Const(currentLower.toInt), affineParameter),
        List(Const(currentUpper.toInt), affineParameter)
      ).trim

  /**
   * require throws IllegalArgumentException, naming kind, when a bound is outside 0 to 0xffff or
   * lower exceeds upper; equal bounds pass.
   */
  private def validateBounds(kind: String, lower: Int, upper: Int): Unit =
    require(
      MinCodeUnit <= lower && lower <= MaxCodeUnit,
      s"$kind lower bound must be a UTF-16 code unit in [$MinCodeUnit,$MaxCodeUnit], got $lower"
    )
    require(
      MinCodeUnit <= upper && upper <= MaxCodeUnit,
      s"$kind upper bound must be a UTF-16 code unit in [$MinCodeUnit,$MaxCodeUnit], got $upper"
    )
    require(lower <= upper, s"$kind bounds must be ordered, got [$lower,$upper]")
