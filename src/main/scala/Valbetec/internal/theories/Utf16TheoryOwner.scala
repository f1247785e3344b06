/*
 * Exposes the theory owner from Utf16IntervalAutomaton as the selected UTF16 theory.
 */
package Valbetec.internal.theories

import Valbetec.model.Utf16IntervalAutomaton
import Valbetec.spi.TheoryOwner

/** Concrete UTF16 theory selection. */
private[Valbetec] object Utf16TheoryOwner:
  val utf16: TheoryOwner = Utf16IntervalAutomaton.theoryOwner
