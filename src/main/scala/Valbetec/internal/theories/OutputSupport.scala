/*
 * Counts occurrences saturating at Many, where Zero is the identity, e.g. One + One = Many.
 */
package Valbetec.internal.theories

private[theories] enum CurrentMultiplicity:
  case Zero
  case One
  case Many

  def +(that: CurrentMultiplicity): CurrentMultiplicity = (this, that) match
    case (Zero, m) => m
    case (m, Zero) => m
    case _         => Many
