/*
 * Provides given UTF-16 guard algebras: single-character labels that match only themselves, and an
 * interval Boolean algebra taken from Utf16IntervalAlgebra.default.
 */
package Valbetec.internal.theories

import Valbetec.model.{Char16, Interval}
import Valbetec.spi.TheoryOwner

private[Valbetec] given char16Algebra: NonParametricAlgebra[Char16, Char16] with
  override val theoryOwner: TheoryOwner = Utf16TheoryOwner.utf16

  override def labelParams(label: Char16): Set[Valbetec.spi.NamedVariable] = Set.empty
  override def checkParam(label: Char16): Boolean = true
  /**
   * A single-character label always accepts exactly one character, so it is never empty.
   */
  override def isEmpty(label: Char16): Boolean = false
  /**
   * Equal labels meet to that label; meet('a','b') or no labels at all gives None.
   */
  override def meet(labels: Char16*): Option[Char16] =
    labels.headOption.filter(first => labels.forall(_ == first))

  override def asLabel(character: Char16): Char16 = character
  override def acceptsCharacter(label: Char16, character: Char16): Boolean = label == character
  override def chooseWitness(label: Char16): Option[Char16] = Some(label)

private[Valbetec] given BooleanAlgebra[Interval, Char16] = Utf16IntervalAlgebra.default
